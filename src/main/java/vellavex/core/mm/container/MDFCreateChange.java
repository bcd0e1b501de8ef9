/*
 * Records the creation of an object with its XMI id and hands it to the visitor's handleCreate.
 */
package vellavex.core.mm.container;

/**
 * Creation of an object.
 */
public class MDFCreateChange<T> extends AbstractMDFModelChange<T>
{
	public String _xmiid;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleCreate(source, this);
	}
}
