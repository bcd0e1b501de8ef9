package vellavex.utilities.fileaccess; public class FileUtil { } // TMPSKEL
