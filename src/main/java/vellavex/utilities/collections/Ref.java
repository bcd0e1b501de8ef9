package vellavex.utilities.collections;
public class Ref<T> { } // TMPSKEL
