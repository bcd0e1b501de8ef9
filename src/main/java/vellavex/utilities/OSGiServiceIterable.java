package vellavex.utilities; public class OSGiServiceIterable<T> { } // TMPSKEL
