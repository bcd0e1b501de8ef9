package vellavex.commonresources.utils; public class ElementCounter { } // TMPSKEL
