/*
 * Declares the MOF ModelElement as a reflective object with its name, annotation, container and
 * constraints. It also declares dependency queries, whose kinds are the string constants below.
 * The constants are the values passed in the kinds argument of findRequiredElements. Tags reach
 * the element through getTag.
 */
package javax.jmi.model;

import java.util.List;

import javax.jmi.reflect.RefObject;

/**
 * The MOF 1.4 ModelElement, extended by the tags attached to the element.
 */
public interface ModelElement extends RefObject {
	/**
	 * The value passed in kinds for the container dependency; each constant below names one
	 * dependency kind in the same way.
	 */
	public static final String CONTAINERDEP = "container";
	public static final String CONTENTSDEP = "contents";
	public static final String SIGNATUREDEP = "signature";
	public static final String CONSTRAINTDEP = "constraint";
	public static final String CONSTRAINEDELEMENTSDEP = "constrained elements";
	public static final String SPECIALIZATIONDEP = "specialization";
	public static final String IMPORTDEP = "import";
	public static final String TYPEDEFINITIONDEP = "type definition";
	public static final String REFERENCEDENDSDEP = "referenced ends";
	public static final String TAGGEDELEMENTSDEP = "tagged elements";
	/**
	 * Kind for dependencies that are reached only indirectly.
	 */
	public static final String INDIRECTDEP = "indirect";
	/**
	 * Kind that covers every dependency kind.
	 */
	public static final String ALLDEP = "all";

	/**
	 * kinds holds the constant strings above; with recursive, the elements found are searched
	 * again in turn.
	 */
	public java.util.Collection findRequiredElements(java.util.Collection kinds, boolean recursive);

	/**
	 * reason is an array, so the method can hand back the dependency kind as an out value.
	 */
	public boolean isRequiredBecause(ModelElement otherElement, String[] reason);

	public boolean isFrozen();

	public boolean isVisible(ModelElement otherElement);

	public String getName();

	public void setName(String newValue);

	/**
	 * Holds the names from the outermost namespace down to this element.
	 */
	public List getQualifiedName();

	public String getAnnotation();

	public void setAnnotation(String newValue);

	public java.util.Collection getRequiredElements();

	public Namespace getContainer();

	public void setContainer(Namespace newValue);

	public java.util.Collection getConstraints();

	/**
	 * The tags attached to this element (the other end of AttachesTo).
	 */
	public List<Tag> getTag();
}
