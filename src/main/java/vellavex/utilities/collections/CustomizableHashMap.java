package vellavex.utilities.collections;
public class CustomizableHashMap<K, V> { } // TMPSKEL
