package almeRel;

import java.util.StringTokenizer;

/**
 * Information about the version of the authority model.
 */
public class AuthorityModelVersion {
	/**
	 * Prefix to any authority model version key.
	 */
	public static final String MODEL_VERSION_PREFIX = "AUTH_MODEL_V";
	
	/**
	 * Version of the authority model.
	 */
	public static final String MODEL_VERSION = "8.0.0";	

	/**
	 * Key under which the id of the authority provider for the model is stored.
	 */
	public static final String AUTHORITY_PROVIDER_ID_KEY = "authorityProviderID";

	/**
	 * Key under which the default authority provider id should be stored
	 */
	public static final String DEFAULT_AUTHORITY_PROVIDER_KEY = "defaultAuthorityProvider";

	
	/**
	 * Helper method that creates the version key. For example for version '4.8' it creates 'AUTH_MODEL_V_4_8'
	 */
	public static String buildModelVersionKey() {
		// With MODEL_VERSION "8.0.0" this builds "AUTH_MODEL_V_8_0_0".
		StringBuffer buffer = new StringBuffer(MODEL_VERSION_PREFIX);
		
		StringTokenizer tokenizer = new StringTokenizer(MODEL_VERSION, ".");
		while (tokenizer.hasMoreTokens()) {
			String next = tokenizer.nextToken();
			buffer.append("_");
			// Each dot-separated part gets a leading underscore, so the prefix itself needs no
			// trailing underscore.
			buffer = buffer.append(next);
		}
		
		return buffer.toString();
	}
}
