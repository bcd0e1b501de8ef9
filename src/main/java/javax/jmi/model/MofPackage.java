package javax.jmi.model;

/**
 * The MOF 1.4 Package, extended by its namespace URI.
 */
public interface MofPackage extends GeneralizableElement {
	public String getNsURI();

	/**
	 * Stored as a plain string; this interface sets no format for it.
	 */
	public void setNsURI(String newValue);
}
