/*
 * Holds the errors of a rich text import as pairs of a file and its throwable; the list starts
 * empty and is never null.
 */
package vellavex.mdf.filesupport.richtext;

import vellavex.utilities.Pair;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of importing the rich texts of an archive.
 */
public class RichTextImportResult {
	private List<Pair<File, Throwable>> zipErrors = Collections.emptyList();

	public List<Pair<File, Throwable>> getZipErrors() {
		return zipErrors;
	}

	public void setZipErrors(List<Pair<File, Throwable>> zipErrors) {
		// A null argument becomes an immutable empty list, so callers can iterate the result
		// without a null check.
		this.zipErrors = zipErrors == null ? Collections.<Pair<File, Throwable>> emptyList() : zipErrors;
	}
}
