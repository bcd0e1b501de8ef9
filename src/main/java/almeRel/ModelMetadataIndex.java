package almeRel;

import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.collections.MultiValueSetMap;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A model metadata index encapsulating information about object names and
 * the relations between the containers of elements in an MDF model.
 */
public class ModelMetadataIndex {

	/**
	 * A map holding the names of the objects.
	 */
	private Map<MDFObject, String> objectNames = new HashMap<MDFObject, String>();
	
	/**
	 * A multi value map from the container type of a source element to the
	 * container types of its target elements.
	 */
	private MultiValueSetMap<MContainerType<?>, MContainerType<?>> containerRelations = new MultiValueSetMap<MContainerType<?>, MContainerType<?>>();

	/**
	 * Holds a mapping from container types to object ids.
	 */
	private MultiValueSetMap<MContainerType<?>, String> containerObjectIds = new MultiValueSetMap<MContainerType<?>, String>();
				

	/**
	 * @return the objectNames
	 */
	public Map<MDFObject, String> getObjectNames() {
		return objectNames;
	}

	/**
	 * Sets the name for an object
	 * @param element the object
	 * @param name the name of the object
	 */
	public void putObjectName(MDFObject element, String name) {
		// A second name for the same object replaces the first.
		objectNames.put(element, name);
	}

	/**
	 * Returns the live map, so callers' changes show up in this index.
	 */
	public MultiValueSetMap<MContainerType<?>, MContainerType<?>> getContainerRelations() {
		return containerRelations;
	}
		
	public void addContainerRelation(MDFObject sourceElement, MDFObject targetElement) {
		// A pair with either side null is skipped without notice.
		if (sourceElement != null && targetElement != null) {
			// two different mappings:
			// 1) from source to target container
			containerRelations.put(sourceElement.mdfGetMDFContainer().mdfGetContainerType(), targetElement.mdfGetMDFContainer().mdfGetContainerType());				
			// 2) from container to object id ..
			containerObjectIds.put(sourceElement.mdfGetMDFContainer().mdfGetContainerType(), sourceElement.getUUID());
			// Both elements' UUIDs are recorded under their own container types, so each container
			// lists the objects that took part in relations.
			containerObjectIds.put(targetElement.mdfGetMDFContainer().mdfGetContainerType(), targetElement.getUUID());
		}
	}		

	/**
	 * @return the containerObjectIds
	 */
	public MultiValueSetMap<MContainerType<?>, String> getContainerObjectIds() {
		return containerObjectIds;
	}
}
