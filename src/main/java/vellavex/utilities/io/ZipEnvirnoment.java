package vellavex.utilities.io; public class ZipEnvirnoment { } // TMPSKEL
