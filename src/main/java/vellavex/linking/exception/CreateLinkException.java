package vellavex.linking.exception; public class CreateLinkException { } // TMPSKEL
