package vellavex.utilities; public class Convert { } // TMPSKEL
