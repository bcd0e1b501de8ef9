package vellavex.utilities.service; public class MandatoryOSGiServiceUse<T> { } // TMPSKEL
