package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.event.RefuseReason;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements
        Cloneable, IAdaptable, IShadowableObject, MDFObject {

    /**
     * Reports in case a object {@code o} has been modified even though it isn't
     * checked out.
     * <p>
     * Depending on the repositories settings, the server might not throw an
     * exception, but log a missing artifact checkout.
     * 
     * @param o
     *            the object which should have been checked out, but hasn't
     * @throws GIllegalOppositeObjectAccessException
     *             if an illegal change has happened and the error must be
     *             reported to the clients.
     */
    protected void mdfReportMissingCheckOut(MDFObject o) {
        // When the repository tolerates check-in states, the missing checkout is either ignored
        // entirely or recorded in the result store, depending on the storage flag; only the strict
        // setting throws.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            // ignore this particular illegal change case, if the repository was
            // configured to ignore checkin-states
            if (!repository
                    .isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                repository._ignoreCheckInStatedAndLocksResult
                        .putMissingArtefactState(MDFObjectWrapper.wrap(o),
                                ModifiableState.CHECKED_OUT);
            }
        } else {
            throw new GIllegalOppositeObjectAccessException(
                    "Object is not checked-out.", o);
        }
    }

    /**
     * Returns the nearest common (direct) parent of {@code o1} and {@code o2}.
     * 
     * @param o1
     * @param o2
     * @return the nearest common parent of o1 and o2, or {@code null}.
     */
    protected static MDFObject mdfFindNearestCommonParent(
            final MDFObject o1, final MDFObject o2) {
        // Collects every ancestor of o1 first, then walks o2's ancestors and returns the first one
        // found in that set, which is the closest shared ancestor from o2's side. Neither o1 nor
        // o2 itself is ever considered, only their composites; objects with no shared ancestor
        // yield null.
        MDFObject nearest = null;
        final Set<MDFObject> hierarchy = new HashSet<MDFObject>();
        MDFObject p1 = o1.refImmediateComposite();
        while (p1 != null) {
            hierarchy.add(p1);
            p1 = p1.refImmediateComposite();
        }
        MDFObject p2 = o2.refImmediateComposite();
        while (p2 != null) {
            if (hierarchy.contains(p2)) {
                nearest = p2;
                break;
            }
            p2 = p2.refImmediateComposite();
        }
        return nearest;
    }

    @Override
    public boolean mdfIsCheckedOut() {
        // Defaults to true, so with access checks disabled every object counts as checked out.
        // Contained objects delegate to their container's root, and a container without a root
        // also stays true.
        boolean checkOutState = true;
        if (repository.isCheckAccess()) {
            if (repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                // ignore state and thus claim it to be checked out
                checkOutState = true;
            } else if (mdfIsMDFContainerRoot()
                    || mdfGetMDFContainer() == null) {
                // check state of the object itself
                checkOutState = isCheckedout();
            } else {
                // check state of owning container
                final MDFObject root = mdfGetMDFContainer().mdfGetRoot();

                if (root != null) {
                    checkOutState = root.mdfIsCheckedOut();
                }
            }
        }
        return checkOutState;
    }

    @Override
    public boolean mdfIsCheckedOutInDB() {
        // Same delegation as mdfIsCheckedOut but queries the database state and does not honour
        // the ignore-check-in setting.
        boolean result = true;
        if (repository.isCheckAccess()) {
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                result = isCheckedoutInDatabase();
            } else {
                // check state of owning container
                final MDFObject root = mdfGetMDFContainer().mdfGetRoot();

                if (root != null) {
                    result = root.mdfIsCheckedOutInDB();
                }
            }
        }
        return result;
    }

    @Deprecated
    protected boolean mdfContextAttributesChangable() {
        boolean result = true;
        if (repository.isCheckAccess()) {
            result = MDFObjectUtil.areContextAttributeChangeable(this, null);
        }
        return result;
    }

    protected boolean mdfContextAttributesChangable(final String attribute) {
        boolean result = true;
        // Refusal is reported to listeners before returning false, so callers only need to abort
        // the change.
        if (repository.isCheckAccess()
                && !MDFObjectUtil.areContextAttributeChangeable(this, attribute)) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionAttributeChange(this, attribute,
                            RefuseReason.NOT_CHECKEDOUT);
            result = false;
        }
        return result;
    }

    @Deprecated
    public boolean mdfIsSyncedArtefact() {
        boolean isArtefact = true;
        return isArtefact;
    }

    @Override
    public boolean mdfIsReadOnlyArtifact() {
        return repository.mdfIsReadOnlyArtifact(this);
    }

    @Override
    public void mdfSetReadOnlyArtifact(boolean isReadOnly) {
        if (isReadOnly) {
            repository.mdfAddToReadOnlyArtifacts(this);
        } else {
            repository.mdfRemoveFromReadOnlyArtifacts(this);
        }
    }

    @Override
    public IStatus mdfCleanContextInformation(final MDFCleanConfiguration conf) {
        // Immutable objects are not cleaned at all; a single status marked IMMUTABLE is returned
        // instead, its severity lowered to INFO when the configuration ignores that failure.
        if (refIsAllowedToChange()) {
            final List<IStatus> infos = new ArrayList<IStatus>();
            MofClass mofClass = (MofClass) refMetaObject();
            if (conf._cleanContextAttributes) {
                mdfCleanContextAttributes(mofClass, infos, conf);
            }
            if (conf._cleanExternalRelations) {
                mdfCleanContextRelations(infos, conf);
            }
            // No collected notes means full success; otherwise notes are wrapped in a MultiStatus
            // whose own code is OK while children carry their severities.
            if (infos.size() == 0) {
                return Status.OK_STATUS;
            }
            return new MultiStatus(
                    "vellavex.mdf",
                    Status.OK,
                    infos.toArray(new IStatus[infos.size()]),
                    Messages.getString("MDFObjectImpl.CleanContextInformation.InformationsOccurred"),
                    null);
        }
        return new ResultStatus(
                getSeverity(conf, MDFCleanFailures.IMMUTABLE),
                "vellavex.mdf",
                MessageFormat
                        .format(Messages
                                .getString("MDFObjectImpl.CleanContextInformation.ObjectImmutable"),
                                this), MDFCleanFailures.IMMUTABLE);
    }

    private void mdfCleanContextRelations(final List<IStatus> infos,
            final MDFCleanConfiguration conf) {
        Collection<Pair> associations = MDFObjectUtil.getAssociationEnds(this);
        Map<String, Pair> roles = new HashMap<String, Pair>();
        for (Pair p : associations) {
            roles.put(((AssociationEnd) p.getValue2()).getName(), p);
        }
        final Map<String, Object> relations = new HashMap<String, Object>();
        mdfGetReferences(relations);
        for (Map.Entry<String, Object> entry : relations.entrySet()) {
            int index = entry.getKey().lastIndexOf('.');
            String role;
            if (index > -1) {
                role = entry.getKey().substring(index + 1);
            } else {
                role = entry.getKey();
            }
            // Assumes every reference name, after stripping any qualifier up to the last dot,
            // matches an association end name collected above; an unmatched role yields null here
            // and the following lookup fails. For example "Pkg.Assoc.owner" becomes "owner".
            final Pair ae = roles.get(role);
            // The first two branches leave composite relations in both directions untouched, so
            // cleaning never detaches an owner or a child; only plain references are candidates
            // for unsetting.
            if (((AssociationEnd) ae.getValue1()).getAggregation() == AggregationKindEnum.COMPOSITE) {
                // don't unset composite relations
            } else if (((AssociationEnd) ae.getValue2()).getAggregation() == AggregationKindEnum.COMPOSITE) {
                // also don't unset relations to child elements.
            } else if (hasTypeOfOrRequiresCheckInTag(((AssociationEnd) ae
                    .getValue2()).getTag())) {
                // if the role is type-of, we're fine with it.
            } else if (!hasWriteAccess(role)) {
                // test for write access
                infos.add(new ResultStatus(
                        getSeverity(conf, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE),
                        "vellavex.mdf",
                        MessageFormat
                                .format(Messages
                                        .getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToRole"),
                                        role, this),
                                MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE));
            } else if (entry.getValue() instanceof MDFObject) {
                // otherwise, the role is a context-sensitive unset the role if
                // the
                // related objects are not re-used.
                MDFObject parent = mdfFindNearestCommonParent(this,
                        (MDFObject) entry.getValue());
                // Single-valued case: the value is cleared only when the common parent is neither
                // reused nor immutable; otherwise a status is recorded and the relation stays. The
                // parent may be null when the objects share no ancestor, and hasReusages and
                // refIsAllowedToChange are then called on it without a guard.
                if (hasReusages(parent)) {
                    infos.add(new ResultStatus(
                            getSeverity(conf, MDFCleanFailures.REUSED_CONTEXT_RELATION),
                            "vellavex.mdf",
                            MessageFormat
                                    .format(Messages
                                            .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), role, this, parent),
                                            MDFCleanFailures.REUSED_CONTEXT_RELATION));
                } else if (!parent.refIsAllowedToChange()) {
                    infos.add(new ResultStatus(
                            getSeverity(conf, MDFCleanFailures.CONTEXT_IMMUTABLE),
                            "vellavex.mdf",
                            MessageFormat
                                    .format(Messages
                                            .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"),
                                            role, this, parent),
                                            MDFCleanFailures.CONTEXT_IMMUTABLE));
                } else {
                    mdfSetValue(role, null);
                }
            } else if (entry.getValue() instanceof Collection) {
                @SuppressWarnings("unchecked")
                Collection<Object> objects = (Collection<Object>) entry
                        .getValue();
                for (Object obj : objects.toArray()) {
                    if (obj instanceof MDFObject) {
                        MDFObject parent = mdfFindNearestCommonParent(this,
                                (MDFObject) obj);
                        // Unlike the single-valued branch, this uses MDFObjectUtil.isReUsed
                        // directly and guards the immutability check against a null parent.
                        if (MDFObjectUtil.isReUsed(parent)) {
                            infos.add(new ResultStatus(
                                    getSeverity(conf, MDFCleanFailures.REUSED_CONTEXT_RELATION),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(Messages
                                                    .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"),
                                                    role, this, parent),
                                                    MDFCleanFailures.REUSED_CONTEXT_RELATION));

                        } else if (parent != null
                                && !parent.refIsAllowedToChange()) {
                            infos.add(new ResultStatus(
                                    getSeverity(conf, MDFCleanFailures.CONTEXT_IMMUTABLE),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(Messages
                                                    .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"),
                                                    role, this, parent), MDFCleanFailures.CONTEXT_IMMUTABLE));
                        } else {
                            // Removal goes straight into the collection obtained from
                            // mdfGetReferences, so the change takes effect on this object's
                            // relation rather than on a copy only if that collection is live.
                            objects.remove(obj);
                        }
                    } else {
                        infos.add(new Status(
                                IStatus.ERROR,
                                "vellavex.mdf",
                                MessageFormat
                                        .format(Messages
                                                .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectEnd"),
                                                role, this, obj)));
                    }
                }
            } else if (entry.getValue() != null) {
                infos.add(new Status(
                        IStatus.ERROR,
                        "vellavex.mdf",
                        MessageFormat
                                .format(Messages
                                        .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectCollection"),
                                        role, this)));
            }
        }
    }

    private boolean hasReusages(MDFObject parent) {
        // A database reuse of this object wins immediately; the container-type check only applies
        // with reusable container support, where more than one instance of the parent's container
        // type counts as reuse. That path dereferences parent's container without a null check.
        if (repository.getDB().hasReusages(this)) {
            return true;
        }
        Log.warning("{0} has to model-access", this);
        if (repository.hasReusableContainerSupport()) {
            if (parent.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances().size() > 1) {
                return true;
            }
        }
        return false;
    }

    private void mdfCleanContextAttributes(MofClass mc,
            final List<IStatus> infos, final MDFCleanConfiguration conf) {
        for (Attribute attr : MDFObjectUtil.getAllAttributes(mc)) {
            // Only configuration-kind attributes are reset, to their metamodel initial value
            // through the model bridge; bridge failures are logged, not reported in the returned
            // status.
            if (attr.getAttributeKind() == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
                    || attr.getAttributeKind() == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
                if (hasWriteAccess(attr.getName())) {
                    try {
                        ((IMDFModelBridge) repository.getModelBridge())
                                .writeAttributeOnObject(attr.getName(), attr
                                        .getInitialValue(), this);
                    } catch (GModelBridgeException e) {
                        Log.logException(
                                "Could not clean context information on object {0} for attribute {1}",
                                e, getUUID(), attr.getName());

                    }
                } else {
                    infos.add(new Status(
                            getSeverity(conf, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ATTRIBUTE),
                            "vellavex.mdf",
                            MessageFormat
                                    .format(Messages
                                            .getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToAttribute"),
                                            attr.getName(), this)));
                }
            }
        }
    }

    /**
     * Returns INFO if any of the given failures is in the configuration's ignore list, otherwise
     * ERROR.
     */
    private int getSeverity(MDFCleanConfiguration conf,
            MDFCleanFailures... failures) {
        for (MDFCleanFailures failure : failures) {
            if (conf._ignoreFailures.contains(failure)) {
                return IStatus.INFO;
            }
        }
        return IStatus.ERROR;
    }

    private boolean hasTypeOfOrRequiresCheckInTag(List<?> tags) {
        return hasTag(tags, "isTypeOf", "requiresCheckIn");
    }

    private boolean hasTag(List<?> tags, String... ids) {
        // The unchecked cast requires every element of tags to be a Tag; other elements fail with
        // a ClassCastException.
        for (Tag t : (List<Tag>) tags) {
            for (String ref : ids) {
                if (ref.equals(t.getTagId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void checkForReuseInHierarchy(MDFObject reused) {
        // Walks from this object up its composition chain; finding the reused object anywhere on
        // it is a cycle and throws. The check is skipped entirely when the reused object has no
        // container.
        if (repository.isCheckAccess() && reused != null) {
            // check if composition cycle exists

            MDFObject hierarchy = this;

            final MDFClass clazz = hierarchy.mdfGetClass();

            if (clazz.mdfProhibitsFiles()) {
                reused.mdfGetClass().mdfProhibitsFiles();
            }

            ComposedUUID reusedUUID = ComposedUUIDParser
                    .parseComposedUUID(reused.getUUID());

            boolean containerCheck = repository.hasReusableContainerSupport()
                    && reused.mdfIsMDFContainerRoot();
            if (reused.mdfGetMDFContainer() != null) {
                boolean supportBranches = reused.mdfGetOutermostPackage()
                        .getDB().getDatabaseSupportKnowledge()
                        .hasBranchSupport();
                while (hierarchy != null) {
                    if (reused == hierarchy) {
                        throw new CompositionCycleException(this, reused);
                    }
                    // Container checks apply only with reusable container support and a container
                    // root being reused: a different container of the same type higher up is
                    // rejected.
                    if (containerCheck) {
                        if (hierarchy.mdfGetMDFContainer() != reused
                                .mdfGetMDFContainer()
                                && hierarchy.mdfGetMDFContainer() != null
                                && hierarchy.mdfGetMDFContainer()
                                        .mdfGetContainerType() != null
                                && hierarchy.mdfGetMDFContainer()
                                        .mdfGetContainerType()
                                        .equals(reused.mdfGetMDFContainer()
                                                .mdfGetContainerType())) {
                            String msg = Messages
                                    .getString(
                                            "MDFObjectImpl.error.ReuseAlreadyInHierarchy",
                                            reused);
                            throw new GIllegalReuseException(msg, reused);
                        }
                        ComposedUUID uuid = ComposedUUIDParser
                                .parseComposedUUID(hierarchy.getUUID());
                        // For the same object UUID in the same branch, the ancestor must carry a
                        // strictly newer revision. Relative revisions compare by their relative
                        // number, absolute revisions by revision number. For example reusing
                        // revision 5 beneath an ancestor at revision 5 or 7 is rejected, because
                        // reusedRevision >= ancestorRevision holds.
                        if (reusedUUID.getObjectUUID().equals(
                                uuid.getObjectUUID())) {
                            boolean inBranch = true;
                            // Without branch support every occurrence counts as the same branch.
                            if (supportBranches) {
                                inBranch = ObjectUtils.equalsSafely(
                                        uuid.getBranchUUID(),
                                        reusedUUID.getBranchUUID());
                            }
                            if (inBranch && reusedUUID.isRelativeRevision()) {
                                if (!uuid.isRelativeRevision()
                                        || uuid.getRelativeRevision() <= reusedUUID
                                                .getRelativeRevision()) {
                                    String msg = Messages
                                            .getString(
                                                    "MDFObjectImpl.error.LowerRevisionInHierarchy",
                                                    reused,
                                                    uuid.getRevision());
                                    throw new GIllegalReuseException(msg,
                                            reused);
                                }
                            } else if (inBranch && !uuid.isRelativeRevision()) {
                                if (reusedUUID.getRevisionAsNumber() >= uuid
                                        .getRevisionAsNumber()) {
                                    String msg = Messages
                                            .getString(
                                                    "MDFObjectImpl.error.LowerRevisionInHierarchy",
                                                    reused,
                                                    uuid.getRevision());
                                    throw new GIllegalReuseException(msg,
                                            reused);
                                }
                            }
                        }
                    }
                    hierarchy = hierarchy.refImmediateComposite();
                }
            }
        }
    }

    /** The 'outermostPackage' of 'this' is assumed to be set. */
    protected void checkCreationRightsInRightsmanagement() {
        if (repository.isRightsManagementActive()
                && MDFActivator.getDefault() != null) {
            IAuthorityProvider aProvider = this.mdfGetOutermostPackage()
                    .getAuthorityProvider();
            if (aProvider != null) {
                MDFClass metaClass = (MDFClass) refGetClass();
                RefEnum authorisationEnum = aProvider
                        .getMetaClassAuthority(metaClass);
                // Creation is allowed with either the creation or the creation-without-lock
                // authority. Any other value flags invisible elements, notifies listeners and
                // throws.
                if (!aProvider.getCreationAuthorityEnum().equals(
                        authorisationEnum)
                        && !aProvider.getCreationWithoutLockAuthorityEnum()
                                .equals(authorisationEnum)) {
                    aProvider.setHasInvisibleCreationElements(true);
                    repository.fireRefuseActionCreationAccess(metaClass);
                    String className = metaClass.refNLSName();
                    // Falls back to the Java class name when the metaclass has no localized name,
                    // so the message is never left without a class name.
                    if (className == null || className.isEmpty()) {
                        className = metaClass.getClass().getName();
                    }
                    String msg = Messages.getString(
                            "MDFObjectImpl.illegalAuthorityCreateException.text",
                            className);
                    throw new IllegalAuthorityCreateException(msg, metaClass);
                }
            } else {
                Log.warning("Authority Provider is not present.");
            }

        }

    }

    /**
     *
     * Adds the names of the relations tagged with {@code tag} of {@code this}
     * into {@code names}.
     *
     * @param tag
     *            The tag (e.g. {@code MDFTag.TYPE_OF}).
     * @param names
     */
    protected void internalCollectTaggedRelationNames(MDFTag tag,
            Collection<String> names) {
    }

    /**
     *
     * Adds the to other side names of the relations tagged with {@code tag} of
     * {@code this} into {@code names}.
     *
     * @param tag
     *            The tag (e.g. {@code MDFTag.TYPE_OF}).
     * @param names
     */
    protected void internalCollectTaggedRelationOtherSideNames(MDFTag tag,
            Collection<String> names) {
    }

    @Override
    public Set<String> mdfGetTypeOfRelationNames() {
        // The result is cached on the metaclass on first use, so every later caller receives the
        // same shared set.
        final MDFClassImpl clazz = (MDFClassImpl) refGetClass();
        // result is a set of all role names which are tagged as 'isTypeOf' on
        // this Class object
        if (clazz.mdfGetCachedTypeOfRelationNames() == null) {
            final Set<String> result = new HashSet<String>();
            internalCollectTaggedRelationNames(MDFTag.TYPE_OF, result);
            clazz.mdfSetCachedTypeOfRelationNames(result);
        }
        return clazz.mdfGetCachedTypeOfRelationNames();
    }

    public Set<String> mdfGetOtherSideRequiresCheckinRelationNames() {
        final Set<String> result = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_CHECKIN,
                result);
        return result;
    }

    @Override
    public Set<String> mdfGetContextSensitiveRelationNames() {
        final Set<String> result = new HashSet<String>();
        internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, result);
        return result;
    }

    @Override
    public Set<String> mdfGetOppositeTypeOfRelationNames() {
        final Set<String> result = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, result);
        return result;
    }

    @Override
    public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
        final MDFClassImpl clazz = (MDFClassImpl) refGetClass();
        // Both tag kinds are merged into one set and cached on the metaclass; later callers get
        // the shared instance.
        Set<String> res = clazz.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
        if (res == null) {
            res = new HashSet<String>();
            internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE,
                    res);
            internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF,
                    res);
            // TODO replace arbitrary properties with some actual API for
            // caching.
            clazz.mdfSetCachedOppositeTypeOfRelationNames(res);
        }
        return res;
    }

    @Override
    public boolean mdfIsModelRoot() {
        return false;
    }

    /**
     * Checks whether the reuse-instance is allowed to be reused
     *
     * @param env
     */
    protected void checkReuseRightsInRightsmanagement(
            final CloneEnvironment env) {
        // Only objects the clone environment treats as reused are checked; plain copies need no
        // reuse right.
        if (!env.isReuse(this)) {
            // skip if not re-use
            return;
        }
        if (repository.isRightsManagementActive()) {
            IAuthorityProvider aProvider = this.mdfGetOutermostPackage()
                    .getAuthorityProvider();
            if (aProvider != null) {
                MDFClass metaClass = (MDFClass) refGetClass();
                if (aProvider.isReuseDenied(metaClass)) {
                    repository.fireRefuseActionMetaClassAccess(metaClass);
                    // TODO translate
                    throw new IllegalAuthorityCreateException(
                            "Insufficient Privilegs for the User to reuse {0} .",
                            metaClass);
                }
            } else {
                Log.warning("Authority Provider is not present.");
            }

        }

    }

    /**
     * Creates a copy of the given {@link MDFRichText} and, if needed, imports
     * all of its rich text contents into the rich text database of
     * {@code this}' repository.
     * 
     * @param mdfRichText
     *            to import
     * @return a new MDFRichText with the same plain text, UUID, file id and
     *         checksum.
     */
    protected MDFRichText importMDFRichText(MDFRichText mdfRichText) {
        try {
            final MDFOutermostPackageImpl source = (MDFOutermostPackageImpl) mdfRichText
                    .getOutermostPackage();
            final MDFRichText clonedText = new MDFRichText(
                    mdfRichText.getPlainText(), mdfRichText.getUUID(),
                    mdfRichText.getFileId(), mdfRichText.getCheckSum());
            final boolean reloadRichText = source
                    .isReloadingOfRichTextsEnabled();
            // Content is copied into this repository's rich text database only when reloading is
            // enabled or the two repositories use different workspace directories; otherwise the
            // clone shares the stored files.
            if (reloadRichText
                    || !(Objects.equals(source.getRichTextWorkspaceDirectory(),
                            this.mdfGetOutermostPackage()
                                    .getRichTextWorkspaceDirectory()))) {

                final Map<String, Pair<byte[], Boolean>> namedTexts = mdfRichText
                        .getAllRichTextContent(reloadRichText);
                if (!namedTexts.isEmpty()) {
                    // txt needs to be moved from one repository to another
                    // target repository.

                    try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable connectionToRichTextDataBase = MDFRichTextLocalDataBaseManager
                            .getConnectionToRichTextDataBase(repository);) {
                        source.markRichtextDBActivity();
                        final Connection connection = connectionToRichTextDataBase
                                .getConnection();
                        for (Map.Entry<String, Pair<byte[], Boolean>> entry : namedTexts
                                .entrySet()) {
                            try {
                                MDFRichTextLocalDataBaseManager
                                        .insertFileInRichTextDB(mdfRichText
                                                .getUUID(), entry.getKey(), entry
                                                .getValue().getValue1(), entry
                                                .getValue().getValue2()
                                                .booleanValue(), connection);
                                // Each file is committed separately, so a failure rolls back only
                                // the current file while earlier files stay stored.
                                connection.commit();
                            } catch (Exception e) {
                                connection.rollback();
                                throw new MDFRuntimeException(e);
                            }
                        }
                    } catch (SQLException e) {
                        throw new MDFRuntimeException(e);
                    }

                }
            }
            return clonedText;
        } catch (Throwable undeclared) {
            // Funnels any checked or unchecked throwable out through the helper without declaring
            // it.
            throw rethrow(undeclared);
        }
    }
}
