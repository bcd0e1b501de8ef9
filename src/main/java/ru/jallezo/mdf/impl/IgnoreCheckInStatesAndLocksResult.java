/*
 * Collects what a check-in needs: attribute and relation changes, UUID and XMI id renames, reused
 * artefacts, and a per-object set of missing ModifiableStates such as locks and check-outs.
 * Callers fill it through the put and add methods; putMissingArtefactState also spreads locks to
 * reuses and marks children of tree-locked objects, while addMissingState prunes each state set.
 * validateMissingStates then lets an IMissingStateValidator from the OSGi registry drop or replace
 * states. Afterwards the lock and check-out queries read missingArtefactStates to produce XMI ids
 * or objects. Wrappers must be registered by XMI id for the composite-chain tree-lock queries to
 * find their states.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IMissingStateValidator;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Stores the attribute and relation changes and the missing states and locks.
 */
public class IgnoreCheckInStatesAndLocksResult implements IIgnoreCheckInStatesAndLocksResult
{
    /**
     * Changed attributes per object
     */
    Map<MDFObjectWrapper, List<IAttributeValue>> changedAttributes;

    /**
     * Changed relations
     */
    private Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> changedRelations;

    /**
     * Missing states
     */
    private Map<MDFObjectWrapper, EnumSet<ModifiableState>> missingArtefactStates;

    /**
     * Maps old UUID to new UUID; the next map holds the same pairs inverted, and putChangedUUID is
     * the only method that writes either, so the two stay in step.
     */
    private Map<String, String> changedUUIDs;
    private Map<String, String> changedUUIDsNewToOld;
    private Map<String, String> changedXMIIDs;
    private Set<MDFObjectWrapper> reusedArtefacts;
    /**
     * Filled only by registerMDFObjectWrapper; hasStateInCompositeChain finds states through this
     * map, so an object whose wrapper was never registered looks stateless there.
     */
    private Map<String, MDFObjectWrapper> wrappersByXmiId;
    /**
     * XMI ids of all descendants of objects that received a TREE_LOCKED request; later LOCKED or
     * SHARED_LOCKED requests for these ids are ignored, and nothing ever removes an id.
     */
    private Collection<String> implicitlyLockedXmiIds;
    /**
     * Only returned by getOutermostPackage; the tree-lock expansion methods use the package passed
     * to them instead.
     */
    private final MDFOutermostPackage _outermostPackage;

    /**
     * @param mdfop top level package of the repository
     */
    public IgnoreCheckInStatesAndLocksResult(MDFOutermostPackage mdfop)
    {
        changedAttributes = new HashMap<MDFObjectWrapper, List<IAttributeValue>>();
        changedRelations = new HashMap<MDFObjectWrapper, Map<String, List<IRelationChange>>>();
        missingArtefactStates = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>();
        changedUUIDs = new HashMap<String, String>();
        changedUUIDsNewToOld = new HashMap<String, String>();
        changedXMIIDs = new HashMap<String, String>();
        reusedArtefacts = new HashSet<MDFObjectWrapper>();
        wrappersByXmiId = new HashMap<String, MDFObjectWrapper>();
        implicitlyLockedXmiIds = new HashSet<String>();
        _outermostPackage = mdfop;
    }

    @Override
    public String toString()
    {
        String newLine = System.getProperty("line.separator");

        // Sections come out in a fixed order, but entries within each section follow HashMap
        // iteration order, so two dumps of equal content can differ in line order.
        StringBuilder resultBuffer = new StringBuilder(65536);

        // Changed Attributes
        resultBuffer.append("Changed Attributes");
        resultBuffer.append(newLine);
        resultBuffer.append("==================");
        resultBuffer.append(newLine);

        for (Map.Entry<MDFObjectWrapper, List<IAttributeValue>> entry : changedAttributes.entrySet())
        {
            resultBuffer.append(entry.getKey());
            resultBuffer.append(newLine);

            for (IAttributeValue av : entry.getValue())
            {
                resultBuffer.append("\t\\-");
                resultBuffer.append(av.getAttributeName());
                resultBuffer.append(": ");
                resultBuffer.append(av.getAttributeOldValue());
                resultBuffer.append(" --> ");
                resultBuffer.append(av.getAttributeNewValue());
                resultBuffer.append(newLine);
            }
        }

        // Changed Relations
        resultBuffer.append(newLine);
        resultBuffer.append("Changed Relations");
        resultBuffer.append(newLine);
        resultBuffer.append("=================");
        resultBuffer.append(newLine);

        // Each parent is printed followed by '#', and the first relation name follows on that same
        // line; each change is an indented "at <index> added=/removed=" line, with ILLEGAL for any
        // other IRelationChange type.
        for (Map.Entry<MDFObjectWrapper, Map<String, List<IRelationChange>>> entry : changedRelations.entrySet())
        {
            resultBuffer.append(entry.getKey());
            resultBuffer.append("#");

            // iterates over Map<String, List<IRelationChange>>
            for (Map.Entry<String, List<IRelationChange>> subEntry : entry.getValue().entrySet())
            {
                resultBuffer.append("  ");
                resultBuffer.append(subEntry.getKey());
                resultBuffer.append(newLine);

                for (IRelationChange rc : subEntry.getValue())
                {
                    resultBuffer.append("    at ");
                    resultBuffer.append(rc.getIndex());

                    if (rc instanceof IAddedRelation)
                    {
                        resultBuffer.append(" added=");
                    }
                    else if (rc instanceof IRemovedRelation)
                    {
                        resultBuffer.append(" removed=");
                    }
                    else
                    {
                        resultBuffer.append(" ILLEGAL=");
                    }

                    resultBuffer.append(rc.getTarget());
                    resultBuffer.append(newLine);
                }
            }
        }

        // Missing States
        resultBuffer.append(newLine);
        resultBuffer.append("Missing States");
        resultBuffer.append(newLine);
        resultBuffer.append("==============");
        resultBuffer.append(newLine);

        // An entry whose states were all removed still appears here, printed as an empty set.
        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missingArtefactStates.entrySet())
        {
            resultBuffer.append(entry.getKey());
            resultBuffer.append(": ");
            resultBuffer.append(entry.getValue());
            resultBuffer.append(newLine);
        }

        resultBuffer.append(newLine);
        resultBuffer.append("Reused Artifacts");
        resultBuffer.append(newLine);
        resultBuffer.append("================");
        resultBuffer.append(newLine);

        for (MDFObjectWrapper object : reusedArtefacts)
        {
            resultBuffer.append(object);
            resultBuffer.append(newLine);
        }

        resultBuffer.append(newLine);
        resultBuffer.append("Changed UUIDs");
        resultBuffer.append(newLine);
        resultBuffer.append("=============");
        resultBuffer.append(newLine);

        // Changed UUIDs
        for (Map.Entry<String, String> entry : changedUUIDs.entrySet())
        {
            resultBuffer.append("OLD UUID: ");
            resultBuffer.append(entry.getKey());
            resultBuffer.append(" -> NEW UUID: ");
            resultBuffer.append(entry.getValue());
            resultBuffer.append(newLine);
        }

        resultBuffer.append(newLine);
        resultBuffer.append("Changed XMIIDs");
        resultBuffer.append(newLine);
        resultBuffer.append("==============");
        resultBuffer.append(newLine);

        // Changed XMIIDs
        for (Map.Entry<String, String> entry : changedXMIIDs.entrySet())
        {
            resultBuffer.append("OLD XMIID: ");
            resultBuffer.append(entry.getKey());
            resultBuffer.append(" -> NEW XMIID: ");
            resultBuffer.append(entry.getValue());
            resultBuffer.append(newLine);
        }
        return resultBuffer.toString();
    }

    @Override
    public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes()
    {
        // These getters return read-only views, not copies: later puts show through them, and the
        // lists, maps and sets held as values can still be changed through them.
        return Collections.unmodifiableMap(changedAttributes);
    }

    @Override
    public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations()
    {
        return Collections.unmodifiableMap(changedRelations);
    }

    @Override
    public MissingArtifactsStates getMissingArtefactsStates()
    {
        // The view is wrapped in MissingArtifactsStates; getXmiIdsWithState and
        // getMissingCheckoutElements iterate it as a map from wrapper to state set.
        return new MissingArtifactsStates(Collections.unmodifiableMap(missingArtefactStates));
    }

    @Override
    public Set<MDFObjectWrapper> getReusedArtefactSet()
    {
        return Collections.unmodifiableSet(reusedArtefacts);
    }

    @Override
    public Map<String, String> getChangedUUIDMap()
    {
        return Collections.unmodifiableMap(changedUUIDs);
    }

    public Map<String, String> getChangedUUIDMapNewToOld()
    {
        return Collections.unmodifiableMap(changedUUIDsNewToOld);
    }

    @Override
    public Map<String, String> getChangedXMIIDMap()
    {
        return Collections.unmodifiableMap(changedXMIIDs);
    }

    @Override
    public void putMissingArtefactState(MDFObjectWrapper mdfObjectWrapper, ModifiableState modifiableState)
    {
        // Implicit locks suppress only plain and shared single locks; any other state for an
        // implicitly locked id is still recorded. Because the id set is filled further down, a
        // child's LOCKED request is kept if it comes before its parent's TREE_LOCKED and dropped
        // if it comes after.
        if (modifiableState == ModifiableState.LOCKED || modifiableState == ModifiableState.SHARED_LOCKED)
        {
            if (implicitlyLockedXmiIds.contains(mdfObjectWrapper.getXmiid()))
            {
                return; // already implicitly locked:
                // this means we already registered all missing locks for that proxy,
                // therefore, don't add additional lock requirements for that proxy
            }
        }

        addMissingState(mdfObjectWrapper, modifiableState);

        MDFObject mo = mdfObjectWrapper.getArtifact();
        // A removed object still gets its TREE_LOCKED entry, but no children are marked. Marking
        // only blocks future requests; states already stored for the children stay.
        if (modifiableState == ModifiableState.TREE_LOCKED && !mo.refIsRemoved())
        {
            // mark all children as implicitly locked
            Collection<MDFObject> children = new HashSet<MDFObject>();
            MDFObjectUtil.getAllChildrenRecursive(mo, children);
            for (MDFObject child : children)
            {
                MDFObjectWrapper.wrap(child);
                implicitlyLockedXmiIds.add(child.getXMIID());
            }
        }

        // Reuses are added through addMissingState directly, so they bypass the implicit-lock
        // check above and their own reuses are not followed.
        if (modifiableState == ModifiableState.LOCKED)
        {

            // lock all reuses as well
            Collection<?> sameLockableAlters = MDFObjectUtil.getReUsesOfObject(mo, false, false, false, MDFObject.class);
            for (Object o : sameLockableAlters)
            {
                MDFObject successor = (MDFObject) o;

                MDFObjectWrapper succWrapp = MDFObjectWrapper.wrap(successor);

                addMissingState(succWrapp, ModifiableState.LOCKED);
            }
        }
        else if (modifiableState == ModifiableState.SHARED_LOCKED)
        {

            // shared-lock all reuses as well
            Collection<?> sameLockableAlters = MDFObjectUtil.getReUsesOfObject(mo, false);
            // Same as the LOCKED branch, but with the two-argument reuse lookup and SHARED_LOCKED
            // as the propagated state.
            for (Object o : sameLockableAlters)
            {
                MDFObject successor = (MDFObject) o;

                MDFObjectWrapper succWrapp = MDFObjectWrapper.wrap(successor);

                addMissingState(succWrapp, ModifiableState.SHARED_LOCKED);
            }
        }
    }

    /**
     * Adds a missing state to the artefact and drops states made redundant by stronger ones.
     *
     * @param artefact
     * @param modifiableState
     */
    void addMissingState(MDFObjectWrapper artefact, ModifiableState modifiableState)
    {
        // A new entry is a one-element set and needs no pruning; otherwise the rules below each
        // drop the weaker state of one pair, in this order: LOCKED over SHARED_LOCKED,
        // SHARED_TREE_LOCKED over SHARED_LOCKED, TREE_LOCKED over SHARED_TREE_LOCKED, TREE_LOCKED
        // over LOCKED.
        EnumSet<ModifiableState> modStates = missingArtefactStates.get(artefact);
        if (modStates == null)
        {
            modStates = EnumSet.of(modifiableState);
            missingArtefactStates.put(artefact, modStates);
        }
        else
        {
            modStates.add(modifiableState);

            // remove weaker states already covered by stronger ones
            {
                // Example: {SHARED_LOCKED, SHARED_TREE_LOCKED} plus TREE_LOCKED loses
                // SHARED_LOCKED in the second rule and SHARED_TREE_LOCKED in the third, leaving
                // {TREE_LOCKED}. Only the listed pairs are pruned, so {SHARED_LOCKED} plus
                // TREE_LOCKED keeps both states, and CHECKED_OUT is never touched.
                if (modStates.contains(ModifiableState.LOCKED) && modStates.contains(ModifiableState.SHARED_LOCKED))
                {
                    modStates.remove(ModifiableState.SHARED_LOCKED);
                }
                if (modStates.contains(ModifiableState.SHARED_LOCKED) && modStates
                    .contains(ModifiableState.SHARED_TREE_LOCKED))
                {
                    modStates.remove(ModifiableState.SHARED_LOCKED);
                }
                if (modStates.contains(ModifiableState.TREE_LOCKED) && modStates
                    .contains(ModifiableState.SHARED_TREE_LOCKED))
                {
                    modStates.remove(ModifiableState.SHARED_TREE_LOCKED);
                }
                if (modStates.contains(ModifiableState.TREE_LOCKED) && modStates.contains(ModifiableState.LOCKED))
                {
                    modStates.remove(ModifiableState.LOCKED);
                }
            }
        }
    }

    /**
     * Removes one state but keeps the entry even when its set becomes empty; a wrapper with no
     * entry is ignored. Empty entries still print in toString but contribute no XMI ids to the
     * lock queries.
     */
    public void removeMissingArtifactState(MDFObjectWrapper missingStateArtefactWrapper, ModifiableState s)
    {
        EnumSet<ModifiableState> missingStates = missingArtefactStates.get(missingStateArtefactWrapper);
        if (missingStates != null)
        {
            missingStates.remove(s);
        }
    }

    /**
     * Adds an added relation change
     *
     * @param parent
     * @param relationName
     * @param index
     * @param child
     */
    public void putAddedRelation(MDFObjectWrapper parent, String relationName, int index, MDFObjectWrapper child)
    {
        // Changes are appended in call order per parent and relation; repeated or opposite changes
        // at the same index are not merged.
        getRelationChanges(parent, relationName).add(new AddedRelation(index, child));
    }

    void putRemovedRelation(MDFObjectWrapper parent, String relationName, int index, MDFObjectWrapper child)
    {
        getRelationChanges(parent, relationName).add(new RemovedRelation(index, child));
    }

    /**
     * Creates the per-parent map and the per-relation list on first use, so the returned list is
     * never null and is the stored one that callers append to.
     */
    private List<IRelationChange> getRelationChanges(MDFObjectWrapper parent, String relationName)
    {
        Map<String, List<IRelationChange>> mapRelationItem = changedRelations.get(parent);

        if (mapRelationItem == null)
        {
            mapRelationItem = new HashMap<String, List<IRelationChange>>();
            changedRelations.put(parent, mapRelationItem);
        }

        List<IRelationChange> relationItem = mapRelationItem.get(relationName);

        if (relationItem == null)
        {
            relationItem = new ArrayList<IRelationChange>();
            mapRelationItem.put(relationName, relationItem);
        }
        return relationItem;
    }

    /**
     * Adds a reusedArtefact
     *
     * @param mo reused object
     */
    public void addReusedArtefact(MDFObject mo)
    {
        reusedArtefacts.add(MDFObjectWrapper.wrap(mo));
    }

    /**
     * Adds an Entry to the internal changedUUIDs-Dictionary
     *
     * @param oldUUID
     * @param newUUID
     */
    void putChangedUUID(String oldUUID, String newUUID)
    {
        // If two old UUIDs map to the same new one, the forward map keeps both pairs but the
        // inverse map keeps only the later old UUID.
        changedUUIDs.put(oldUUID, newUUID);
        changedUUIDsNewToOld.put(newUUID, oldUUID);
    }

    /**
     * Adds an Entry to the internal changedXMIIDs-Dictionary
     *
     * @param oldXMIID
     * @param newXMIID
     */
    void putChangedXMIID(String oldXMIID, String newXMIID)
    {
        changedXMIIDs.put(oldXMIID, newXMIID);
    }

    public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper)
    {
        // A wrapper registered under an XMI id that is already present replaces the earlier one.
        wrappersByXmiId.put(mdfObjectWrapper.getXmiid(), mdfObjectWrapper);
    }

    @Override
    public MDFObjectWrapper getMDFObjectWrapper(String xmiId)
    {
        return wrappersByXmiId.get(xmiId);
    }

    @Override
    public boolean isNestedExecution()
    {
        return false;
    }

    @Override
    public void validateMissingStates()
    {
        IMissingStateValidator sv = getMissingStateValidator();

        // Runs even when no validator is found; in that case this pruning is the only change
        // validateMissingStates makes.
        normalizeTreeLocks();

        if (sv != null)
        {

            // fast forward to the top level when dealing with new objects:
            Set<Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> missing = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>(
                missingArtefactStates).entrySet();

            // Iterates a copy because propagateRequiredStates removes entries from
            // missingArtefactStates and adds new ones; iterating the live map would throw
            // ConcurrentModificationException. Entries added during this pass are not propagated
            // themselves, and the copied map still shares its EnumSet values with the live one.
            for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missing)
            {
                MDFObjectWrapper requiredState = entry.getKey();
                MDFObject artifact = requiredState.getArtifact();
                // Removed artifacts are skipped in both passes, but their entries stay in the map.
                if (!artifact.refIsRemoved())
                {
                    propagateRequiredStates(entry.getKey());
                }
            }

            // iterate the stuff in 'missingArtefactStates' and call the 'validate'-methods
            missing = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>(missingArtefactStates).entrySet();
            // Remembers alternatives already requested across the whole second pass, so an
            // alternative returned for several states is put only once.
            Set<Pair<MDFObject, ModifiableState>> alreadyHandledPairs = new HashSet<Pair<MDFObject, ModifiableState>>();
            // Uses a fresh copy taken after propagation; entries that alternatives create later in
            // this loop are not validated in this call.
            for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missing)
            {
                MDFObjectWrapper requiredState = entry.getKey();
                MDFObject artifact = requiredState.getArtifact();
                if (!artifact.refIsRemoved())
                {
                    // This loop walks the live EnumSet that removeMissingArtifactState and
                    // putMissingArtefactState may change; EnumSet iterators are weakly consistent,
                    // so such changes do not throw ConcurrentModificationException.
                    for (ModifiableState requiredModifiableState : entry.getValue())
                    {
                        Collection<Pair<MDFObject, ModifiableState>> genericAlternatives =
                            sv.validate(requiredState, requiredModifiableState);
                        if (genericAlternatives == null)
                        {
                            // if there are no alternatives specified and
                            // the current state is definitively not necessary:
                            removeMissingArtifactState(requiredState, requiredModifiableState);
                        }
                        else
                        {
                            // A non-null result keeps the required state, and an empty one adds
                            // nothing. Each alternative goes through putMissingArtefactState, so
                            // it also gets the implicit-lock check and reuse propagation.
                            for (Pair<MDFObject, ModifiableState> tupleColl : genericAlternatives)
                            {
                                boolean _doWeHaveToDoThatAgain = alreadyHandledPairs.contains(tupleColl);
                                if (!_doWeHaveToDoThatAgain)
                                {
                                    MDFObjectWrapper alem = MDFObjectWrapper.wrap(tupleColl.getValue1());
                                    putMissingArtefactState(alem, tupleColl.getValue2());
                                    alreadyHandledPairs.add(tupleColl);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void propagateRequiredStates(MDFObjectWrapper requiredState)
    {
        MDFObject modified = requiredState.getArtifact();

        // Only entries whose artifact is new and whose isIllegalModelChanges returns true are
        // handled; every other entry is left unchanged.
        if (!modified.refIsNewObject())
        {
            return;
        }

        if (!modified.isIllegalModelChanges())
        {
            return;
        }

        // we now know that 'modified' is new and depended of states of N ancestors (N>= 1):
        // this means, 'modified' shouldn't need any locks!
        missingArtefactStates.remove(requiredState);

        // fast-forward to the top-level composite:
        MDFObject child = modified;
        // Example: new A in new B in existing C. The loop moves child to B and parent to C, so
        // states are requested for C's relation that holds B. If a removed composite is met on the
        // way, the method returns with A's entry already removed and nothing added.
        MDFObject parent = modified.refImmediateComposite();
        if (parent.refIsRemoved())
        {
            return;
        }
        while (parent.refIsNewObject())
        {
            if (parent.refIsRemoved())
            {
                return;
            }
            child = parent;
            parent = parent.refImmediateComposite();
        }

        // during the loop above, we moved up with the 'child's; this is why we may access its attribute:
        Map<ModifiableObjectWrapper, Set<vellavex.mdf.modification.ModifiableState>> stateAlternatives =
            ModifiableUtils.getRequiredModifiableStatesForRelations(parent, child.mdfGetImmediateCompositeAttribute(), child);

        // Each suggested object's states are cut down to those getMissingModifiableStates still
        // reports as missing, then recorded through putMissingArtefactState, which may also add
        // reuse locks.
        for (Map.Entry<ModifiableObjectWrapper, Set<vellavex.mdf.modification.ModifiableState>> entry : stateAlternatives
            .entrySet())
        {

            ModifiableObjectWrapper compo = entry.getKey();

            EnumSet<ModifiableState> checkedStates = ModifiableState.getAsEnumSet(entry.getValue());

            MDFFeatured fromModiWrapper = compo.getMdfFeatured();
            // Suggestions that are not MDFObjects are logged and skipped; removed ones are skipped
            // without a log entry.
            if (!(fromModiWrapper instanceof MDFObject))
            {
                Log.warning("artifact to check is no mdfObject: " + fromModiWrapper.getClass());
                continue;
            }

            MDFObject completedParent = (MDFObject) fromModiWrapper;
            if (completedParent.refIsRemoved())
            {
                continue;
            }
            MDFObjectWrapper wr = MDFObjectWrapper.wrap(completedParent);

            Set<ModifiableState> reallyMissingStates =
                ModifiableUtils.getMissingModifiableStates(new ModifiableObjectWrapper(wr.getArtifact()), checkedStates);

            putMissingArtefactStates(wr, reallyMissingStates);
        }
    }

    private void putMissingArtefactStates(MDFObjectWrapper wr, Set<ModifiableState> set)
    {
        // An empty set records nothing; each state otherwise gets the full putMissingArtefactState
        // treatment, including reuse propagation.
        for (ModifiableState modifiableState : set)
        {
            putMissingArtefactState(wr, modifiableState);
        }
    }

    // if any TREE_LOCKs exist, remove LOCKED from entries that are also TREE_LOCKED
    private void normalizeTreeLocks()
    {
        Set<MDFObject> treeLocked = new HashSet<MDFObject>();
        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missingArtefactStates.entrySet())
        {
            EnumSet<ModifiableState> ms = entry.getValue();
            if (ms.contains(ModifiableState.TREE_LOCKED))
            {
                treeLocked.add(entry.getKey().getArtifact());
            }
        }
        if (treeLocked.isEmpty())
        {
            return;
        }

        // Returns early when no entry holds TREE_LOCKED. The pruning is per entry, so a LOCKED
        // state stored for a descendant of a tree-locked object is kept.
        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missingArtefactStates.entrySet())
        {
            EnumSet<ModifiableState> ms = entry.getValue();
            if (ms.contains(ModifiableState.TREE_LOCKED) && ms.contains(ModifiableState.LOCKED))
            {
                ms.remove(ModifiableState.LOCKED);
            }
        }
    }

    private IMissingStateValidator getMissingStateValidator()
    {
        // Looks the validator up in the OSGi service registry by interface name on every call; it
        // yields null when the bundle has no context, when no service is registered, or when the
        // service has another type.
        final BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
        if (null != context)
        {
            final ServiceReference ref = context.getServiceReference(IMissingStateValidator.class.getName());
            if (null != ref)
            {
                Object service = context.getService(ref);
                if (service instanceof IMissingStateValidator)
                {
                    return (IMissingStateValidator) service;
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasRequiredLocks()
    {
        // Builds the full LockCollection just to test it, which costs four scans of the
        // missing-state map.
        return !getLockCollection().isEmpty();
    }

    @Override
    public LockCollection getLockCollection()
    {
        final Collection<String> locks = getLocks();
        final Collection<String> sharedLocks = getSharedLocks();
        final Collection<String> treeLocks = getTreeLocks();
        final Collection<String> sharedTreeLocks = getSharedTreeLocks();

        final LockCollection lockCollection = new LockCollection();

        // Full and shared single locks and full and shared tree locks go into separate buckets; an
        // object holding several states appears in each matching bucket.
        lockCollection.addSingleLockFull(locks);
        lockCollection.addSingleLockShared(sharedLocks);
        lockCollection.addTreeLockFull(treeLocks);
        lockCollection.addTreeLockShared(sharedTreeLocks);

        return lockCollection;
    }

    @Override
    public Collection<String> getLocks()
    {
        return getXmiIdsWithState(ModifiableState.LOCKED);
    }

    @Override
    public Collection<String> getSharedLocks()
    {
        return getXmiIdsWithState(ModifiableState.SHARED_LOCKED);
    }

    @Override
    public Collection<String> getTreeLocks()
    {
        return getXmiIdsWithState(ModifiableState.TREE_LOCKED);
    }

    @Override
    public Collection<String> getSharedTreeLocks()
    {
        return getXmiIdsWithState(ModifiableState.SHARED_TREE_LOCKED);
    }

    @Override
    public Collection<String> getTreeLocksAsLocks(MDFOutermostPackage mdfop)
    {
        // Expands with the package given here rather than the one stored in the constructor.
        return expandWithChildren(mdfop, getXmiIdsWithState(ModifiableState.TREE_LOCKED));
    }

    @Override
    public Collection<String> getSharedTreeLocksAsLocks(MDFOutermostPackage mdfop)
    {
        return expandWithChildren(mdfop, getXmiIdsWithState(ModifiableState.SHARED_TREE_LOCKED));
    }

    private static Collection<String> expandWithChildren(MDFOutermostPackage mdfop, Collection<String> xmiIds)
    {
        // Every given id is kept even when the package cannot find it or the element is removed;
        // only found, live objects add their descendants. Example: ids {P, Q}, where P has
        // children c1 and c2 and Q is unknown, give {P, c1, c2, Q}.
        Collection<String> toSet = new HashSet<String>();
        for (String xmiId : xmiIds)
        {
            toSet.add(xmiId);
            MDFObject mdfObject = mdfop.getElementByXmiId(xmiId);
            if (null != mdfObject && !mdfObject.refIsRemoved())
            {
                Collection<MDFObject> children = new HashSet<MDFObject>();
                MDFObjectUtil.getAllChildrenRecursive(mdfObject, children);
                for (RefObject ro : children)
                {
                    toSet.add(ro.getXMIID());
                }
            }
        }

        return toSet;
    }

    private Collection<String> getXmiIdsWithState(ModifiableState state)
    {
        Set<String> result = new HashSet<String>();
        // Unlike getMissingCheckoutElements, this does not filter out removed artifacts. Results
        // are XMI ids in a HashSet, so two wrappers with the same id yield one entry.
        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : getMissingArtefactsStates().entrySet())
        {
            MDFObjectWrapper wrapper = entry.getKey();
            EnumSet<ModifiableState> modStates = entry.getValue();
            if (modStates.contains(state))
            {
                result.add(wrapper.getXmiid());
            }

        }
        return result;

    }

    @Override
    public MDFOutermostPackage getOutermostPackage()
    {
        return _outermostPackage;
    }

    // any lock based on the wrapper or any composite (always only the composite chain, no other children of the parents) 
    @Override
    public boolean isAboutToBeSharedTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl)
    {
        return hasStateInCompositeChain(mdfObjectImpl, ModifiableState.SHARED_TREE_LOCKED);
    }

    @Override
    public boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl)
    {
        return hasStateInCompositeChain(mdfObjectImpl, ModifiableState.TREE_LOCKED);
    }

    private boolean hasStateInCompositeChain(MDFObjectImpl mdfObjectImpl, ModifiableState state)
    {
        MDFObject currentMo = mdfObjectImpl;
        while (null != currentMo)
        {
            // States are found through the registered wrapper for the XMI id; an unregistered
            // object gives a null wrapper and therefore no set, so it counts as stateless. The
            // walk ends when refImmediateComposite returns null.
            MDFObjectWrapper wrap = getWrapperOf(currentMo);
            EnumSet<ModifiableState> set = missingArtefactStates.get(wrap);
            if (null != set)
            {
                if (set.contains(state))
                {
                    return true;
                }
            }
            currentMo = currentMo.refImmediateComposite();
        }

        return false;
    }

    private MDFObjectWrapper getWrapperOf(MDFObject mobj)
    {
        String xmiId = mobj.getXMIID();
        return getMDFObjectWrapper(xmiId);
    }

    @Override
    public boolean isEmpty()
    {
        // Only lock and CHECKED_OUT requirements count here; attribute and relation changes,
        // reused artefacts and id changes never make the result non-empty.
        if (!hasRequiredLocks() && !hasRequiredCheckoutElements())
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasRequiredCheckoutElements()
    {
        return !getMissingCheckoutElements().isEmpty();
    }

    @Override
    public Set<MDFObject> getMissingCheckoutElements()
    {
        Map<MDFObjectWrapper, EnumSet<ModifiableState>> missing = getMissingArtefactsStates();
        Set<MDFObject> result = new HashSet<MDFObject>();
        for (Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : missing.entrySet())
        {
            MDFObjectWrapper wra = entry.getKey();
            EnumSet<ModifiableState> states = entry.getValue();

            RefObject masked = wra.getArtifact();
            // Removed objects are left out here, unlike in the lock queries.
            if (states.contains(ModifiableState.CHECKED_OUT) && !masked.refIsRemoved())
            {
                result.add((MDFObject) masked);
            }
        }

        return result;
    }

    @Override
    public boolean isImplicitlyLocked(String xmiId)
    {
        // Ids stay in this set for the object's lifetime, even after validation removes the tree
        // lock that marked them.
        return implicitlyLockedXmiIds.contains(xmiId);
    }
}
