package vellavex.utilities.io; public class Zip64Util { } // TMPSKEL
