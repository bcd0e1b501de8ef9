package vellavex.utilities.uuid; public class UUIDUtility { } // TMPSKEL
