package vellavex.commonresources.extensionpoint; public class AbstractExtensionPointEvaluator { } // TMPSKEL
