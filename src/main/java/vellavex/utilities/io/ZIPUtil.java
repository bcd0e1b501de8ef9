package vellavex.utilities.io; public class ZIPUtil { } // TMPSKEL
