package vellavex.utilities.collections;
public abstract class AbstractDelegateMap<K, V> { } // TMPSKEL
