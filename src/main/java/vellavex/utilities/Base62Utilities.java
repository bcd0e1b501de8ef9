package vellavex.utilities; public class Base62Utilities { } // TMPSKEL
