package vellavex.utilities.collections; public class Generifier { } // TMPSKEL
