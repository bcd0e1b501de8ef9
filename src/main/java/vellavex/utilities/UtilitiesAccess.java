/*
 * Hands out one shared FileReaderFactory, created when the class is loaded, so every caller gets
 * the same instance.
 */
package vellavex.utilities;

import vellavex.utilities.fileaccess.FileReaderFactory;

/**
 * Access to the services of the utilities.
 */
public final class UtilitiesAccess {

	private static final FileReaderFactory FILE_READER_FACTORY = new FileReaderFactory();

	private UtilitiesAccess() {
	}

	public static FileReaderFactory getFileReaderFactory() {
		return FILE_READER_FACTORY;
	}
}
