package vellavex.commonresources.utils; public class HTMLColor { } // TMPSKEL
