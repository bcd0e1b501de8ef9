package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * One change of the model: the changed object and how the change came about. A change is handed
 * to a visitor through {@link #accept(Object, IModelChangeVisitor)}, which calls the visitor's
 * handler for the kind of change.
 */
public abstract class AbstractMDFModelChange<T>
{
	/** The changed object (its time-slice reference object). */
	public MDFObject _source;
	/** The UUID of the changed object. */
	public String _uuid;
	/** Set for a change that is only a step of a larger one. */
	public boolean _intermediate;
	/**
	 * These flags are only carried. Of all the fields, accept reads only _intermediate.
	 */
	public boolean _disabledCheckAccess;
	public boolean _prohibitedModelChange;
	public boolean _causedByDynamicLoad;
	public boolean _causedByDynamicUnload;
	public boolean _causedByMerging;
	public boolean _causedByOutOfTimelineChange;
	public boolean _causedByUndo;
	public boolean _causedByRedo;

	/**
	 * Reports this change to the visitor. An intermediate change reaches only visitors that ask
	 * for intermediate events.
	 */
	public void accept(T source, IModelChangeVisitor<T> visitor)
	{
		// The filter sits here so that every subclass's visit is skipped alike for visitors that
		// do not want intermediate changes.
		if (_intermediate && !visitor.notifyForIntermediateEvents())
			return;
		visit(source, visitor);
	}

	/** Calls the visitor's handler for this kind of change. */
	protected abstract void visit(T source, IModelChangeVisitor<T> visitor);
}
