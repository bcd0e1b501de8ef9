package vellavex.commonresources.io; public class SequenceReader { } // TMPSKEL
