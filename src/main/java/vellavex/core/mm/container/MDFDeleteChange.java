package vellavex.core.mm.container;

/**
 * Deletion of an object; UUID and XMI id describe the object as it was before the deletion.
 */
public class MDFDeleteChange<T> extends AbstractMDFModelChange<T>
{
	/**
	 * Stored with the change so handlers need not read it from the deleted object.
	 */
	public String _xmiid;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleDelete(source, this);
	}
}
