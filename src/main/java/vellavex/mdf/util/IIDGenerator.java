package vellavex.mdf.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Generates XMI IDs and UUIDs for different artifacts.
 * 
 * @param <T_Element>
 *            specifies the element which can be generated.
 */
public interface IIDGenerator<T_Element extends MDFObject> {
	/**
	 * Generates IDs for the given elements including its children and writes
	 * them into the elements.
	 * 
	 * The IDs are generated in that way, that they are consecutively from a
	 * global model point of view, its an id interval for each module to enable
	 * local modeling without creating IDs which are already given.
	 * 
	 * @param elements
	 *            to assign the IDs to.
	 */
	public void generateIDs(Collection<? extends MDFObject> elements);

	/**
	 * Generates IDs for one identifiable artifact.
	 * 
	 * @param parent
	 *            artifact to assign the IDs to.
	 * @param child
	 *            child of the given parent
	 * @param parentID
	 *            ID of the given parent
	 * @param shalRecompute
	 *            true, if nodes are already generated and shall be regenerated
	 *            when necessary
	 */
	public void generateIDs(MDFObject parent, MDFObject child, String parentID, boolean shalRecompute);
	
	/**
	 * Writes the given id into the artifact; the counterpart of getIDFromIdentifyableArtifact.
	 */
	public void setNewIDForArtifact(MDFObject artifact, String id);
	
	/**
	 * Reads the id that generateIDs wrote into an identifiable artifact.
	 */
	public String getIDFromIdentifyableArtifact(MDFObject artifact);
	
	/**
	 * Returns the children of the artifact in the order given by getComparator, so ids can be
	 * handed out consecutively.
	 */
	public List<MDFObject> getSortedChildren(MDFObject artifact);
	
	/**
	 * Orders the given children with the same rule as getSortedChildren.
	 */
	public List<MDFObject> sortChildren(Collection<? extends MDFObject> children);
	
	/**
	 * Generates IDs for one identifiable artifact.
	 * 
	 * @param parent
	 *            artifact to assign the IDs to.
	 * @param id
	 *            of the artifact
	 * @param shalRecompute
	 *            true, if nodes are already generated and shall be regenerated
	 *            when necessary
	 */
	public void generateIDs(MDFObject parent, String id, boolean shalRecompute);

	/**
	 * Generates IDs for one identifiable artifact.
	 * <p>
	 * The ids in <code>identifiableArtefacts</code> are generated before the
	 * child with the ID <code>beforeChildID</code>.
	 * 
	 * @param parent
	 *            parent of the given artifacts
	 * @param identifiableArtefacts
	 *            artifacts to assign the IDs to.
	 * @param beforeChildID
	 *            ID of the child before which the ids are assigned.
	 */
	public void generateIDsBefore(MDFObject parent, List<? extends MDFObject> identifiableArtefacts, String beforeChildID, int previousMaximalChildrenID, int maximalChildrenID);

	/**
	 * Generates IDs for one identifiable artifact.
	 * <p>
	 * The ids in <code>identifiableArtefacts</code> are generated after the
	 * child with the ID <code>afterChildID</code>.
	 * 
	 * @param parent
	 *            parent of the given artifacts
	 * @param identifiableArtefacts
	 *            artifacts to assign the IDs to.
	 * @param afterChildID
	 *            ID of the child after which the ids are assigned.
	 */
	public void generateIDsAfter(MDFObject parent, List<? extends MDFObject> identifiableArtefacts, String afterChildID, int minimalNumberOfChildren, int maximalNumberOfIDs, boolean fromLastUsed);
	
	/**
	 * Provider used to walk the hierarchy; its element type follows the generic parameter of this
	 * generator.
	 */
	public IIdentifiableArtefactHierarchyProvider<T_Element> getProvider();

	/**
	 * @param element
	 *            to check.
	 * @return true, if the given element is an identifiable artifact.
	 */
	public boolean isIdentifiableArtefact(MDFObject element);
	
	/**
	 * @return comparator to compare identifiable artifacts.
	 */
	public Comparator<? super MDFObject> getComparator();
	
	/**
	 * Stores the id on the parent itself, apart from the ids of its children.
	 */
	public void setIDForParent(MDFObject parent, String id);
	
	/**
	 * Casts the generic type to the desired type
	 * 
	 * @param targetType
	 *            type to cast to
	 */
	public <T_TargetType extends MDFObject> IIDGenerator<T_TargetType> cast(Class<T_TargetType> targetType);

	/**
	 * Tells whether this generator can assign ids to elements of the given class; check it before
	 * calling cast.
	 */
	boolean supportsIDsFor(Class<? extends MDFObject> sampleElement);
}
