package vellavex.utilities.collections;
public class CollectionConverter<S, T> { } // TMPSKEL
