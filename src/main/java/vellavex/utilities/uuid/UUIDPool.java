package vellavex.utilities.uuid; public class UUIDPool { } // TMPSKEL
