package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Change of a link: the source's role lost <code>_oldOpposite</code> and/or gained
 * <code>_newOpposite</code>. <code>_position</code> is the index in an ordered role, or -1.
 */
public class MDFRelationChange<T> extends AbstractMDFModelChange<T>
{
	public String _sourceRoleName;
	public String _oppositeRoleName;
	public MDFObject _oldOpposite;
	/**
	 * The UUIDs are kept beside the objects because ModelChangeBuilder stores the time-slice
	 * reference object, not the opposite itself.
	 */
	public String _oldOppositeUUID;
	public MDFObject _newOpposite;
	public String _newOppositeUUID;
	public int _position;

	@Override
	protected void visit(T source, IModelChangeVisitor<T> visitor)
	{
		visitor.handleRelationChange(source, this);
	}
}
