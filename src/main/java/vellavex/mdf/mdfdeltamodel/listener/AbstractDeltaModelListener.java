/*
 * Forwards model changes to a pluggable IChangeStrategy: each attribute, create, delete or
 * relation change that was not caused by merging, undo or redo hands the affected object to the
 * strategy. Relation changes also hand over the new and old opposite objects when present, and
 * deletes hand over null. An enabled flag is kept for subclasses to query.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.IVetoableModelChangeVisitor;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;

import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;

public abstract class AbstractDeltaModelListener extends ModelChangeVisitor<Object> implements IVetoableModelChangeVisitor<Object>, IMDFContextMappingChangedListener{
	
	/**
	 * Defaults to DefaultChangeStrategy, which ignores every change; the setter can replace it at
	 * any time.
	 */
	private IChangeStrategy changeStrategy;
	private boolean _enabled = true;
	/**
	 * Initializes the listener with a {@link DefaultChangeStrategy}
	 */
	public AbstractDeltaModelListener() {
		this(new DefaultChangeStrategy());
	}
	
	/**
	 * Initializes the listener with the given strategy. 
	 */
	public AbstractDeltaModelListener(IChangeStrategy strategy) {
		changeStrategy = strategy;
	}
	
	/**
	 * Allows to change the strategy after initialization.
	 */
	public void setChangeStrategy(IChangeStrategy strategy) {
		changeStrategy = strategy;
	}

	@Override
	public void handleAttributeChange(Object source,
			MDFAttributeChange<Object> change) {
		// Merge, undo and redo replays are skipped so only direct edits reach the strategy.
		if(change._causedByMerging || change._causedByUndo || change._causedByRedo) {
			return;
		}
		this.changeStrategy.handleChangedArtifact(change._source);
	}

	@Override
	public void handleCreate(Object source, MDFCreateChange<Object> change) {
		if(change._causedByMerging || change._causedByUndo || change._causedByRedo) {
			return;
		}
		this.changeStrategy.handleChangedArtifact(change._source);
	}

	@Override
	public void handleDelete(Object source, MDFDeleteChange<Object> change) {
		if(change._causedByMerging || change._causedByUndo || change._causedByRedo) {
			return;
		}
		// Null stands for a deleted artifact, as the strategy contract expects.
		this.changeStrategy.handleChangedArtifact(null);
	}

	@Override
	public void handleRelationChange(Object source,
			MDFRelationChange<Object> change) {
		if(change._causedByMerging || change._causedByUndo || change._causedByRedo) {
			return;
		}
		// Both ends of a link count as changed, so up to three objects are passed.
		this.changeStrategy.handleChangedArtifact(change._source);
		if(change._newOpposite != null) {
			this.changeStrategy.handleChangedArtifact(change._newOpposite);
		}
		if(change._oldOpposite != null) {
			this.changeStrategy.handleChangedArtifact(change._oldOpposite);
		}
	}

    public void setEnabled()
    {
        _enabled = true;
    }
    
    public void setDisabled()
    {
        _enabled = false;
    }
    
    public boolean isEnabled()
    {
        return _enabled;
    }
	
}
