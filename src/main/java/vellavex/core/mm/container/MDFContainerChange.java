package vellavex.core.mm.container;

/**
 * An object moved from one container to another.
 */
public class MDFContainerChange<T> extends AbstractMDFModelChange<T>
{
	/**
	 * ModelChangeVisitor subclasses ignore this change unless they override handleContainerChange.
	 */
	public MContainer<?> _oldContainer;
	public MContainer<?> _newContainer;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleContainerChange(source, this);
	}
}
