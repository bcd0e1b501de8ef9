package vellavex.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Static helpers only; no instances.
 */
public final class IOUtils {

	private static final int BUFFER_SIZE = 64 * 1024;

	private IOUtils() {
	}

	/**
	 * Copies the input to the output up to the end of the input; neither stream is closed.
	 * 
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, false, false, null);
	}

	/**
	 * Copies the input to the output up to the end of the input.
	 * 
	 * @param closeIn
	 *            true to close the input when done, also on failure
	 * @param closeOut
	 *            true to close the output when done, also on failure
	 * @param monitor
	 *            checked for cancellation, or null
	 * @return the number of bytes copied
	 * @throws OperationCanceledException
	 *             if the monitor was canceled
	 */
	public static long copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut, IProgressMonitor monitor)
			throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Checked after each read, so a blocked read is not interrupted. The block just
				// read is not written.
				if (monitor != null && monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				out.write(buffer, 0, read);
				total += read;
			}
			// Flushed so that an output left open still holds all bytes.
			out.flush();
			return total;
		} finally {
			// Nested so that the output is closed even when closing the input throws.
			try {
				if (closeIn) {
					in.close();
				}
			} finally {
				if (closeOut) {
					out.close();
				}
			}
		}
	}
}
