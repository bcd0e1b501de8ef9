package vellavex.log.progress; public class ProgressMonitorRegistry { } // TMPSKEL
