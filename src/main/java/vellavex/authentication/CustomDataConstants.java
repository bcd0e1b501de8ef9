package vellavex.authentication; public class CustomDataConstants { } // TMPSKEL
