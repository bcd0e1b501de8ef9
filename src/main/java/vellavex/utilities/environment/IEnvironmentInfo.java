package vellavex.utilities.environment; public class IEnvironmentInfo { } // TMPSKEL
