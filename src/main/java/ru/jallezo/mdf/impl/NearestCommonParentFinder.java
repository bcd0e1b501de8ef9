/*
 * Finds the closest shared composite ancestor of two MDFObjects, each counting as its own
 * ancestor, and collects the core and boundary reuse units seen on both walks; all work happens in
 * the constructor.
 */
package ru.jallezo.mdf.impl;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

public class NearestCommonParentFinder {
	
	private MDFObject nearestCommonParent;
	
	private Set<MDFReuseUnit> reuseUnitsOfSource = new HashSet<MDFReuseUnit>();
	
	private Set<MDFReuseUnit> reuseUnitsOfTarget = new HashSet<MDFReuseUnit>(); 

	public NearestCommonParentFinder(MDFObject source, MDFObject target) {
		Set<MDFObject> parentsOfSource = new HashSet<MDFObject>();
		MDFObject parentModel = source;
		while (parentModel != null) {
			parentsOfSource.add(parentModel);
			reuseUnitsOfSource.addAll(parentModel.mdfGetCoreOfReuseUnits());
			reuseUnitsOfSource.addAll(parentModel.mdfGetBoundaryOfReuseUnits());
			parentModel = parentModel.refImmediateComposite();
		}
		parentModel = target;
		while (parentModel != null) {
			reuseUnitsOfTarget.addAll(parentModel.mdfGetCoreOfReuseUnits());
			reuseUnitsOfTarget.addAll(parentModel.mdfGetBoundaryOfReuseUnits());
			// Example: source C in B in A and target D in B give ancestors {C, B, A}; the target
			// walk visits D, then B, so B is the result and the target units come from D and B
			// only. With no match, the result stays null.
			if (parentsOfSource.contains(parentModel)) {
				nearestCommonParent = parentModel;
				break;
			}
			parentModel = parentModel.refImmediateComposite();
		}
	}
	
	public MDFObject getNearestCommonParent() {
		return nearestCommonParent;
	}
	
	public Set<MDFReuseUnit> getReuseUnitsOfSource() {
		return reuseUnitsOfSource;
	}
	
	public Set<MDFReuseUnit> getReuseUnitsOfTarget() {
		return reuseUnitsOfTarget;
	}

}
