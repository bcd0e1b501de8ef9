package vellavex.mdf.filesupport.filehandler;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Tells listeners that managed files changed, so they refill what they cache of them.
 */
public class ManagedFilesChangedEvent {
	/**
	 * ALL is the only type, so every event asks listeners to refill everything for the files.
	 */
	public enum TYPE {
		/**
		 * Every attribute and the local copy of the files may have changed.
		 */
		ALL
	}

	/**
	 * Listeners receive the same collection the notifier was given, not a copy.
	 */
	private final Collection<MDFFile> files;

	private final TYPE type;

	public ManagedFilesChangedEvent(Collection<MDFFile> files, TYPE type) {
		this.files = files;
		this.type = type;
	}

	public Collection<MDFFile> getFiles() {
		return files;
	}

	public TYPE getType() {
		return type;
	}
}
