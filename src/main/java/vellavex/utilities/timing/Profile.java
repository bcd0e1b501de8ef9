package vellavex.utilities.timing; public class Profile { } // TMPSKEL
