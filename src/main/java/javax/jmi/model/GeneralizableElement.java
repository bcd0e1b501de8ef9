package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * The MOF 1.4 GeneralizableElement, extended by its direct subtypes.
 */
public interface GeneralizableElement extends Namespace {
	/**
	 * In MOF, this holds all supertypes, direct and inherited, while getSupertypes holds only the
	 * direct ones.
	 */
	public List allSupertypes();

	/**
	 * An unknown name throws NameNotFoundException; null is never returned for it.
	 */
	public ModelElement lookupElementExtended(String name) throws NameNotFoundException;

	public List findElementsByTypeExtended(MofClass ofType, boolean includeSubtypes);

	public boolean isRoot();

	public void setRoot(boolean newValue);

	public boolean isLeaf();

	public void setLeaf(boolean newValue);

	public boolean isAbstract();

	public void setAbstract(boolean newValue);

	public VisibilityKind getVisibility();

	public void setVisibility(VisibilityKind newValue);

	public List getSupertypes();

	/**
	 * The direct subtypes (the other end of Generalizes).
	 */
	public Collection getSubtypes();
}
