package vellavex.mdf.xmisynchronize;

public interface MDFXMIWriterStatusCode {

	/**
	 * The saving cache operation failed.
	 */
    static final int SAVING_CACHE_FAILED = 9999;
}
