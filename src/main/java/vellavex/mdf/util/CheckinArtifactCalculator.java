/*
 * Works out the closure of objects that must be checked in together. A work queue starts with the
 * requested objects, and each object taken from it is recorded once. If the object may be
 * followed, its composite children and the targets of its tagged association ends are queued.
 * After the queue drains, one pass adds the contents of the other instances of each recorded
 * container root's container type.
 */
package vellavex.mdf.util;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

public class CheckinArtifactCalculator {
	
	/**
	 * Collects the given objects together with their composite children, the objects linked by
	 * "typeOf" or "requiresCheckin" tagged association ends and the contents of other instances
	 * of their containers.
	 * 
	 * @param objectsIntendedForCheckin
	 * @param ignoreLocking if false, only checked-out objects are followed further
	 * @return
	 */
	public Collection<MDFObject> calculateObjectsToBeCheckedIn(final Collection<? extends MDFObject> objectsIntendedForCheckin, boolean ignoreLocking){
		Set<MDFObject> objectsForCheckin = new HashSet<MDFObject>();
		ArrayDeque<MDFObject> queue = new ArrayDeque<MDFObject>(objectsIntendedForCheckin);
		
		  // The set doubles as the visited marker, so cycles and duplicates in the input end the
		  // walk; an object that is not followed is still part of the result.
		  while(! queue.isEmpty()){
		        MDFObject cur = queue.poll();
		        if(objectsForCheckin.add(cur) && (ignoreLocking || MDFObjectUtil.isCheckedOut(cur))){
		                addCompositeChildren(queue, cur);
		                collectTypeOfAndRequiredCheckin(queue, cur);
		        }
		  }

		  addContainerInstanceObjects(objectsForCheckin);

		  return objectsForCheckin;
		}
	
	/**
	 * Objects added in this pass are neither expanded nor checked for locking.
	 */
	private void addContainerInstanceObjects(Set<MDFObject> objectsForCheckin) {
		// Collected separately and merged afterwards because objectsForCheckin is being iterated.
		Set<MDFObject> newObjectsForCheckin = new HashSet<MDFObject>();
		
		for (MDFObject object : objectsForCheckin) {
			if (! object.mdfIsMDFContainerRoot()) {
				continue;
			}
			
			MContainer containedBy = object.mdfGetMDFContainer();
			Collection<MContainerInstance> instances = (Collection<MContainerInstance>) containedBy.mdfGetContainerType().mdfGetInstances();
			for (MContainerInstance instance : instances) {
				// The object's own container instance is skipped; only sibling instances of the
				// same container type contribute.
				if (instance == containedBy) {
					continue;
				}
				Collection<MDFObject> objects = instance.mdfGetContained();
				newObjectsForCheckin.addAll(objects);
			}
		}
		
		objectsForCheckin.addAll(newObjectsForCheckin);
	}

	private void addCompositeChildren(Collection<MDFObject> queue, MDFObject cur) {
		// Each reference may hold several linked objects, and all are queued whether or not they
		// were already seen; duplicates are filtered when polled.
		Iterator<?> iterator = cur.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false);
		while(iterator.hasNext()){
		        MDFReference ref = (MDFReference) iterator.next();
		        for(MDFObject linked : ref){
		                queue.add(linked);
		        }
		}
	}
	
	/**
	 * Uses the associationEnds to collect the objects linked by the type-of
	 * or requires-checkin associations.
	 */
	protected void collectTypeOfAndRequiredCheckin(Collection<MDFObject> queue, MDFObject obj) {
		for (Iterator<Pair<AssociationEnd, AssociationEnd>> iterator = MDFObjectUtil.getAssociationEnds(obj).iterator(); iterator
				.hasNext();) {
			Pair<AssociationEnd, AssociationEnd> associationEndPair = iterator.next();
			// Only the second end of each pair is inspected, and its name is used to read the
			// linked value from obj.
			AssociationEnd associationEnd = associationEndPair.getValue2();
			Iterator<?> tagIter = associationEnd.getTag().iterator();
			while (tagIter.hasNext()) {
				Tag tag = (Tag) tagIter.next();
				String tagId = tag.getTagId();
				// The first matching tag ends the scan of this end, so a value is queued at most
				// once per association end. A collection value contributes only its MDFObject
				// elements, and any other value is ignored.
				if (MDFTag.TYPE_OF.getTagName().equals(tagId) || MDFTag.REQUIRES_CHECKIN.getTagName().equals(tagId)) {
					Object value = obj.mdfGetValue(associationEnd.getName());
					if (value instanceof MDFObject) {
						queue.add((MDFObject) value);
						break;
					} else if (value instanceof Collection<?>) {
						for (Iterator<?> valueIter = ((Collection<?>) value).iterator(); valueIter.hasNext();) {
							Object next = valueIter.next();
							if (next instanceof MDFObject) {
								queue.add((MDFObject) next);
							}
						}
					}
					break;
				}
			}
		}

	}


}
