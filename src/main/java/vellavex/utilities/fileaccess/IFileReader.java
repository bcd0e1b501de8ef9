package vellavex.utilities.fileaccess; public class IFileReader { } // TMPSKEL
