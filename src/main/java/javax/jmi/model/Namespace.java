package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * The MOF 1.4 Namespace, extended by the imports that import it.
 */
public interface Namespace extends ModelElement {
	/**
	 * In MOF, this searches only the direct contents of this namespace and throws for an unknown
	 * name.
	 */
	public ModelElement lookupElement(String name) throws NameNotFoundException;

	/**
	 * A name that does not resolve throws NameNotResolvedException rather than returning null.
	 */
	public ModelElement resolveQualifiedName(List qualifiedName) throws NameNotResolvedException;

	public List findElementsByType(MofClass ofType, boolean includeSubtypes);

	public boolean nameIsValid(String proposedName);

	public List getContents();

	/**
	 * The imports whose imported namespace this is (the other end of Aliases).
	 */
	public Collection<Import> getImporter();
}
