package vellavex.authentication; public class ILogin { } // TMPSKEL
