package javax.jmi.model;

/**
 * The MOF 1.4 Attribute, extended by the initial value, the placement order, the attribute kind
 * and the volatile flag.
 */
public interface Attribute extends StructuralFeature {
	public boolean isDerived();

	public void setDerived(boolean newValue);

	/**
	 * The initial value is kept as a string, not as a typed value.
	 */
	public String getInitialValue();

	public void setInitialValue(String newValue);

	public int getPlacementOrder();

	public AttributeKind getAttributeKind();

	public boolean isVolatile();
}
