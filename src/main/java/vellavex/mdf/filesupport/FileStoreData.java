package vellavex.mdf.filesupport;

/**
 * What is known of a file to store besides its resource.
 */
public class FileStoreData {
	/**
	 * Kept as the caller passed it; it is neither checked nor recomputed here.
	 */
	private final String checkSum;

	public FileStoreData(String checkSum) {
		this.checkSum = checkSum;
	}

	public String getCheckSum() {
		return checkSum;
	}
}
