package vellavex.uuid;

import vellavex.mdf.util.UUIDFactory;

/**
 * Generation of globally unique ids, e.g. for reuse contexts.
 */
public final class GUIDgeneration {

	private GUIDgeneration() {
	}

	/**
	 * @return a new GUID of 32 uppercase hex digits, as made by {@link UUIDFactory#generateGUID()}
	 */
	public static String generate() {
		return UUIDFactory.generateGUID();
	}
}
