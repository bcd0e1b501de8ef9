package vellavex.log.utility; public class WorkBenchWorkspaceHelper { } // TMPSKEL
