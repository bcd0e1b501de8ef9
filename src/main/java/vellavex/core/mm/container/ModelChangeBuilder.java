/*
 * Creates MDFRelationChange records for a link that was removed from or inserted into a source's
 * role. Both public methods fill the shared part through buildRelationChange. Removal then sets
 * only the old opposite and insertion only the new one, so the other side stays null. Each record
 * stores the time-slice reference objects, while each UUID is read from the object as it was
 * passed in.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Builds the relation changes that the change log reports to the registered visitors.
 */
public final class ModelChangeBuilder
{
	/**
	 * Only static factory methods; no instances are made.
	 */
	private ModelChangeBuilder()
	{
	}

	/** The source's role lost <code>oldValue</code> at <code>position</code>. */
	public static MDFRelationChange<Object> buildRelationChangeRemoveAt(MDFObject source, String srcRole, String dstRole, MDFObject oldValue,
		int position, boolean isIntermediate)
	{
		MDFRelationChange<Object> relChange = buildRelationChange(source, srcRole, dstRole, position, isIntermediate);
		// oldValue must not be null, since its UUID is read on the next line.
		relChange._oldOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(oldValue);
		relChange._oldOppositeUUID = oldValue.getUUID();
		return relChange;
	}

	/** The source's role gained <code>newValue</code> at <code>position</code>. */
	public static MDFRelationChange<Object> buildRelationChangeInsertAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue,
		int position, boolean isIntermediate)
	{
		MDFRelationChange<Object> relChange = buildRelationChange(source, srcRole, dstRole, position, isIntermediate);
		// newValue must not be null, since its UUID is read on the next line.
		relChange._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue.getUUID();
		return relChange;
	}

	private static MDFRelationChange<Object> buildRelationChange(MDFObject source, String srcRole, String dstRole, int position,
		boolean isIntermediate)
	{
		MDFRelationChange<Object> relChange = new MDFRelationChange<Object>();
		// _source gets the time-slice reference object, while _uuid comes from source as passed.
		relChange._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		// Stored as given; MDFRelationChange uses -1 when the role has no index.
		relChange._position = position;
		relChange._intermediate = isIntermediate;
		return relChange;
	}
}
