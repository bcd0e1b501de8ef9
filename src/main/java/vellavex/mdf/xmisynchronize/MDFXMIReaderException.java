/*
 * Checked exception carrying a message and an optional cause for failures while reading XMI.
 */
package vellavex.mdf.xmisynchronize;

public class MDFXMIReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public MDFXMIReaderException(String message) {
		super(message);
	}

	public MDFXMIReaderException(String message, Throwable e) {
		super(message, e);
	}
}
