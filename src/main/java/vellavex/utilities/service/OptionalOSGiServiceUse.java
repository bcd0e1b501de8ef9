package vellavex.utilities.service; public class OptionalOSGiServiceUse<T> { } // TMPSKEL
