package vellavex.log.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * One shared monitor: setCanceled on it is seen by every caller.
 */
public final class ProgressMonitorRegistry {

	/** a monitor for work that reports its progress to nobody */
	public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

	private ProgressMonitorRegistry() {
	}
}
