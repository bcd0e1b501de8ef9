package vellavex.mdf.dblayer;

import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.DynamicLoadException;
import vellavex.utilities.status.IResultStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Loads parts of a model from the store on demand and unloads them again. Every call takes the
 * context (an {@link IAdaptable}, may be null) it is made in.
 */
public interface IDynamicLoadService
{
	boolean isDynamicLoadActive(IAdaptable context);

	boolean isDynamicLoadCurrentlyDisabled(IAdaptable context);

	/**
	 * @return true if the call comes from the user interface
	 */
	boolean isCalledFromUI();

	boolean anyUnresolvedProxiesBelow(MDFObject object, int depth);

	/**
	 * The overload above takes no includeBoundaries flag.
	 */
	boolean anyUnresolvedProxiesBelow(MDFObject object, int depth, boolean includeBoundaries);

	IStatus loadCompositionTree(IAdaptable context, MDFObject root, int depth, boolean withReferences,
			IProgressMonitor monitor);

	/**
	 * Single-id form of the collection overload, which also takes withReferences.
	 */
	IStatus loadObjects(IAdaptable context, String xmiid, int depth, StrategyHint hint, IProgressMonitor monitor);

	IStatus loadObjects(IAdaptable context, Collection<String> xmiids, int depth, StrategyHint hint,
			boolean withReferences, IProgressMonitor monitor);

	/**
	 * Loads the objects of the given types.
	 */
	IStatus loadAllOfType(IAdaptable context, Collection<Class<?>> types, IProgressMonitor monitor);

	/**
	 * @return the UUIDs of the objects on the path to the root, per given object
	 */
	IResultStatus<Map<String, Collection<String>>> loadPathToRoot(IAdaptable context, Collection<String> objects);

	/**
	 * Only this load declares DynamicLoadException; the others report through the status they
	 * return.
	 */
	IStatus loadScope(IAdaptable context, Set<String> objects, IProgressMonitor monitor) throws DynamicLoadException;

	/**
	 * Returns no status, so the caller gets no result of the load back.
	 */
	void loadMDFObjectProxies(IAdaptable context, MDFObjectProxy[] proxies);

	/**
	 * Unloads the objects with the given UUIDs, all dynamically loaded objects if the set is null.
	 */
	void unloadObjects(IAdaptable context, MDFOutermostPackage outermostPackage, Set<String> uuids,
			IProgressMonitor monitor, boolean keepLocks);
}
