package vellavex.utilities; public class CollectionUtils { } // TMPSKEL
