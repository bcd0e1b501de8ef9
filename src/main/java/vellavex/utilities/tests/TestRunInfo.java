package vellavex.utilities.tests; public class TestRunInfo { } // TMPSKEL
