package vellavex.utilities.service; public class OSGIServiceUtil { } // TMPSKEL
