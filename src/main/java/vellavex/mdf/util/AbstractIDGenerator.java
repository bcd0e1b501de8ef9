/*
 * Assigns hierarchical dotted IDs to identifiable artefacts. The children of each parent come from
 * a hierarchy provider; only identifiable ones are kept, and they are sorted with the subclass
 * comparator. generateIDs numbers the sorted children from 1 and recurses, while generateIDsBefore
 * and generateIDsAfter renumber a slice of an already sorted list. The writing of each ID happens
 * in setIDForParent and the four-argument generateIDs.
 */
package vellavex.mdf.util;

import vellavex.utilities.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractIDGenerator<T_Element extends MDFObject> implements IIDGenerator<T_Element> {
	
	private IIdentifiableArtefactHierarchyProvider<T_Element> provider;

	public AbstractIDGenerator(IIdentifiableArtefactHierarchyProvider<T_Element> provider) {
		this.provider = provider;
	}


	@Override
	public List<MDFObject> getSortedChildren(MDFObject parent) {
		return sortChildren(provider.getChildrenOfParent(parent));
	}
	
	@Override
	public List<MDFObject> sortChildren(Collection<? extends MDFObject> objectsToBeSorted) {
		// Non-identifiable objects are dropped before sorting, so they take no number and leave no
		// gap.
		List<MDFObject> children = new ArrayList<MDFObject>();
		for(MDFObject child : objectsToBeSorted){
			if(isIdentifiableArtefact(child)){
				children.add(child);
			}
		}
		Collections.sort(children, getComparator());
		return children;
	}
	
	@Override
	public void generateIDs(MDFObject parent, String baseID, boolean generatePublicID){
		if(generatePublicID){
			setIDForParent(parent, baseID);
		}
		List<MDFObject> children = sortChildren(provider.getChildrenOfParent(parent));
		int counter = 0;
		for(MDFObject child : children){
			counter ++;
			boolean isFirstLevel = provider.isFirstLevelParent(child);
			// Children of a first-level parent, or of a parent with a null or empty base ID,
			// restart numbering at top level. With baseID "2" the children get "2.1", "2.2"; in
			// the restart case they get "1", "2". A child gets its own public ID only when it is
			// not itself a first-level parent.
			if(provider.isFirstLevelParent(parent) || baseID == null || baseID.isEmpty()){
				generateIDs(child, Convert.toString(counter), !isFirstLevel);
			} else {
				generateIDs(child, baseID + "." + counter, !isFirstLevel);
			}
		}
	}
	
	@Override
	public void generateIDsBefore(MDFObject parent, List<? extends MDFObject> sortedChildren, String baseID, int start, int incrementCounterTo) {
		String begin;
		int counter = start;
		if(baseID == null){
			begin = "";
		} else {
			begin = baseID + ".";
		}
		
		 // Clamps the end index to the list size so no index past the end is read. counter moves
		 // with i, so the child at index i gets number i+1, e.g. start 2, end 4 and baseID "3"
		 // give "3.3" and "3.4".
		 if(incrementCounterTo > sortedChildren.size()){
		 	incrementCounterTo = sortedChildren.size();
		 }
		for(int i = start; i < incrementCounterTo; i++) {
			counter++;
			String life = begin + counter;
			// Under a first-level parent the base is dropped and the bare counter is used.
			if(provider.isFirstLevelParent(parent)){
				life = Convert.toString(counter);
			}
			generateIDs(parent, sortedChildren.get(i), life, true);
		}
	}

	@Override
	public void generateIDsAfter(MDFObject parent, List<? extends MDFObject> sortedChildren, String baseID, int startID, int startCounter, boolean generatePublicID) {
		int counter = startID;
		// A non-negative startCounter decouples the number from the index: startID 1, startCounter
		// 5 and baseID "2" give index 1 "2.6" and index 2 "2.7". With -1 the number is again
		// index+1.
		if(startCounter > -1) {
			counter = startCounter;
		}
		
		String life;
		String begin;
		if(baseID == null){
			begin = "";
		} else {
			begin = baseID + ".";
		}
		for(int i = startID; i < sortedChildren.size(); i++) {
			MDFObject child = sortedChildren.get(i);
			counter++;
			life = begin + counter;
			
			if(provider.isFirstLevelParent(parent)){
				life = Convert.toString(counter);
			}
			
			generateIDs(parent, child, life, generatePublicID);
		}
	}


	@Override
	public IIdentifiableArtefactHierarchyProvider<T_Element> getProvider() {
		return provider;
	}

	@Override
	public <T_TargetType extends MDFObject> IIDGenerator<T_TargetType> cast(Class<T_TargetType> newType) {
		// Unchecked cast: the generator instance itself is returned, guarded only by
		// supportsIDsFor.
		if(supportsIDsFor(newType)) return (IIDGenerator<T_TargetType>)this;
		throw new ClassCastException("unable to cast id-generator to support instances of " + newType.getCanonicalName());
	}
	
}
