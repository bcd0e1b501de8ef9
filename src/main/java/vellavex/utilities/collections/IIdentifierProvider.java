package vellavex.utilities.collections;
public interface IIdentifierProvider<S, T> { } // TMPSKEL
