package vellavex.log.utility;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Folders in the workspace: inside a running platform the workspace is its instance location,
 * otherwise the working directory.
 */
public final class WorkBenchWorkspaceHelper {

	private WorkBenchWorkspaceHelper() {
	}

	/**
	 * @param path
	 *            the path of the folder relative to the workspace; "" for the workspace itself
	 * @param create
	 *            true to create the folder if it does not exist
	 */
	public static File getWorkspaceFolderAsFile(String path, boolean create) {
		File folder = path.isEmpty() ? getWorkspaceRoot() : new File(getWorkspaceRoot(), path);
		if (create && !folder.exists()) {
			// A failed mkdirs is not reported; the folder is returned either way.
			folder.mkdirs();
		}
		return folder;
	}

	private static File getWorkspaceRoot() {
		if (Platform.isRunning()) {
			Location location = Platform.getInstanceLocation();
			URL url = location == null ? null : location.getURL();
			if (url != null) {
				try {
					return new File(url.toURI());
				} catch (URISyntaxException | IllegalArgumentException e) {
					// An instance location URL that is not a valid URI, such as one with unescaped
					// spaces, falls back to its raw path.
					return new File(url.getPath());
				}
			}
		}
		// Used outside a running platform or when it has no instance location.
		return new File(System.getProperty("user.dir")); //$NON-NLS-1$
	}
}
