package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Receives the model changes of an outermost package it is registered with. Each change calls
 * back the handler for its kind through {@link AbstractMDFModelChange#accept}.
 */
public interface IModelChangeVisitor<T>
{
	void registered(MDFOutermostPackage outermostPackage);

	void deregistered(MDFOutermostPackage outermostPackage);

	/**
	 * @return <code>true</code> if changes marked as intermediate are to be reported too
	 */
	boolean notifyForIntermediateEvents();

	/**
	 * There is one handler per kind of change. accept checks notifyForIntermediateEvents before
	 * calling any of them, so a handler sees intermediate changes only if the visitor asks for
	 * them.
	 */
	void handleCreate(T source, MDFCreateChange<T> change);

	void handleDelete(T source, MDFDeleteChange<T> change);

	void handleAttributeChange(T source, MDFAttributeChange<T> change);

	void handleRelationChange(T source, MDFRelationChange<T> change);

	void handleBranch(T source, MDFBranchChange<T> change);

	void handleObjectFlagChange(T source, MDFObjectFlagChange<T> change);

	void handleContainerChange(T source, MDFContainerChange<T> change);
}
