package vellavex.utilities.io; public class IOUtils { } // TMPSKEL
