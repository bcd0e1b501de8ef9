package vellavex.utilities.service; public class IShortTermedServiceUse<T> { } // TMPSKEL
