package vellavex.utilities.string; public class AlphabeticalCharacterSequenceGenerator { } // TMPSKEL
