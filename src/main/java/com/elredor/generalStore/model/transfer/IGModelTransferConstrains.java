package com.elredor.generalStore.model.transfer;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * General interface to overwrite the Copy-Frameworks to get the Information from the Process.This Interface is to get the restriction
 * information for the copying.
 *
 */
public interface IGModelTransferConstrains {

	/**
	 * Both checks receive the element and its target so a rule can depend on where the element
	 * would go.
	 */
	boolean isAllowedToMove(RefObject element, RefObject target);

	boolean isAllowedToCopy(RefObject copiedElement, RefObject formerTarget);

	/**
	 * Separate from isAllowedToCopy: this judges the object alone, with no target.
	 */
	boolean disableCopy(RefObject object);

	boolean isAllowedToDelete(RefObject delete);

	/**
	 * Picks the parent for an element carried along by propagation, given the current owner and
	 * parent.
	 */
	RefObject getParentForPropagatedElement(RefObject api, RefObject currentApi, RefObject currentParent);

	/**
	 * May return a parent other than currentParent to redirect where the transferred element
	 * lands.
	 */
	RefObject changeTargetParent(RefObject transferedElement, RefObject currentParent);

	/**
	 * Returns the names of the parts of the element that cannot be pasted.
	 */
	Collection<String> removeNotPastableObjects(RefObject transferedElement);

	/**
	 * Copy-pastes role assignment on source objects, with some restrictions.
	 *
	 * There are no roles to be excluded, when the source and target are the same object.
	 *
	 * When copying from/to same lineage tree, exclude all assignments that are not "inherited".
	 * This is because, when the target is a child of the source or vice versa, copying
	 * a "direct" role assignment to the target adds an "inherited" assignment from the target object to the source object.
	 *
	 * @param source
	 * @param target
	 * @return Names of roles for which there are "inherited" role assignments, which will be an empty list if there's no risk of reusing
	 *         other "inherited" assignments.
	 */
	Collection<String> getRolenamesToExclude(MDFObject source, MDFObject target);
}
