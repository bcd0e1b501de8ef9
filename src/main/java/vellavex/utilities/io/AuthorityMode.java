package vellavex.utilities.io; public class AuthorityMode { } // TMPSKEL
