package vellavex.utilities.fileaccess;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates the readers of text files, see {@link vellavex.utilities.UtilitiesAccess#getFileReaderFactory()}.
 */
public class FileReaderFactory {

	/** how many bytes are looked at for a byte order mark and the XML declaration */
	private static final int HEAD_SIZE = 1024;

	/**
	 * Anchored at the start, so only a declaration at the very start of the file is found. Group 1
	 * is the encoding name.
	 */
	private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']"); //$NON-NLS-1$

	/**
	 * @param xml
	 *            true if the file is an XML document, whose encoding is then taken from its byte
	 *            order mark or its XML declaration, UTF-8 without either; false for a text in the
	 *            default encoding of the platform
	 */
	public IFileReader createFileReader(final File file, final boolean xml) {
		return new IFileReader() {
			@Override
			public Reader getReader() throws IOException {
				// Each call opens the file anew, so every reader starts at the beginning.
				return createReader(new FileInputStream(file), xml);
			}
		};
	}

	static Reader createReader(InputStream content, boolean xml) throws IOException {
		// The buffer gives the mark and reset that detectXmlCharset needs to look ahead and then
		// go back.
		InputStream in = new BufferedInputStream(content);
		Charset charset = xml ? detectXmlCharset(in) : Charset.defaultCharset();
		return new BufferedReader(new InputStreamReader(in, charset));
	}

	/**
	 * Skips a byte order mark.
	 */
	private static Charset detectXmlCharset(InputStream in) throws IOException {
		in.mark(HEAD_SIZE);
		byte[] head = new byte[HEAD_SIZE];
		int length = 0;
		int read;
		// A read may return fewer bytes than asked. Reading stops when the head is full or the
		// input ends, so length is below HEAD_SIZE for short files.
		while (length < head.length && (read = in.read(head, length, head.length - length)) != -1) {
			length += read;
		}
		in.reset();
		if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			// The reader then starts after the mark, so it never sees it as a character.
			in.skip(3);
			return StandardCharsets.UTF_8;
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			in.skip(2);
			return StandardCharsets.UTF_16BE;
		}
		if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			in.skip(2);
			return StandardCharsets.UTF_16LE;
		}
		// ISO-8859-1 maps each byte to one char, so the declaration is found whatever the real
		// encoding, as long as it is ASCII-compatible.
		Matcher matcher = XML_ENCODING.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
		// An unknown or unsupported name falls back to UTF-8 instead of throwing.
		if (matcher.find() && Charset.isSupported(matcher.group(1))) {
			return Charset.forName(matcher.group(1));
		}
		return StandardCharsets.UTF_8;
	}
}
