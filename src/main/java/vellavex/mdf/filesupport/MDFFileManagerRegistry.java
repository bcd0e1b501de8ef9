package vellavex.mdf.filesupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file managers by name. A name asked for the first time gets the runtime's own file manager;
 * the same name always gives the same instance, as file objects accept attribute changes only from
 * the very file manager of their repository.
 */
public final class MDFFileManagerRegistry {
	private static final Map<String, IMDFFileManager> fileManagers = new ConcurrentHashMap<>();

	private MDFFileManagerRegistry() {
	}

	public static IMDFFileManager getFileManager(String name) {
		// computeIfAbsent on a ConcurrentHashMap creates at most one manager per name, even when
		// first calls race. A null name throws NullPointerException because the map rejects null
		// keys.
		return fileManagers.computeIfAbsent(name, n -> new DefaultMDFFileManager());
	}
}
