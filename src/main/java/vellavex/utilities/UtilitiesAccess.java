package vellavex.utilities; public class UtilitiesAccess { } // TMPSKEL
