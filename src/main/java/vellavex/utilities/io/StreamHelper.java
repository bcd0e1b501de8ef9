package vellavex.utilities.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

	private static final int BUFFER_SIZE = 8 * 1024;

	private StreamHelper() {
	}

	/**
	 * Copies exactly the given number of bytes of the input to the output; the streams stay open.
	 * 
	 * @throws EOFException
	 *             if the input ends before
	 */
	public static void readFully(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = length;
		// A length of zero or less copies nothing.
		while (remaining > 0) {
			// The min keeps the int cast in range, never above 8192. It never reads past length,
			// so the input stays just after the copied bytes.
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read == -1) {
				throw new EOFException((length - remaining) + " of " + length + " bytes read"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
	}
}
