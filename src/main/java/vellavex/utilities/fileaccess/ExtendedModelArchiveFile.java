package vellavex.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A model archive: a zip archive holding the model as XMI document in the entry model.xmi and,
 * optionally, the serialized model in the entry model.cache, besides rich texts and files.
 */
public class ExtendedModelArchiveFile {

	private static final String MODEL_ENTRY = "model.xmi"; //$NON-NLS-1$
	private static final String CACHE_ENTRY = "model.cache"; //$NON-NLS-1$

	private final ZipFile _archive;

	/**
	 * Opens the archive; it stays open until {@link #closeArchive()} or until the reader of the
	 * model is closed.
	 */
	public ExtendedModelArchiveFile(File file) throws IOException {
		// Opening a file that is no zip archive throws IOException.
		_archive = new ZipFile(file);
	}

	/**
	 * @return a new stream of the serialized model, null if the archive holds none
	 */
	public InputStream getCacheFileInputStream() throws IOException {
		ZipEntry entry = _archive.getEntry(CACHE_ENTRY);
		// Each call opens a new stream that the caller closes. Closing the archive also closes
		// streams still open.
		return entry == null ? null : _archive.getInputStream(entry);
	}

	/**
	 * @return the reader of the XMI document; closing the reader closes the archive
	 */
	public IFileReader getModelReader() {
		return new IFileReader() {
			@Override
			public Reader getReader() throws IOException {
				// Each getReader call opens a new reader. Closing any one of them closes the
				// archive for all of them.
				ZipEntry entry = _archive.getEntry(MODEL_ENTRY);
				if (entry == null) {
					throw new IOException("no " + MODEL_ENTRY + " in " + _archive.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				final Reader reader = FileReaderFactory.createReader(_archive.getInputStream(entry), true);
				return new Reader() {
					@Override
					public int read(char[] cbuf, int off, int len) throws IOException {
						// Only this read method is forwarded. The other read methods of Reader
						// build on it, and mark is unsupported.
						return reader.read(cbuf, off, len);
					}

					@Override
					public void close() throws IOException {
						try {
							// The finally block closes the archive even when closing the reader
							// fails.
							reader.close();
						} finally {
							closeArchive();
						}
					}
				};
			}
		};
	}

	public void closeArchive() throws IOException {
		// Closing again after the model reader closed the archive has no effect.
		_archive.close();
	}
}
