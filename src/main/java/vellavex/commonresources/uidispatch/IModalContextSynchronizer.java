package vellavex.commonresources.uidispatch; public class IModalContextSynchronizer { } // TMPSKEL
