package vellavex.core.mm.container;

import javax.jmi.model.AttributeKind;

/**
 * Change of an attribute value. For a multi-valued attribute, <code>_position</code> is the index
 * of the changed value, or -1 when the change is not tied to an index.
 */
public class MDFAttributeChange<T> extends AbstractMDFModelChange<T>
{
	public String _attributeName;
	public AttributeKind _attributeKind;
	public Object _oldValue;
	public Object _newValue;
	public int _position;

	/**
	 * Double dispatch: each change class calls the visitor handler for its own kind of change, so
	 * visitors need no instanceof checks.
	 */
	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleAttributeChange(source, this);
	}
}
