package vellavex.commonresources.extensionpoint; public class IReferenceListener { } // TMPSKEL
