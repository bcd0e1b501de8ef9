package vellavex.utilities.collections;
public class Triple<A, B, C> { } // TMPSKEL
