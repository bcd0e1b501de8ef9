package vellavex.utilities.caching; public class TempCacheRegistry { } // TMPSKEL
