package vellavex.mdf.deletion;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

/**
 * Gathers the objects a delete of an element propagates to: the element and its whole composite
 * subtree, parents before their descendants.
 */
public final class DeletePropagationHelper {

	private static final DeletePropagationHelper INSTANCE = new DeletePropagationHelper();

	private DeletePropagationHelper() {
	}

	public static DeletePropagationHelper getInstance() {
		return INSTANCE;
	}

	public Collection<RefObject> gatherObjectsToDelete(MDFObject element, IProgressMonitor monitor) {
		// A LinkedHashSet keeps insertion order and holds each object only once, however often it
		// is reached.
		Collection<RefObject> result = new LinkedHashSet<RefObject>();
		monitor.beginTask("", IProgressMonitor.UNKNOWN);
		try {
			// Added first, so the element always leads the iteration order.
			result.add(element);
			MDFObjectUtil.getAllChildrenRecursive(element, result);
		} finally {
			// done is called even when gathering the children throws.
			monitor.done();
		}
		return result;
	}
}
