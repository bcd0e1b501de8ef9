package vellavex.mdf.util;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Used by the ID generator to navigate through the hierarchy.
 * 
 * @param <T_Element>
 *            specifies which element is generated, its used for casting.
 */
public interface IIdentifiableArtefactHierarchyProvider<T_Element extends MDFObject> {
	/**
	 * True if the parent sits at the top level of the hierarchy the generator walks.
	 */
	public boolean isFirstLevelParent(MDFObject parent);

	/**
	 * Children are typed as T_Element, which lets the generator work with them without a cast.
	 */
	public List<T_Element> getChildrenOfParent(MDFObject parent);
}
