/*
 * Gives IGCopyMovePostActions empty defaults, so subclasses override only the hooks they need; the
 * copy hooks do nothing and the move hook reports success.
 */
package almeRel;

import com.elredor.generalStore.model.transfer.IGCopyMovePostActions;

import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Adds dummy implementations
 */
public abstract class CopyMovePostActionsAdapter implements IGCopyMovePostActions
{

	/**
	 * (dummy)
	 */
	public void postCopyAction(List<MDFObject> copies, Map<String, String> originalElementTransientLocationMap,
			Map<String, String> copyElementTransientLocationMap, Object context, boolean addComponentPrefixToURI)
	{

	}

	/**
	 * (dummy)
	 */
	public boolean postMoveAction(List<? extends RefObject> selectedObjects,
			List<RefObject> changedObjects, boolean moveInsideGC)
	{
		// Returning true lets every move pass unless a subclass overrides this.
		return true;
	}
	
	/**
	 * (dummy)
	 */
	public void postFileCopyMoveAction(List<? extends RefObject> copies){

	}

}
