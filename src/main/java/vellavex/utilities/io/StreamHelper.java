package vellavex.utilities.io; public class StreamHelper { } // TMPSKEL
