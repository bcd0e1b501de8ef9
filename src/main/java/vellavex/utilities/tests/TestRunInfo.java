package vellavex.utilities.tests;

/**
 * Tells whether the code runs in a test and gives the information the test passes. Both come from
 * system properties: vellavex.testrun=true marks a test run, and each further piece of
 * information is the system property named by its key.
 */
public final class TestRunInfo {

	private TestRunInfo() {
	}

	public static boolean isTestCaseRun() {
		// True only if the property equals "true", ignoring case. A missing property gives false.
		return Boolean.getBoolean("vellavex.testrun"); //$NON-NLS-1$
	}

	/**
	 * @return the information the test passes under the key, null outside a test run or if there
	 *         is none
	 */
	public static Object getAdditionalInformationForKey(String key) {
		// Outside a test run the key is never looked up, so any key gives null there.
		return isTestCaseRun() ? System.getProperty(key) : null;
	}
}
