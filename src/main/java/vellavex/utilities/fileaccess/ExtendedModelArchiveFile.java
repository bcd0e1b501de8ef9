package vellavex.utilities.fileaccess; public class ExtendedModelArchiveFile { } // TMPSKEL
