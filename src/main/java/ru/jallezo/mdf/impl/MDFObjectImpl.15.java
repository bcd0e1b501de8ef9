package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.IAttributeCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.CheckedOutInDatabaseState;
import almeRel.ObjectFlagUtil;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject,
        MDFObject {
    private static final Constructor<MDFObject> _proxyConstructor;
    protected String _uuid = null;
    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
    protected String _xmiId;
    protected MContainer<?> _mdfContainer;

    protected static MDFObject getMDFObjectOrCreateProxyMDFObject(final Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof MDFObject) {
            return (MDFObject) object;
        }

        // A proxy is wrapped in a new dynamic proxy on every call, so two calls with the same
        // proxy give different MDFObject instances.
        if (object instanceof AbstractMDFObjectProxy) {
            try {
                return _proxyConstructor.newInstance(new MDFObjectProxyInvocationHandler(
                        (AbstractMDFObjectProxy) object));
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                throw new MDFRuntimeException(e);
            }
        }

        // Any other type, such as a plain repository object, is rejected rather than returned
        // unwrapped.
        throw new MDFRuntimeException("Unknown object typpe: "
                + object.getClass().getCanonicalName());
    }

    @Override
    public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
        return MDFObjectProxyKind.NONE;
    }

    public MContainerType<?> createContainerType() {
        // handleMDFContainerCreation replaces _mdfContainer as a side effect; the saved value is
        // put back in the finally block so this object keeps its real container whatever happens.
        final MContainer savedContainer = _mdfContainer;

        // Only a container root, or an object that could become one, can produce a container type;
        // every other object yields null.
        if (!mdfIsMDFContainerRoot() && !mdfIsPossibleMDFContainerRoot()) {
            return null;
        }

        try {
            handleMDFContainerCreation(repository, null, true, null);
            // The freshly built container is detached from this object so the returned type does
            // not keep a reference to the live root.
            _mdfContainer.mdfSetRoot(null);
            _mdfContainer.mdfRemoveContainedElement(this);

            // For a model root the built container is an instance: it is removed from the reused
            // containers and from its type, and the type is returned instead of the instance.
            if (mdfIsModelRoot()) {
                repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                final MContainerTypeImpl type =
                        (MContainerTypeImpl) _mdfContainer.mdfGetContainerType();
                type.mdfRemoveInstance((MContainerInstance) _mdfContainer);

                return type;
            }

            return (MContainerType) _mdfContainer;
        } finally {
            _mdfContainer = savedContainer;
        }
    }

    @Override
    public void mdfResetAllMarkerAttributes(final String markerAttributeTag) {
        // The owner's hidden-children flag is cleared only if both the class and the marker tag
        // propagate to the parent.
        if (mdfGetClass().isPropagateChangeToParent()
                && repository.getMarkerTag(markerAttributeTag).isPropagateToParent()
                && (_mdfElementOwner instanceof MDFObject)) {
            ((CheckedOutInDatabaseState) _mdfElementOwner).setHiddenChildrenChanged(false);
        }

        if (this.hasHiddenChildrenChanged()) {
            final Iterator<MDFReference> it = this
                    .mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

            while (it.hasNext()) {
                final MDFReference ref = it.next();

                // Iteration over a reference stops at the first child whose class does not
                // propagate changes; the remaining children of that reference are skipped, and the
                // next reference is still visited.
                for (final MDFObject obj : ref) {
                    if (obj.mdfGetClass().isPropagateChangeToParent()) {
                        setHiddenChildrenChanged(false);
                        obj.mdfResetAllMarkerAttributes(markerAttributeTag);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Propagates the changed state of hidden children up the composite parents.
     */
    protected void mdfInternalPropagateMarkerAttributeChangeToParent(
            final MarkerAttributeTag markerAttributeTag, boolean value) {
        // Nothing propagates unless the tag, this object's class and a composite owner that is an
        // MDFObject all allow it.
        if (!markerAttributeTag.isPropagateToParent() || !(_mdfElementOwner instanceof MDFObject)
                || !this.mdfGetClass().isPropagateChangeToParent()) {
            return;
        }

        if (value) {
            MDFObject parent = (MDFObject) _mdfElementOwner;

            // Walks up the composite chain setting the flag, and stops at the first parent that
            // already has it set, since everything above it was marked by an earlier call, or at a
            // class that does not propagate changes.
            for (MDFObject current = this; (parent != null)
                    && current.mdfGetClass().isPropagateChangeToParent()
                    && !((CheckedOutInDatabaseState) parent).hasHiddenChildrenChanged();
                    current = parent, parent = parent.refImmediateComposite()) {
                ((CheckedOutInDatabaseState) parent).setHiddenChildrenChanged(true);
            }

            return;
        }

        // When a flag is cleared, the parent is only recomputed if it was set, and it is set again
        // if another hidden child of the parent still carries the marker.
        if (((CheckedOutInDatabaseState) _mdfElementOwner).hasHiddenChildrenChanged()) {
            ((CheckedOutInDatabaseState) _mdfElementOwner).setHiddenChildrenChanged(
                    MDFObjectUtil.hasChangedHiddenChildren((MDFObject) _mdfElementOwner,
                            markerAttributeTag.getMarker()));
        }
    }

    @Override
    public Object mdfGetInitialValue(final String attributeName) {
        return null;
    }

    @Override
    public IShadowableObject createShadow() {
        try {
            // A shallow copy: the shadow shares every referenced object with the original, such as
            // owner, relation info and container.
            return (IShadowableObject) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    @Override
    public boolean isShadowObject() {
        return this.isShadowArtifact();
    }

    @Override
    public void setShadowObject(final boolean shadow) {
        this.setShadowArtifact(shadow);
    }

    protected <T_Result extends IShadowableObject> T_Result getShadowArtifact(
            final T_Result entry, final boolean rootIfNeeded) {
        return repository.getShadowArtifact(entry, rootIfNeeded);
    }

    @Override
    public void commit(final IShadowableObject object) {
        if (!repository.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }

        // Only a shadow may be committed back into its original.
        if (!object.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }

        internalCommit(object);
    }

    /**
     * Copies the identity and containment state of the shadow onto this object; no check is made
     * here, so callers must go through commit unless they have already validated the shadow.
     */
    protected void internalCommit(final IShadowableObject object) {
        final MDFObjectImpl shadow = ((MDFObjectImpl) object);

        _uuid = shadow._uuid;
        _xmiId = shadow._xmiId;
        _mdfElementOwner = shadow._mdfElementOwner;
        _mdfElementOwnerRelationInfo = shadow._mdfElementOwnerRelationInfo;
        _mdfContainer = shadow._mdfContainer;

        // The shadow's flags are combined with an extra fixed flag bit before they are stored on
        // the original.
        _objectStatusFlags =
                ObjectFlagUtil.combineFlags(shadow._objectStatusFlags, 134217728);
    }

    public void reattachFiles(final MDFObject object) {
        // Files are only reattached when both this object and the target are MDFFile; otherwise
        // nothing happens.
        if (((this instanceof MDFFile)) && ((object instanceof MDFFile))) {
            final MDFFile mdfFile = (MDFFile) object;

            // A local copy of the target's file is fetched before this object's file is attached
            // to it.
            mdfFile.getFile().getLocalCopy();
            mdfFile.mdfReattachFile(((MDFFile) this).getFile().getFile());
        }
    }

    protected void checkTimeSliceTransaction(final boolean writeAccess) {
        repository.checkTimeSliceTransaction(writeAccess);
    }

    @Deprecated
    protected void lockTimeSlice() {
        aquireTimeSliceReadLock();
    }

    @Deprecated
    protected void unlockTimeSlice() {
        releaseTimeSliceReadLock();
    }

    /**
     * calls the registered clone relation service
     *
     * @param cloneEnvironment the environment of the clone
     */
    private void notifyCloneRelationService(final CloneEnvironment cloneEnvironment) {
        IPostCloneRelationService cloneListener = this.repository.ensureCloneRelationService();

        if (cloneListener != null) {
            cloneListener.relationHasBeenCloned(cloneEnvironment);
        }
    }

    /**
     * Writes the flag to the shadow if time slices are active and this
     * object is no shadow.
     */
    @Override
    protected boolean handleFlagSet(final int flag, final boolean value) {
        // While a time slice is active, writes on an original go to its shadow, which is created
        // on demand because of the true argument, so the original stays unchanged until commit.
        if (repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);

            if (!this.isShadowObject()) {
                final MDFObjectImpl shadowObject = getShadowArtifact(this, true);

                return shadowObject.handleFlagSet(flag, value);
            }
        }

        return super.handleFlagSet(flag, value);
    }

    /**
     * Used to replace objects which could be shadow or originals where only
     * the original makes sense
     */
    @SuppressWarnings("unchecked")
    public static <T> T getReferenceObjectForTimeSlice(final T object) {
        // Non-MDFObjectImpl values and originals are returned unchanged; a shadow falls back to
        // itself when no original is registered.
        if (object instanceof MDFObjectImpl) {
            final MDFObjectImpl mdfObject = (MDFObjectImpl) object;
            final MDFOutermostPackageImpl outermostPackage =
                    (MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage();

            if (outermostPackage.isTimeSliceActive() && mdfObject.isShadowArtifact()) {
                final IShadowableObject original =
                        outermostPackage.getOriginalForShadow((IShadowableObject) object);

                if (original != null) {
                    return (T) original;
                }
            }
        }

        return object;
    }

    @Override
    public int getObjectStatusFlags() {
        // The read lock is taken before looking up the shadow; on the shadow path it is released
        // here before delegating, otherwise it is released in the finally block below.
        if (repository.isTimeSliceActive() && !isShadowObject()) {
            checkTimeSliceTransaction(false);
            this.aquireTimeSliceReadLock();

            final MDFObjectImpl shadowObject = this.getShadowArtifact(this, false);

            if (shadowObject != null) {
                this.releaseTimeSliceReadLock();
                return shadowObject.getObjectStatusFlags();
            }
        }

        // The finally block also runs when time slices are inactive or the object is a shadow, so
        // releaseTimeSliceReadLock is called without a matching acquire on those paths.
        try {
            return super.getObjectStatusFlags();
        } finally {
            this.releaseTimeSliceReadLock();
        }
    }

    @Override
    protected void internalSetObjectStatusFlags(final int statusFlags) {
        // Same redirection as handleFlagSet: the flags of an original are written to its shadow
        // while a time slice is active.
        if (repository.isTimeSliceActive() && !isShadowObject()) {
            checkTimeSliceTransaction(true);

            final MDFObjectImpl shadowObject = getShadowArtifact(this, true);

            shadowObject.internalSetObjectStatusFlags(statusFlags);

        } else {
            super.internalSetObjectStatusFlags(statusFlags);
        }
    }

    /**
     * A lock is needed only for an original while a time slice is active; shadows never need one.
     */
    protected boolean needsTimeSliceLock() {
        if (!repository.isTimeSliceActive() || isShadowObject()) {
            return false;
        }

        return true;
    }

    protected static Date stripMillisFromDate(final Date date) {
        if (date == null) {
            return null;
        }

        return MDFObjectUtil.stripMillisFromDate(date);
    }

    /**
     * An empty string is normalized to null; null and non-empty values pass through unchanged.
     */
    public String handleEmptyString(final String originalValue) {
        if ((originalValue != null) && originalValue.isEmpty()) {
            return null;
        }

        return originalValue;
    }

    @Deprecated
    protected void checkReuseUnitRelationModification(final MDFObject fromObject,
            final MDFRelationInfo info, final boolean newRel) {
    }

    void removeUUIDSilent() {
        _uuid = null;
    }

    /**
     * Options and state used while cloning objects.
     */
    public static final class CloneEnvironment implements ICloneEnvironment {
        /**
         * With no destination version UUID no branch is created and null is returned; otherwise
         * the destination version UUID is used when branching, else the object part of the
         * original destination id.
         */
        private static final MDFObject.IBranchCreator defaultBranchCreator =
                new MDFObject.IBranchCreator() {
                    @Override
                    public String createBranch(final String origianlDestinationId,
                            final String destinationOutermostPackageVersionUuid,
                            final boolean useBranching) {
                        if (destinationOutermostPackageVersionUuid != null) {
                            final ComposedUUID composedUUID =
                                    ComposedUUIDParser
                                            .parseComposedUUID(origianlDestinationId);

                            if (useBranching) {
                                return destinationOutermostPackageVersionUuid;
                            }

                            return composedUUID.getObjectUUID();

                        } else {
                            return null;
                        }
                    }
                };
        public boolean _withAttributes;
        public boolean _copyContextAttributes;
        public boolean _withChildren;
        public boolean _withSameContainer;

        /**
         * If true, also external relations of a cloned object are set for the new object.
         */
        @Override
        public void setCopyExternalRelations(final boolean value) {
            _copyExternalRelations = value;
        }

        @Override
        public boolean getCopyExternalRelations() {
            return _copyExternalRelations;
        }

        public boolean _copyExternalRelations; // default is false
        public boolean _copyIsTypeOfRelations;
        public boolean _copyExternalRelationsIfTargetNeedsNoLock = true; // default is true

        /**
         * End classifiers of external relations which are ignored
         */
        public Set<String> _ignoredExternalRelations = null;

        /**
         * Container to which cloned objects are linked.
         */
        public MContainer<?> _containerToLinkWith;

        public MContainer<?> _parentContainer;

        /**
         * Outermost package into which all new objects should be inserted
         */
        public MDFOutermostPackage _destinationOutermostPackage;

        /**
         * Use if the target can be different to the original repository
         */
        public boolean _foreignDestinationOutermostPackage;

        public boolean _createInstances;

        /**
         * keeps auto generated values unchanged. default is recreate the
         * autogenerated values
         */
        public boolean _preserveAutoValues;

        /**
         * expert option to preserve the object uuids.
         */
        public boolean _preserveElementUUIDs;
        private IArtifactCloneCallback artifactCloneCallback = null;

        public MDFObject.IRevisionIncrementor _revisionIncrementor;

        /**
         * @deprecated use _branchCreator to handle branching
         */
        @Deprecated
        public String _destinationBranch;

        /**
         * Hook to allow further influencing of branching
         */
        public MDFObject.IBranchCreator _branchCreator =
                MDFObjectImpl.CloneEnvironment.defaultBranchCreator;

        public Set<MContainer<?>> _mdfContainers = new HashSet<MContainer<?>>();
        /**
         * These maps are specialized subclasses bound to this environment, so replacing them with
         * plain maps may change behaviour.
         */
        public Map<MDFObjectImpl, MDFObjectImpl> _clonesToOriginal =
                new MDFObjectImplCloneEnvironmentClosure2(this);

        /**
         * Mapping of the original objects to the new clones
         */
        public Map<MDFObjectImpl, MDFObjectImpl> _originalToClone =
                new MDFObjectImplCloneEnvironmentClosure3(this);

        public boolean _fillOpenAssociationsSet;
        public Map<MDFObject, Set<String>> _openAssociationMap;

        @Override
        public Map<MDFObjectImpl, MDFObjectImpl> getClonesToOriginal() {
            return _clonesToOriginal;
        }

        @Override
        public Map<MDFObjectImpl, MDFObjectImpl> getOriginalToClone() {
            return _originalToClone;
        }

        public boolean _copyObligatoryRelations = false;
        public boolean _cloneRelations = true;
        public boolean _considerForceCopyContext = true;
        public boolean _considerForceAttributeCopyContext = true;
        public boolean _considerDenyAttributeCopyContext = true;
        public boolean _evaluateSyncValidators = true;

        public boolean _preserveXMIIDs = false;
        public boolean _preserveContextUUID = false;
        public boolean _onlyFillOpenAssociationSet = false;
        public boolean _reattachFiles = false;
        public boolean _openExternalRelationTable = false;
        /**
         * If true, the flags of the clones are reset
         */
        public boolean _resetFlagsOnClone = true;

        public boolean isResetFlagsOnClone() {
            return _resetFlagsOnClone;
        }

        /**
         * If set to true, the external relation info is filled and can be got from
         * the environment.
         */
        @Override
        public void setOpenExternalRelationTable(final boolean value) {
            _openExternalRelationTable = value;

        }

        @Override
        public boolean getOpenExternalRelationTable() {
            return _openExternalRelationTable;
        }

        /**
         * Maps originals to their clones. Use 'addRootOfCloneToClone' to add entries to it
         */
        public Map<MDFObjectImpl, MDFObjectImpl> _rootOfCloneToClone =
                new MDFObjectImplCloneEnvironmentClosure4(this);

        /**
         * End classifiers of the external relations per cloned object
         */
        public Map<MDFObject, Set<String>> _allExternalRelations =
                new MDFObjectImplCloneEnvironmentClosure5(this);

        @Override
        public CloneEnvironment clone() {
            CloneEnvironment clone = null;

            try {
                // The clone is shallow, so all maps, sets and callbacks are shared with this
                // environment; only the container to link with is cleared.
                clone = (CloneEnvironment) super.clone();
                clone._containerToLinkWith = null;
            } catch (CloneNotSupportedException e) {
                Log.logException("unexpected expception while cloning {0}", e,
                        getClass().getSimpleName());
            }

            // Returns null if cloning fails; the exception is logged, not rethrown.
            return clone;
        }

        /**
         * Registers an open association end of the given object.
         */
        public void addOpenAssociationEnd(final MDFObject object, final String endName) {
            // The map is created lazily on the first open end; a repeated end name is kept only
            // once per object.
            if (_openAssociationMap == null) {
                _openAssociationMap = new HashMap<MDFObject, Set<String>>();
            }

            if (_openAssociationMap.containsKey(object)) {
                _openAssociationMap.get(object).add(endName);
            } else {
                final Set<String> endSet = new HashSet<>();
                endSet.add(endName);
                _openAssociationMap.put(object, endSet);
            }
        }

        /**
         * Relations of an object whose target does not need a lock
         */
        public Map<MDFObject, Set<String>> _relationsSetByTargetNeedNoLock;

        /**
         * Every relation recorded here is also recorded in the set of all external relations.
         */
        public void addRelationSetBytargetNeedsNoLock(final MDFObject ownerObject,
                final String endClassifier) {
            if (_relationsSetByTargetNeedNoLock == null) {
                _relationsSetByTargetNeedNoLock = new HashMap<MDFObject, Set<String>>();
            }

            Set<String> endClassifiers = _relationsSetByTargetNeedNoLock.get(ownerObject);

            if (endClassifiers == null) {
                endClassifiers = new HashSet<String>();
                _relationsSetByTargetNeedNoLock.put(ownerObject, endClassifiers);
            }

            endClassifiers.add(endClassifier);

            addExternalRelations(ownerObject, endClassifier);
        }

        public void addExternalRelations(final MDFObject ownerObject,
                final String endClassifier) {
            Set<String> endClassifiers = _allExternalRelations.get(ownerObject);

            if (null == endClassifiers) {
                endClassifiers = new HashSet<String>();

                _allExternalRelations.put(ownerObject, endClassifiers);
            }

            endClassifiers.add(endClassifier);
        }

        public boolean ignoreExternalRelation(final String endClassifier) {
            if (_ignoredExternalRelations != null) {
                return _ignoredExternalRelations.contains(endClassifier);
            }
            return false;
        }

        /**
         * Maps the original object to its clone.
         *
         * @param originalObject the original
         * @param cloneObject the clone
         */
        public void addRootOfCloneToClone(final MDFObject originalObject,
                final MDFObject cloneObject) {
            // The map is created at construction, so this lazy creation only applies after the
            // field has been set to null from outside.
            if (_rootOfCloneToClone == null) {
                _rootOfCloneToClone = new HashMap<>();
            }

            _rootOfCloneToClone.put((MDFObjectImpl) originalObject,
                    (MDFObjectImpl) cloneObject);

        }

        public IArtifactCloneCallback getArtifactCloneCallback() {
            return artifactCloneCallback;
        }

        /**
         * Set a call back to control which artifacts/objects must be cloned
         * or reused.
         * @param callBack
         */
        @Override
        public void setArtifactCloneCallback(final IArtifactCloneCallback callBack) {
            artifactCloneCallback = callBack;
        }

        private IRelationCloneCallback relationCloneCallback = null;

        public IRelationCloneCallback getRelationCloneCallback() {
            return relationCloneCallback;
        }

        /**
         * Set a call back to control which external relations must be cloned
         *
         * @param callBack
         */
        @Override
        public void setRelationCloneCallback(final IRelationCloneCallback callBack) {
            relationCloneCallback = callBack;
        }

        private IAttributeCloneCallback attributeCloneCallback = null;

        public IAttributeCloneCallback getAttributeCloneCallback() {
            return attributeCloneCallback;
        }

        /**
         * Set a call back to control which Attributes of an object must be cloned.
         *
         * @param callBack
         */
        @Override
        public void setAttributeCloneCallback(final IAttributeCloneCallback callBack) {
            attributeCloneCallback = callBack;
        }

        /**
         * A callback decides reuse on its own; only when there is none does _preserveElementUUIDs
         * decide.
         */
        public boolean isReuse(final MDFObject object) {
            if (artifactCloneCallback != null) {
                if (artifactCloneCallback.cloneArtifact(object) == ArtifactCloneKindEnum.REUSE) {
                    return true;
                }

                return false;
            }

            return _preserveElementUUIDs;
        }

        /**
         * Without a callback every attribute is cloned.
         */
        public boolean cloneAttribute(final String attributeName) {
            if (attributeCloneCallback != null) {
                return attributeCloneCallback.cloneAttribute(attributeName);
            }

            return true;
        }

        public boolean cloneExternalRelation(final String endClassifier,
                final MDFObject target, final boolean copyContextOutermostPackage,
                final boolean copyContainer, final boolean copyComposite) {
            // The relation callback is asked only for relations already recorded as external for
            // the target and only when the context package is not copied.
            if (!copyContextOutermostPackage && (relationCloneCallback != null)
                    && !_allExternalRelations.isEmpty()
                    && (_allExternalRelations.get(target) != null)
                    && _allExternalRelations.get(target).contains(endClassifier)) {
                return relationCloneCallback.cloneExternalRelation(endClassifier);
            }

            // Example: with _copyExternalRelations false, the relation is cloned only if the
            // context package or the composite is copied.
            if ((_foreignDestinationOutermostPackage || !_copyExternalRelations || !copyContainer)
                    && !copyContextOutermostPackage && !copyComposite) {
                return false;
            }

            return true;
        }

        /**
         * Without a callback every object is cloned; with one, only the NONE kind skips it.
         */
        public boolean doClone(final MDFObject obj) {
            if (artifactCloneCallback != null) {
                return artifactCloneCallback
                        .cloneArtifact(obj) != ArtifactCloneKindEnum.NONE;
            }

            return true;
        }

        @Override
        public Set<String> getExternalRelationsOfArtifact(final MDFObject object) {
            return _allExternalRelations.get(object);
        }

    }

}
