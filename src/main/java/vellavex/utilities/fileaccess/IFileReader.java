package vellavex.utilities.fileaccess;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the text of a file.
 */
public interface IFileReader {

	/**
	 * @return a new reader of the text; the one who reads closes it
	 */
	Reader getReader() throws IOException;
}
