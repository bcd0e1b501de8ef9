package vellavex.core.mm.container;

/**
 * Change of one state flag of an object.
 */
public class MDFObjectFlagChange<T> extends AbstractMDFModelChange<T>
{
	/**
	 * ModelChangeVisitor subclasses ignore this change unless they override
	 * handleObjectFlagChange.
	 */
	public int _flag;
	public boolean _oldValue;
	public boolean _newValue;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleObjectFlagChange(source, this);
	}
}
