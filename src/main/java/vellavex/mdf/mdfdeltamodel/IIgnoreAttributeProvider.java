package vellavex.mdf.mdfdeltamodel;

/**
 * Task may contain an attribute which has to be skipped during compare. This
 * value wont be part for this name attribute.
 * 
 * 
 */
public interface IIgnoreAttributeProvider {

	/**
	 * Names the one attribute skipped during compare.
	 */
	String getAttributeNameToIgnore();
}
