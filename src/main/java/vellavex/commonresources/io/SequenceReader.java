/*
 * Concatenates readers into one stream. read drains the reader at _current, then advances when
 * that reader is exhausted, and close closes them all.
 */
package vellavex.commonresources.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the given readers one after the other, as one text.
 */
public class SequenceReader extends Reader {

	private final Reader[] _readers;
	private int _current;

	public SequenceReader(Reader[] readers) {
		_readers = readers;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// An empty request returns at once, so no reader is skipped merely because it answered 0.
		if (len == 0) {
			return 0;
		}
		while (_current < _readers.length) {
			int read = _readers[_current].read(cbuf, off, len);
			// A result of 0 or -1 for a non-empty buffer counts as exhausted, so the loop moves to
			// the next reader.
			if (read > 0) {
				return read;
			}
			_current++;
		}
		return -1;
	}

	/**
	 * Closes all readers.
	 */
	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (Reader reader : _readers) {
			try {
				reader.close();
			} catch (IOException e) {
				// Closing continues with the remaining readers, and only the last failure is
				// rethrown.
				failure = e;
			}
		}
		// Later reads return -1 without touching the closed readers.
		_current = _readers.length;
		if (failure != null) {
			throw failure;
		}
	}
}
