package vellavex.utilities;
public class SimpleCache<V> { } // TMPSKEL
