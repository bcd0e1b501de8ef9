package vellavex.mdf.filesupport.richtext;

import vellavex.utilities.Pair;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The outcome of exporting rich texts into an archive.
 */
public class RichTextExportResult {
	/**
	 * A set, so the same attribute name and element are recorded once.
	 */
	private final Set<Pair<String, MDFObject>> invalidElements = new HashSet<>();

	/**
	 * Stays null until setException is called.
	 */
	private Exception exception;

	/**
	 * @return the owners (attribute name and element) of the rich texts that could not be exported; modifiable
	 */
	public Set<Pair<String, MDFObject>> getInvalidElements() {
		return invalidElements;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
