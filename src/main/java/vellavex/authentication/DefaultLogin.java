package vellavex.authentication; public class DefaultLogin { } // TMPSKEL
