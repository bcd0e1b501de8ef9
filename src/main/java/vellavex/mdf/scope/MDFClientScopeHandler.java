/*
 * Keeps a set of named scopes keyed by UUID, at most one of them active, and keeps the in-scope
 * and out-of-scope-navigable flags of loaded model objects in line with the active one. Activation
 * first decides whether objects loaded for the previous scope, or for the last remembered root
 * IDs, must be unloaded. It then clears all flags, loads the new roots through the dynamic load
 * service, marks the loaded trees and their ancestors, and notifies listeners. Adding and removing
 * change a scope's root ID sets with authority management and scope checks suspended, then send
 * ARTIFACTS_ADDED or ARTIFACTS_REMOVED events to a snapshot of the listeners. Scope queries
 * combine a global disable flag, a per-thread override and the active scope, and scope definition
 * mode is switched off on activation and back on after deactivation.
 */
package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.exception.DynamicLoadException;
import vellavex.mdf.util.MDFContextUtil;
import vellavex.mdf.util.ModelUtil;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * The cast in getScopeHandlerCopyForOtherOutermost relies on the superclass copy being an instance
 * of this class, which is why the type is declared Cloneable.
 */
public class MDFClientScopeHandler extends AbstractMDFScopeHandler implements Cloneable
{

    /**
     * Every scope this handler knows, keyed by scope UUID. getScopes hands out this map itself, so
     * callers that change it change the handler's state.
     */
    private HashMap<String, MDFScope> scopesByUuid = new HashMap<String, MDFScope>();

    /**
     * Package-visible so that other code in the package can read it directly. Null means no scope
     * is active, and every query then falls back to its "no scope" answer.
     */
    MDFScope activeScope;

    /**
     * Root IDs of the scope that was active last, recorded at the end of a successful activation.
     * Stays null until first set. isUnloadRequired compares the new scope against it when no scope
     * is active at that moment.
     */
    private Collection<String> lastActiveScopeXmiIds;

    /**
     * Only stored by the setter and returned by the getter; nothing else in this class reads it.
     */
    private String activeScopeUuidBeforeLegacySwitch;

    /**
     * Global switch set by execWithDisabledScopeForAllThreads. While true, isScopeActive returns
     * false for every thread, before any thread-local value is looked at.
     */
    private boolean scopeDisabled;

    /**
     * State machine for switching into / out of scope definition mode. Only created if the configuration supports the scope definition mode.
     */
    private IMDFScopeDefinitionStateMachine scopeDefinitionModeStateMachine = null;

    /**
     * The scope configuration, used for scope definition mode.
     */
    private IMDFScopeConfiguration scopeConfiguration;

    public MDFClientScopeHandler(MDFOutermostPackage mdfop)
    {
        super(mdfop);
    }

    /**
     * Unlike addToScope, this passes forceLoad=true and the caller's monitor, so objects added to
     * the active scope can be loaded straight away when the entire scope is to be loaded.
     */
    @Override
    public void addToActiveScope(Collection<? extends MDFObject> objs, boolean isUserVisibleScope, boolean removeAncestors, IProgressMonitor monitor)
    {

        if (activeScope != null)
        {
            
            addObjectsToScope(objs, isUserVisibleScope, activeScope, removeAncestors, true, monitor); 
        }
        else
        {
            // Adding with no active scope is an error here, whereas removeFromScope with no active
            // scope silently does nothing.
            throw new MDFRuntimeException("There is no active scope set!");
        }
    }

    @Override
    public void addToScope(Collection<? extends MDFObject> objs, boolean isUserVisibleScope, String scopeUUID)
    {
        // Convenience overload: ancestor cleanup is on by default.
        addToScope(objs, isUserVisibleScope, scopeUUID, true);
    }

    @Override
    public void addToScope(Collection<? extends MDFObject> objs, boolean isUserVisibleScope, String scopeUUID, boolean removeAncestors)
    {

        // An unknown UUID throws instead of being ignored.
        MDFScope scope = scopesByUuid.get(scopeUUID);
        if (scope != null)
        {
            // forceLoad is false, so even when the target is the active scope no objects are
            // loaded here; only the in-scope flags are refreshed.
            addObjectsToScope(objs, isUserVisibleScope, scope, removeAncestors, false, new NullProgressMonitor());
            
        }
        else
        {
            throw new MDFRuntimeException(MessageFormat.format("Scope with UUID {0} not found.", scopeUUID));
        }
    }

    /**
     * Works in three steps: it records the IDs in the scope's sets, refreshes flags (and
     * optionally loads) only if the scope is active, and then notifies listeners. The event lists
     * every object passed in, including any that were skipped because they were already present.
     */
    private void addObjectsToScope(Collection<? extends MDFObject> objs, boolean isUserVisibleScope, MDFScope scope, boolean removeAncestors, boolean forceLoad,
            IProgressMonitor monitor)
    {
        monitor.beginTask(Messages.getString("MDFClientScopeHandler.addToScope"), 100);
        Set<String> allAddedUUIDs = new HashSet<String>();
        // An empty or null input returns before any event is fired.
        if (objs == null || objs.isEmpty())
        {
            // nothing to add
            return;
        }
        // The ID bookkeeping runs with authority management, dynamic load and scope checks
        // switched off. Try-with-resources closes the three handles in reverse order, which
        // restores each setting when the block exits, even on an exception.
        try (MDFOutermostPackageImpl.MDFAutoCloseable mc1 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithAuthorityManagementDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable mc2 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithDynamicLoadDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable mc3 = execWithDisabledScope();)
        {

            for (MDFObject obj : objs)
            {
                // Null entries in the input are skipped silently.
                if (obj != null)
                {
                    // Entries lying below obj are dropped so the scope keeps only the topmost
                    // root. Example: the scope holds child C; adding its parent P first removes C
                    // and then adds P.
                    if (removeAncestors)
                    {
                        removeAncestorObjectsFromScope(scope, obj);
                        // For a non-visible add, obj's own ID is also taken out of the temporary
                        // set before it is added again below.
                        if (!isUserVisibleScope)
                        {
                            scope.getTemporaryScope().remove(obj.getXMIID());
                        }
                    }
                    // A visible add leaves an ID that is already visible untouched. Such an ID
                    // does not go into allAddedUUIDs, so it is never force-loaded, but it still
                    // appears in the event.
                    if (isUserVisibleScope && scope.getScope().contains(obj.getXMIID()))
                    {
                        // skip objects that are already present in the scope that would be overwritten
                        continue;
                    }

                    scope.addToScope(obj.getXMIID(), isUserVisibleScope);
                    allAddedUUIDs.add(obj.getXMIID());
                }
            }
        }
        monitor.worked(5);
        try (MDFOutermostPackageImpl.MDFAutoCloseable mc = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithAuthorityManagementDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable mc3 = execWithDisabledScope();)
        {
            // Flags are set only for the active scope; changes to an inactive scope's sets take
            // effect when that scope is activated.
            if (activeScope == scope)
            {
                // only load the objects of the active scope
                if (StrategyHint.isForceLoadEntireScope() && getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated() && forceLoad)
                {
                    // permanent=true routes through loadScope, which also fires SCOPE_LOADED when
                    // it does not throw.
                    loadScopeObjects(allAddedUUIDs, activeScope.getScopeUUID(), true, new SubProgressMonitor(monitor, 60));
                }
                // Re-marks the whole scope, not just the new IDs, so ancestors of the new roots
                // also become out-of-scope navigable.
                markScopeInScope(activeScope.getScopeUUID());
                monitor.worked(25);
            }
        }
        // The objects are copied into a Collection<Object> because that is the type the event
        // constructor accepts.
        Collection<Object> addedObjects = new ArrayList<Object>(objs.size());
        addedObjects.addAll(objs);
        MDFScopeChangeEvent scopeChangeEvent;
        // Visible additions go in the event's fourth argument and temporary ones in the third; the
        // other slot gets an empty set.
        if (isUserVisibleScope)
        {
            scopeChangeEvent = new MDFScopeChangeEvent(scope.getScopeUUID(), MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_ADDED, Collections.emptySet(),
                    addedObjects, activeScope == scope, getOutermostPackage());
        }
        else
        {
            scopeChangeEvent = new MDFScopeChangeEvent(scope.getScopeUUID(), MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_ADDED,
                    addedObjects, Collections.emptySet(), activeScope == scope, getOutermostPackage());
        }
        // Iterates over a copy of the listeners, so a listener that registers or unregisters
        // during the callback does not disturb this round.
        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(scopeChangeEvent);
        }
        monitor.done();
        
    }

    /**
     * Removes all entries of the scope and of the temporary scope whose element the given object is an ancestor of.
     */
    private void removeAncestorObjectsFromScope(MDFScope scope, MDFObject object)
    {
        // Iterator.remove lets entries be deleted while the set is being walked. IDs that do not
        // resolve to a loaded object are kept.
        for (Iterator<String> it = scope.getScope().iterator(); it.hasNext();)
        {
            String uuid = it.next();
            MDFObject scopeItem = getOutermostPackage().getElementByXmiId(uuid);
            if (scopeItem != null && MDFScopeUtil.isAncestorOf(object, scopeItem))
            {
                it.remove();
            }
        }
        // The same pruning is applied to the temporary roots.
        for (Iterator<String> it = scope.getTemporaryScope().iterator(); it.hasNext();)
        {
            String uuid = it.next();
            MDFObject scopeItem = getOutermostPackage().getElementByXmiId(uuid);
            if (scopeItem != null && MDFScopeUtil.isAncestorOf(object, scopeItem))
            {
                it.remove();
            }
        }
    }

    /**
     * Marks the trees of every scope root and temporary root. Dynamic load is disabled for all
     * threads, so only objects that are already loaded get flagged; objects loaded later are
     * marked by later calls.
     */
    private void markScopeInScope(String scopeUUID)
    {
        try (MDFOutermostPackageImpl.MDFAutoCloseable mc1 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithDynamicLoadDisabledForAllThreads();
                MDFOutermostPackageImpl.MDFAutoCloseable mc2 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithAuthorityManagementDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable mc3 = execWithDisabledScope();)
        {

            Collection<MDFObject> objsInScope = getElementsInScope(scopeUUID);
            for (MDFObject obj : objsInScope)
            {
                // we have to set the inScope flags for all objects which are already loaded
                markObjectTreeInScope(obj);
            }
            // also for the temporarily added roots we have to set the in scope flags
            Collection<MDFObject> tempObjs = getElementsTemporarilyAddedToScope(scopeUUID);
            for (MDFObject obj : tempObjs)
            {
                markObjectTreeInScope(obj);
            }
        }
    }

    /**
     * The tree is flagged first, then its ancestors; the order matters because the upward walk
     * stops at flagged objects.
     */
    private void markObjectTreeInScope(MDFObject obj)
    {
        MDFScopeUtil.markTreeAsInScope(obj);
        propagateOutOfScopeNavigableUp(obj);
    }

    /**
     * Starts at the composite parent, not at obj itself, and sets out-of-scope navigable on each
     * ancestor until it reaches one that already has either flag. Example: for a chain A > B > C,
     * marking C flags B and then A, unless B or A is already flagged.
     */
    private void propagateOutOfScopeNavigableUp(MDFObject obj)
    {
        obj = obj.refImmediateComposite();
        while (obj != null)
        {
            if (MDFScopeUtil.isInScopeOrOutOfScopeNavigableFlagSet(obj))
            {
                break;
            }
            ((CheckedOutInDatabaseState) obj).setOutOfScopeNavigable(true);
            obj = obj.refImmediateComposite();
        }
    }

    /**
     * With no active scope this is a silent no-op.
     */
    @Override
    public void removeFromScope(Collection<Object> objs)
    {

        if (activeScope != null)
        {
            removeObjectsFromScope(objs, activeScope);
        }

    }

    @Override
    public void removeFromScope(Collection<Object> objs, String scopeUUID)
    {
        // A null or unknown UUID is ignored without error.
        if (scopeUUID != null)
        {
            MDFScope scope = scopesByUuid.get(scopeUUID);
            if (scope != null)
            {
                removeObjectsFromScope(objs, scope);
            }
        }
    }

    /**
     * The closure does the actual removal and fills both sets. They are read only after
     * runAuthorityManagementDisabled returns, so they must be complete by then.
     */
    private void removeObjectsFromScope(Collection<Object> objs, MDFScope scope)
    {
        if (objs == null || objs.isEmpty())
        {
            // nothing to remove
            return;
        }
        Set<Object> removedObjects = new HashSet<Object>();
        Set<Object> explicitlyRemovedObjects = new HashSet<Object>();
        ((MDFOutermostPackageImpl) getOutermostPackage())
                .runAuthorityManagementDisabled(new MDFClientScopeHandlerClosure(this, objs, scope, removedObjects, explicitlyRemovedObjects));

        // Only the active scope has loaded objects to drop, and when the entire scope is kept
        // loaded nothing is unloaded.
        if (activeScope == scope)
        {
            if (!StrategyHint.isForceLoadEntireScope())
            {
                // unload the removed objects
                unloadDynamicObjects(removedObjects);
            }

        }

        // The event is fired for every non-empty call, even if the closure removed nothing and
        // both sets are empty.
        MDFScopeChangeEvent scopeChangeEvent = null;
        // always add artifacts removed
        {
            scopeChangeEvent = new MDFScopeChangeEvent(scope.getScopeUUID(), MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_REMOVED,
                    removedObjects, explicitlyRemovedObjects, activeScope == scope, getOutermostPackage());
        }

        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(scopeChangeEvent);
        }
    }

    /**
     * Clears the scope flags on all objects through the package implementation, with dynamic load
     * and authority management suspended.
     */
    private void deactivateScopeFlagForAllObjects()
    {
        try (MDFOutermostPackageImpl.MDFAutoCloseable mc1 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithDynamicLoadDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable mc2 = ((MDFOutermostPackageImpl) getOutermostPackage()).execWithAuthorityManagementDisabled();)
        {

            ((MDFOutermostPackageImpl) getOutermostPackage()).internalDeactivateScopeFlagForAllObjects();
        }
    }

    /**
     * An MDFObject gets its whole tree cleared and then its ancestors tidied. Any other object,
     * such as a proxy, only has its own flag cleared.
     */
    private void markNotInScope(Object obj)
    {
        if (obj instanceof MDFObject)
        {
            MDFObject mdfObj = (MDFObject) obj;
            // This has to run before the upward walk so that the removed object no longer counts
            // as an in-scope child of its parent.
            MDFScopeUtil.markTreeAsNotInScope(mdfObj);
            clearOutOfScopeNavigableUp(mdfObj);
        }
        else
        {
            MDFScopeUtil.markAsNotInScope(obj);
        }
    }

    /**
     * Walks up while each parent is still out-of-scope navigable and clears the flag on parents
     * that no longer have any in-scope or navigable composite child. Example: if P has children C1
     * (just removed) and C2 (in scope), P keeps its flag and the walk ends there.
     */
    private void clearOutOfScopeNavigableUp(MDFObject obj)
    {
        MDFObject parent = obj.refImmediateComposite();
        // The label is needed because the break in the innermost loop must leave the outer while,
        // not just the child loop.
        parentLoop: while (parent != null && parent.mdfIsOutOfScopeNavigable())
        {
            for (Iterator<MDFReference> it = parent.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN)); it.hasNext();)
            {
                MDFReference ref = it.next();
                for (MDFObject o : ref)
                {
                    // if the parent has any children left below itself that are in scope or out of scope navigable it needs to stay out of scope navigable
                    if (o.mdfIsInScope() || o.mdfIsOutOfScopeNavigable())
                    {
                        // Once one ancestor must stay navigable, every ancestor above it also
                        // stays navigable, so the whole walk ends here.
                        break parentLoop;
                    }
                }
            }
            // make parent not out of scope navigable, as it has no children that are in scope / out of scope navigable anymore
            ((CheckedOutInDatabaseState) parent).setOutOfScopeNavigable(false);
            parent = parent.refImmediateComposite();
        }
    }

    @Override
    public void setLastActiveScopeXMIIDs(Set<String> xmiids)
    {
        // Null is stored as an empty set, so later checks see a non-null value and
        // isUnloadRequired no longer takes its "no previous scope at all" path.
        if (xmiids == null)
        {
            xmiids = Collections.<String> emptySet();
        }
        this.lastActiveScopeXmiIds = new HashSet<String>(xmiids);
    }

    /**
     * A null UUID deactivates the current scope and returns OK. Otherwise the steps run in order:
     * optionally unload, clear flags, switch activeScope, load the roots, mark flags, fire events,
     * remember the roots.
     */
    @Override
    public IStatus activateScope(String scopeUUID, IProgressMonitor progressMonitor)
    {

        if (scopeUUID == null)
        {
            deactivateScope(progressMonitor);
        }
        else
        {
            progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.activateScope"), 10);
            long start = System.currentTimeMillis();

            // An unknown UUID throws before any state has changed.
            MDFScope newScope = getScopes().get(scopeUUID);
            if (newScope == null)
            {
                throw new MDFRuntimeException(MessageFormat.format("There is no scope with UUID {0} defined", scopeUUID));
            }

            boolean objectsUnloaded = false;
            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

            // When the already loaded objects cannot be reused, everything is unloaded and
            // objectsUnloaded switches the later load to the full-scope path.
            if (isUnloadRequired(newScope, activeScope, lastActiveScopeXmiIds))
            {
                // unload the objects loaded for the old scope
                progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.unloadObjects"));
                unloadDynamicObjects(null);
                objectsUnloaded = true;
                ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
                progressMonitor.worked(1);
            }
            // Cancellation is checked once, after any unloading. The old scope is deactivated
            // because its objects may already have been dropped.
            if (progressMonitor.isCanceled())
            {
                deactivateScope(progressMonitor);
                return new Status(IStatus.CANCEL, "vellavex.mdf", Messages.getString("MDFClientScopeHandler.activateScopeCanceled"));
            }

            // The flags of the old scope are cleared before activeScope changes, so none of them
            // carry over into the new scope.
            deactivateScopeFlagForAllObjects();
            progressMonitor.worked(1);
            activeScope = newScope;

            Set<String> xmiids = getActiveScopeRootXMIIDs();
            Log.printInfoText("Activate scope ''{0}'' with UUID ''{1}'', root elements: {2}", new Object[]
            {
                    activeScope.getName(), activeScope.getScopeUUID(), getActiveScopeRootXMIIDs()
            });
            // deactivate the scope definition mode before loading objects
            deactivateScopeDefinitionMode();

            // Load scope
            progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.loadScope"));
            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
            // After a full unload the roots are loaded through loadScope (permanent); otherwise
            // only roots that are not yet loaded are fetched through loadObjects.
            IStatus loadResult = loadScopeObjects(xmiids, scopeUUID, objectsUnloaded, new SubProgressMonitor(progressMonitor, 6));
            // A failed load leaves no half-active scope behind. A cancel is reported with this
            // handler's own cancel message, and any other error status is returned as it is.
            if (!loadResult.isOK())
            {
                // clear the scope if loading failed
                deactivateScope(progressMonitor);
                if (loadResult.getSeverity() == IStatus.CANCEL)
                {
                    return new Status(IStatus.CANCEL, "vellavex.mdf", Messages.getString("MDFClientScopeHandler.activateScopeCanceled"));
                }
                else
                {
                    return loadResult;
                }
            }
            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
            progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.activateScope"));
            // Flags are set after loading, so newly loaded objects are marked too.
            markScopeInScope(scopeUUID);
            progressMonitor.worked(1);

            fireScopeActivated(scopeUUID);

            // The roots are remembered only after a successful activation; a failed or cancelled
            // activation keeps the previous value.
            setLastActiveScopeXMIIDs(activeScope.getScope());

            long end = System.currentTimeMillis();
            Log.printInfoText("Scope activation needs: {0}ms", new Object[]
            {
                    (end - start)
            });
            progressMonitor.done();
        }
        return Status.OK_STATUS;
    }

    /**
     * Does nothing when no scope is active. Pre-deactivate listeners still see the active scope,
     * flags are cleared after the reference is dropped, and definition mode is re-enabled before
     * the final event. Nothing is unloaded, and lastActiveScopeXmiIds is kept for the next
     * comparison.
     */
    private void deactivateScope(IProgressMonitor progressMonitor)
    {
        if (activeScope != null)
        {
            progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.deactivateScope"), 3);
            String scopeUuid = activeScope.getScopeUUID();
            firePreDeactivate(scopeUuid);

            Log.printInfoText("Deactivate scope ''{0}'' with UUID ''{1}''", new Object[]
            {
                    activeScope.getName(), activeScope.getScopeUUID()
            });

            // remove the reference to the active scope
            activeScope = null;
            progressMonitor.worked(1);
            // deactivate the scope flags for all objects
            deactivateScopeFlagForAllObjects();
            activateScopeDefinitionMode();
            progressMonitor.worked(2);
            fireScopeDeactivated(scopeUuid);
            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
            progressMonitor.done();

        }
    }

    /**
     * We have to check if the scope needs to be unloaded.
     * The scope only needs to be unloaded if there are objects loaded, that are not part of the next scope or that are no parents of an object of the next scope.
     */
    private boolean isUnloadRequired(MDFScope newScope, MDFScope oldScope, Collection<String> lastActiveScopeXmiIds)
    {
        /**
         * During the check we need to check all objects from the next scope anyway, so we can collect the objects
         * that are missing in the current scope to perform the ancestor check for all of those objects at once
         */
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) getOutermostPackage();
        // Without dynamic load nothing is loaded per scope, so there is never anything to unload.
        if (!outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
        {
            // no objects are loaded, no need to unload
            return false;
        }

        // With a current scope, each new root that is not loaded and in scope has its path to the
        // root looked up. An unload is needed if any path contains no loaded in-scope object.
        // Example: missing root X with path [X, P, D], where P is in scope, needs no unload.
        if (oldScope != null)
        {
            // there is a current scope
            Collection<String> missingObjs = new ArrayList<String>();
            for (String xmiid : newScope.getScope())
            {
                if (!isLoadedObjectInScope(outermostPackage, xmiid))
                {
                    // this object is missing
                    missingObjs.add(xmiid);
                }
            }
            if (missingObjs.size() > 0)
            {
                // check that for each missing object the path to the root of one document is part of the current scope. if not, the objects have to be unloaded
                IDynamicLoadService dls = outermostPackage.getDB().getDynamicLoadService();
                if (dls != null)
                {
                    // The result maps each requested ID to the IDs on its path to the root. If the
                    // lookup fails, the paths cannot be checked, so an unload is assumed.
                    IResultStatus rs = dls.loadPathToRoot(null, missingObjs);
                    if (!rs.isOK()) // if we have no results, we cannot check the roots
                    {
                        return true;
                    }
                    Map<String, Collection<String>> requestedAddedObjects2PathToRoot = (Map<String, Collection<String>>) rs.getResult();

                    for (Map.Entry<String, Collection<String>> entry : requestedAddedObjects2PathToRoot.entrySet())
                    {
                        /**
                         * Check if at least one object of the path is part of the current scope. If not, the current scope needs to be unloaded.
                         */
                        Collection<String> pathToRoot = entry.getValue();
                        boolean hasInScopeObjectOnPath = false;
                        for (String xmiid : pathToRoot)
                        {
                            if (isLoadedObjectInScope(outermostPackage, xmiid))
                            {
                                hasInScopeObjectOnPath = true;
                                break;
                            }
                        }
                        if (!hasInScopeObjectOnPath)
                        {
                            // we have not all paths to root inside the current scope, so we need to unload the scope
                            return true;
                        }
                    }
                }
            }
        }
        else if (lastActiveScopeXmiIds != null)
        {
            /**
             * without a current scope the XMI IDs of the last active scope are checked.
             */
            Collection<String> missingObjs = new ArrayList<String>();
            // Without a current scope the last remembered roots are used. A new root is fine if it
            // is one of them; a loaded one is also fine if a composite ancestor is one of them; an
            // unloaded one goes to the path check below.
            for (String xmiid : newScope.getScope())
            {
                if (lastActiveScopeXmiIds.contains(xmiid))
                {
                    // this object is part of the last active scope
                    continue;
                }
                MDFObject obj = outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
                if (obj != null)
                {
                    // find a parent which is part of the last active scope, otherwise the scope needs to be unloaded
                    MDFObject parent = obj.refImmediateComposite();
                    while (parent != null)
                    {
                        if (lastActiveScopeXmiIds.contains(parent.getXMIID()))
                        {
                            // this parent is part of the last active scope, so it's all fine
                            break;
                        }
                        parent = parent.refImmediateComposite();
                    }
                    // A null parent means the walk passed the top without meeting a remembered
                    // root.
                    if (parent == null)
                    {
                        // this object is not part of the last active scope, so we have to unload
                        return true;
                    }
                }
                else
                {
                    missingObjs.add(xmiid);
                }
            }
            if (missingObjs.size() > 0)
            {
                // check that for each missing object the path to the root of one document is part of the last active scope. if not, the objects have to be unloaded
                IResultStatus rs = outermostPackage.getDB().getDynamicLoadService().loadPathToRoot(null, missingObjs);
                if (!rs.isOK())
                {
                    // if we have no results, we cannot check the roots
                    return true;
                }
                Map<String, Collection<String>> requestedAddedObjects2PathToRoot = (Map<String, Collection<String>>) rs.getResult();

                for (Map.Entry<String, Collection<String>> entry : requestedAddedObjects2PathToRoot.entrySet())
                {
                    /**
                     * Check if at least one object of the path is part of the last active scope. If not, the current scope needs to be unloaded.
                     */
                    Collection<String> pathToRoot = entry.getValue();
                    boolean hasInScopeObjectOnPath = false;
                    for (String xmiid : pathToRoot)
                    {
                        if (lastActiveScopeXmiIds.contains(xmiid))
                        {
                            hasInScopeObjectOnPath = true;
                            break;
                        }
                    }
                    if (!hasInScopeObjectOnPath)
                    {
                        // we have not all paths to root inside the current scope, so we need to unload the scope
                        return true;
                    }
                }
            }
        }
        // Reached with both branches skipped only on a first activation with nothing remembered,
        // where everything is unloaded.
        if (newScope != null && oldScope == null && lastActiveScopeXmiIds == null)
        {
            // no current scope and no last active scope, we need to unload all
            return true;
        }
        return false;
    }

    /**
     * isInScope returns true whenever no scope is active, so this check is only meaningful while a
     * scope is active, as it is in the branch of isUnloadRequired that calls it.
     */
    private boolean isLoadedObjectInScope(MDFOutermostPackage outermostPackage, String xmiid)
    {
        MDFObject loadedObj = outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
        if (loadedObj == null)
        {
            // not loaded, thus not loaded in scope
            return false;
        }
        return isInScope(loadedObj);
    }

    /**
     * Only this event carries true for the active flag; the deactivation and loaded events pass
     * false.
     */
    private void fireScopeActivated(String scopeUUID)
    {
        MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(scopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_ACTIVATED, null, null, true,
                getOutermostPackage());
        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(scopeChangeEvent);
        }
    }

    private void fireScopeDeactivated(String scopeUuid)
    {
        MDFScopeChangeEvent event = new MDFScopeChangeEvent(scopeUuid, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_DEACTIVATED, null, null, false,
                getOutermostPackage());
        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(event);
        }
    }

    private void firePreDeactivate(String scopeUuid)
    {
        MDFScopeChangeEvent event = new MDFScopeChangeEvent(scopeUuid, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_PRE_DEACTIVATE, null, null, false,
                getOutermostPackage());
        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(event);
        }
    }

    /**
     * Fired only from the permanent path of loadScopeObjects, whenever loadScope returns without
     * throwing, whatever status it gives back.
     */
    private void fireScopeLoaded(String scopeUUID)
    {
        MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(scopeUUID, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_LOADED, null, null, false,
                getOutermostPackage());
        for (IMDFScopeChangeListener listener : new ArrayList<IMDFScopeChangeListener>(getScopeChangeListeners()))
        {
            listener.scopeChanged(scopeChangeEvent);
        }
    }

    /**
     * Returns OK at once without dynamic load. With permanent set, the whole request goes to
     * loadScope; otherwise only IDs that are not yet loaded are passed to loadObjects, and an
     * empty result finishes the monitor and returns OK.
     */
    private IStatus loadScopeObjects(Set<String> requestedAddedObjects, String scopeUUID, boolean permanent, IProgressMonitor progressMonitor)
    {
        if (!getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
        {
            // if no dynamic load is supported, there is nothing to load explicit
            return Status.OK_STATUS;
        }
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) getOutermostPackage();
        if (permanent)
        {
            IStatus status = null;
            try
            {
                status = outermostPackage.getDB().getDynamicLoadService().loadScope(null, requestedAddedObjects, progressMonitor);
            }
            catch (DynamicLoadException e)
            {
                Log.logException("Failed to load scope artifacts", e);
                // The exception's status is returned, and no SCOPE_LOADED event is fired in this
                // case.
                return e.getStatus(); // return error, the scope was not activated
            }
            fireScopeLoaded(scopeUUID);
            return status;
        }
        else
        {
            Collection<String> missingXmiids = new ArrayList<String>();
            // The loaded-object lookup runs with the scope disabled.
            try (MDFOutermostPackageImpl.MDFAutoCloseable mc1 = outermostPackage.getMdfScopeHandler().execWithDisabledScope())
            {
                for (String uuid : requestedAddedObjects)
                {
                    if (outermostPackage.getLoadedXMIID2MDFObject().get(uuid) == null)
                    {
                        missingXmiids.add(uuid);
                    }
                }
            }
            if (missingXmiids.size() == 0)
            {
                // no need to load anything
                progressMonitor.done();
                return Status.OK_STATUS;
            }
            return outermostPackage.getDB().getDynamicLoadService().loadObjects(null, missingXmiids, 1, StrategyHint.LoadObjects, true, progressMonitor);

        }
    }

    /**
     * activateScope passes null, which reaches unloadObjects as a null ID set.
     * removeObjectsFromScope passes the removed objects, which are turned into UUIDs here. For an
     * object that is both a proxy and an MDFObject, the MDFObject UUID wins because it is checked
     * last.
     */
    private void unloadDynamicObjects(Set<Object> requestedUnloadedObjects)
    {
        if (getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
        {
            IDynamicLoadService dds = getOutermostPackage().getDB().getDynamicLoadService();
            Set<String> uuids = null;
            if (requestedUnloadedObjects != null)
            {
                uuids = new HashSet<String>();
                for (Object obj : requestedUnloadedObjects)
                {
                    String uuid = null;
                    if (obj instanceof AbstractMDFObjectProxy)
                    {
                        uuid = ((AbstractMDFObjectProxy) obj).getUuid();

                    }
                    if (obj instanceof MDFObject)
                    {
                        uuid = ((MDFObject) obj).getUUID();
                    }

                    uuids.add(uuid);
                }
            }
            dds.unloadObjects(null, getOutermostPackage(), uuids, null, false);
        }
    }

    /**
     * Checked in this order: the global disable flag, then a per-thread value if one is set, and
     * finally whether any scope is active.
     */
    @Override
    public boolean isScopeActive()
    {
        if (scopeDisabled)
        {
            return false;
        }

        // check if the current thread has disabled the scope ...
        if (_isScopeActiveThreadLocal != null)
        {
            // the flag for the current thread is set
            Boolean val = _isScopeActiveThreadLocal.get();
            // A thread-local value overrides the default: false disables the scope for this
            // thread, and true only counts while a scope is active.
            if (val != null)
            {
                if (activeScope == null || !val)
                {
                    return false;
                }
                return true;
            }
        }

        // ... otherwise it returns the scope flag
        if (activeScope == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean isScopeDefinitionMode()
    {
        // Definition mode needs both load conditions and no scope active as seen from the calling
        // thread.
        return isScopeDefinitionModeWithoutActiveScopeCheck() && (!isScopeActive());
    }

    @Override
    public boolean isScopeDefinitionModeWithoutActiveScopeCheck()
    {
        boolean dynamicLoadActivated = getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated();
        boolean strategyLoadEntireScope = StrategyHint.isForceLoadEntireScope();
        return dynamicLoadActivated && strategyLoadEntireScope;
    }

    /**
     * Disables the scope for all threads until the returned object is closed.
     */
    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads()
    {
        // The previous value is saved so that nested uses unwind correctly. Example: the outer use
        // saves false and sets true, the inner one saves true; closing the inner restores true,
        // and closing the outer restores false.
        return new MDFOutermostPackageImpl.MDFAutoCloseable()
        {
            private Boolean previousScopeDisabled;

            {
                previousScopeDisabled = scopeDisabled;
                scopeDisabled = true;
            }

            @Override
            public void close()
            {
                scopeDisabled = previousScopeDisabled;
            }
        };
    }

    @Override
    public boolean isInScope(MDFObject obj)
    {
        // With no active scope, every object counts as in scope.
        if (isScopeActive())
        {
            return ((CheckedOutInDatabaseState) obj).isInScope();
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean isInScopeBoundary(MDFObject obj)
    {
        // Boundary membership is reported only while a scope is active and boundaries are enabled.
        if (isScopeActive() && isBoundaryEnabled())
        {
            return ((CheckedOutInDatabaseState) obj).isInScopeBoundary();
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy handle)
    {
        // Proxies pass when they are in scope or on the boundary, and they always pass when no
        // scope is active.
        if (isScopeActive())
        {
            return handle.isInScope() || handle.isInScopeBoundary();
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean isOutOfScopeNavigable(MDFObject obj)
    {
        // Navigability is only meaningful while a scope is active; otherwise this answers false.
        if (isScopeActive())
        {
            return ((CheckedOutInDatabaseState) obj).isOutOfScopeNavigable();
        }
        else
        {
            return false;
        }
    }

    @Override
    public Map<String, MDFScope> getScopes()
    {
        // Returns the live map rather than a copy, so changes made through it affect this handler.
        return scopesByUuid;
    }

    @Override
    public String getActiveScopeUUID()
    {
        if (activeScope != null)
        {
            return activeScope.getScopeUUID();
        }
        return null;
    }

    @Override
    public String getActiveScopeName()
    {
        if (activeScope != null)
        {
            return activeScope.getName();
        }
        return null;
    }

    /**
     * Follows rename chains to their end. Example: with A→B and B→C, A is replaced by B and then
     * by C. Each set is walked over a copy, so it can be changed while it is being iterated.
     */
    @Override
    public void updateChangedXMIIDs(Map<String, String> oldXmiId2newXmiId)
    {
        for (MDFScope scope : scopesByUuid.values())
        {
            for (String oldId : new ArrayList<String>(scope.getScope()))
            {
                // check if the old id in the scope has to be replaced
                String oldIdInScope = oldId;
                String newId = null;
                while ((newId = oldXmiId2newXmiId.get(oldIdInScope)) != null)
                {
                    scope.getScope().remove(oldIdInScope);
                    scope.getScope().add(newId);
                    oldIdInScope = newId;
                }
            }
            for (String oldId : new ArrayList<String>(scope.getTemporaryScope()))
            {
                // check if the old id in the scope has to be replaced
                String oldIdInScope = oldId;
                String newId = null;
                while ((newId = oldXmiId2newXmiId.get(oldIdInScope)) != null)
                {
                    scope.getTemporaryScope().remove(oldIdInScope);
                    scope.getTemporaryScope().add(newId);
                    oldIdInScope = newId;
                }
            }
        }
    }

    @Override
    public void setScopeName(String scopeUuid, String name)
    {
        // An unknown UUID is ignored.
        MDFScope scope = scopesByUuid.get(scopeUuid);
        if (scope != null)
        {
            scope.setName(name);
        }
    }

    /**
     * The copy shares the active scope object and gets a shallow HashMap clone, so both handlers
     * see the same MDFScope instances while holding separate maps.
     */
    @Override
    public IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage newOutermost) throws CloneNotSupportedException
    {
        MDFClientScopeHandler newScopeHandler = (MDFClientScopeHandler) super.getScopeHandlerCopyForOtherOutermost(newOutermost);
        newScopeHandler.activeScope = activeScope;
        newScopeHandler.scopesByUuid = (HashMap<String, MDFScope>) scopesByUuid.clone();
        return newScopeHandler;
    }

    @Override
    public String getActiveScopeUuidBeforSwitchToLegacyModel()
    {
        return activeScopeUuidBeforeLegacySwitch;
    }

    @Override
    public void setActiveScopeUuidBeforSwitchToLegacyModel(String activeScopeUuidBeforSwitchToLegacyModel)
    {
        this.activeScopeUuidBeforeLegacySwitch = activeScopeUuidBeforSwitchToLegacyModel;
    }

    @Override
    public IScopeDefinition getScopeDefinition()
    {
        // The service is held only for this lookup; try-with-resources releases it before
        // returning. The context ID comes from this handler's outermost package.
        try (IShortTermedServiceUse<IScopeDefinitionService> scopeDefinitionService = new MandatoryOSGiServiceUse<>(getClass(), IScopeDefinitionService.class);)
        {
            return scopeDefinitionService.getService().getScopeDefinition(MDFContextUtil.getContextID(getOutermostPackage()));
        }
    }

    /**
     * The state machine is built only when the configuration supports definition mode. A later
     * configuration without that support replaces the configuration but leaves any existing
     * machine in place.
     */
    @Override
    public void configure(IMDFScopeConfiguration scopeConfiguration)
    {
        this.scopeConfiguration = scopeConfiguration;

        // build the state machine if the configuration supports the scope definition mode
        if (scopeConfiguration.hasScopeDefinitionModeSupport())
        {
            this.scopeDefinitionModeStateMachine = new MDFScopeDefinitionModeStateMachine(getOutermostPackage());
        }
    }

    @Override
    public boolean activateScopeDefinitionMode()
    {
        // Returns false when no configuration is set or it lacks support, and also when the
        // machine is missing; otherwise it delegates and returns true. The callers in this class
        // ignore the result.
        if (scopeConfiguration != null && scopeConfiguration.hasScopeDefinitionModeSupport())
        {
            if (scopeDefinitionModeStateMachine == null)
            {
                Log.errorMessage("Missing scope definition mode state machine.");
                return false;
            }

            scopeDefinitionModeStateMachine.activateScopeDefinitionMode();
            return true;

        }

        return false;
    }

    @Override
    public boolean deactivateScopeDefinitionMode()
    {
        // Same rules as activation: false without a configuration that has support or without a
        // machine, true after delegating.
        if (scopeConfiguration != null && scopeConfiguration.hasScopeDefinitionModeSupport())
        {
            if (scopeDefinitionModeStateMachine == null)
            {
                Log.errorMessage("Missing scope definition mode state machine.");
                return false;
            }

            scopeDefinitionModeStateMachine.deactivateScopeDefinitionMode();
            return true;
        }

        return false;
    }

    @Override
    public void cleanup()
    {
        // The configuration is cleared only when a machine exists. An exception during dispose is
        // logged silently so that super.cleanup still runs, but in that case the machine field
        // stays set.
        if (scopeDefinitionModeStateMachine != null)
        {
            try
            {
                scopeConfiguration = null;
                scopeDefinitionModeStateMachine.dispose();
                scopeDefinitionModeStateMachine = null;
            }
            catch (Exception e)
            {
                Log.logExceptionSilent("Failed to remove old values on cleanup.", e);
            }
        }

        super.cleanup();
    }

    /**
     * Static package-level access to the private markNotInScope, for code in this package outside
     * this class.
     */
    static void markNotInScope(MDFClientScopeHandler handler, Object obj)
    {
        handler.markNotInScope(obj);
    }
}
