package vellavex.mdf.filesupport.filehandler;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Passes changes of managed files on to the listeners caching them.
 */
public final class ManagedFilesListenerHandler {
	private static final ManagedFilesListenerHandler INSTANCE = new ManagedFilesListenerHandler();

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified; the loop runs
	 * over a snapshot. Adding a listener twice makes it notified twice.
	 */
	private final Collection<Consumer<ManagedFilesChangedEvent>> listeners = new CopyOnWriteArrayList<>();

	private ManagedFilesListenerHandler() {
	}

	public static ManagedFilesListenerHandler getInstance() {
		return INSTANCE;
	}

	public void addListener(Consumer<ManagedFilesChangedEvent> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<ManagedFilesChangedEvent> listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners to refill their cache for the given files; nothing is sent for no files.
	 */
	public void notifyToFillCache(Collection<MDFFile> files, ManagedFilesChangedEvent.TYPE type) {
		// A null collection throws NullPointerException here.
		if (files.isEmpty()) {
			return;
		}
		ManagedFilesChangedEvent event = new ManagedFilesChangedEvent(files, type);
		for (Consumer<ManagedFilesChangedEvent> listener : listeners) {
			// An exception thrown by a listener stops the remaining listeners and propagates to
			// the caller.
			listener.accept(event);
		}
	}
}
