package vellavex.utilities.io; public class UnzipEnvironment { } // TMPSKEL
