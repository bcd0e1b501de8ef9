package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFObjectImpl
    extends MDFFeaturedImpl
    implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
    protected String _uuid = null;
    protected String _xmiId;
    protected MContainer<?> _mdfContainer;

    /**
     * Sets the UUID of this object and keeps container, container-type and reuse bookkeeping in step with it.
     */
    protected void mdfInternalSetUUID(final String newUUID_, boolean reuseAware) {
        // While a time slice is active, a non-shadow object forwards the change to its shadow
        // artifact and stops, so the container bookkeeping below only ever runs on shadow objects
        // or outside a time slice.
        if(repository.isTimeSliceActive()) {
            checkTimeSliceTransaction(true);
            if(!isShadowObject()) {
                getShadowArtifact(this, true).mdfInternalSetUUID(newUUID_, reuseAware);
                return;
            }
        }
        // All container membership below uses the reference object for the time slice rather than
        // this, so containers hold the same instance whichever object received the call.
        final MDFObjectImpl referenceObject = getReferenceObjectForTimeSlice(this);
        // Null-safe comparison: setting the same UUID again, including null over null, does
        // nothing, with no container changes and no file move.
        if (!(_uuid == null ? newUUID_ == null : _uuid.equals(newUUID_))) {
            String className = this.mdfGetInterfaceClass().getCanonicalName();
            // The whole update runs as one callable so that, for file objects, it can run under
            // the file lock; any exception thrown inside is only logged by the caller, and the
            // UUID is then left unchanged.
            final ICallable<Void, Exception> moveCallable = new ICallable<Void, Exception>() {
                @Override
                public Void call() throws Exception {
                    String newUUID = newUUID_;
                    // Container bookkeeping happens only when the caller asks for it and the
                    // outermost package supports reusable containers; otherwise the UUID is stored
                    // as given.
                    if(reuseAware && mdfGetOutermostPackage().hasReusableContainerSupport()) {
                        if (newUUID != null) {
                            ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(newUUID);
                            // A composed UUID without an object part gets a fresh one, so the
                            // stored UUID can differ from the argument and the logged value is the
                            // original argument.
                            if (uuid.getObjectUUID() == null) {
                                Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.",
                                        new Object[]{ className, newUUID_, _xmiId });
                                uuid.setObjectUUID(UUIDFactory.createUUID());
                            }
                            newUUID = uuid.toString();
                            // Three cases follow: the object sits in a container instance, in a
                            // container type, or in no container at all.
                            if (_mdfContainer instanceof MContainerInstance) {
                                // The old container is remembered so that related objects can be
                                // repointed from it once this object has moved.
                                MContainer oldContainerInstance = _mdfContainer;
                                // A UUID without a context part is recomposed from the current
                                // container, so the object stays in its present instance.
                                if (uuid.getContextUUID() == null) {
                                    boolean oldRoot = _mdfContainer.mdfGetRoot() == referenceObject;
                                    newUUID = MDFObjectUtil.composeUUID(_mdfContainer, oldRoot,
                                            ComposedUUIDParser.extractObjectUUID(newUUID));
                                    //keep the container-type UUID in line with the UUID of its root
                                    if (oldRoot && _mdfContainer.mdfGetContainerType() != null && (_mdfContainer.mdfGetContainerType().getUUID() == null
                                            || !_mdfContainer.mdfGetContainerType().getUUID().equals(uuid.getVersionID()))) {
                                        // The container-type UUID is the root's composed UUID
                                        // stripped of context and with a local reuse sequence of
                                        // -1, so all instances of the type share it.
                                        ComposedUUID composed = ComposedUUIDParser.parseComposedUUID(newUUID);
                                        composed.setContextUUID(null);
                                        composed.setLocalReuseSequence(-1);
                                        _mdfContainer.mdfGetContainerType().setUUID(composed.toString());
                                    }
                                } else if (!Objects.equals(_mdfContainer.getUUID(), uuid.getContextUUID())) { //finally set proper container...
                                    // A non-root object in an instance that holds other elements
                                    // moves alone; otherwise the whole instance is re-keyed or
                                    // merged in the else branch.
                                    if (!mdfIsMDFContainerRoot() && _mdfContainer.mdfGetContained().size() > 1) { //move only this object to the container of the new context
                                        _mdfContainer.mdfRemoveContainedElement(referenceObject);
                                        // The field is cleared before the lookup, so an exception
                                        // while resolving the target instance leaves the object in
                                        // no container rather than in the one it was just removed
                                        // from.
                                        _mdfContainer = null;
                                        MContainerInstance otherContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(uuid.getContextUUID());
                                        // A context with no registered instance gets a new
                                        // instance keyed by the context UUID and registered with
                                        // the package before the object is added.
                                        if (otherContainerInstance == null) {
                                            otherContainerInstance = new MContainerInstanceImpl<MDFObject>(MDFObject.class, mdfGetOutermostPackage());
                                            otherContainerInstance.setUUID(uuid.getContextUUID());
                                            mdfGetOutermostPackage().addReusedContainer(otherContainerInstance);
                                        }
                                        _mdfContainer = otherContainerInstance;
                                        otherContainerInstance.mdfAddContainedElement(referenceObject);

                                        // When the new UUID marks this object as root, the target
                                        // instance takes its root type, root and reuse sequence,
                                        // and is attached to the container type for the version
                                        // id, created if needed.
                                        if (uuid.isRoot() && mdfIsPossibleMDFContainerRoot()) {
                                            Class rootType = referenceObject.mdfGetInterfaceClass().asSubclass(MDFObject.class);
                                            ((MContainerImpl) otherContainerInstance).mdfSetRootType(rootType);
                                            otherContainerInstance.mdfSetRoot(referenceObject);
                                            otherContainerInstance.mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                            MContainerType reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(uuid.getVersionID());
                                            if (reusableContainer == null) {
                                                MContainerType newType = createContainerType();
                                                // createContainerType may return null; the instance
                                                // then stays without a container type.
                                                if (newType != null) {
                                                    newType.mdfAddInstance(otherContainerInstance);
                                                    newType.setUUID(uuid.getVersionID());
                                                    newType.mdfSetBranch(uuid.getBranchUUID());
                                                    newType.mdfSetRevision(uuid.getRevision());
                                                    mdfGetOutermostPackage().addReusableContainer(newType);
                                                }
                                            } else {
                                                reusableContainer.mdfAddInstance(otherContainerInstance);
                                            }
                                        }
                                    } else { // move this to other reuse container, possibly creating it
                                        // The current instance is unregistered first, because its
                                        // context UUID is about to change or be replaced.
                                        mdfGetOutermostPackage().removeReusedContainer((MContainerInstance) _mdfContainer);
                                        MContainerInstance otherContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(uuid.getContextUUID());
                                        MContainerType reusableContainer = _mdfContainer.mdfGetContainerType();
                                        if (otherContainerInstance != null) {
                                            // A non-root object leaves its old container type; an
                                            // old type left with no instances is removed from the
                                            // repository, and the target's type is used from then
                                            // on.
                                            if (!uuid.isRoot()) {
                                                if (reusableContainer != null) {
                                                    ((MContainerTypeImpl) reusableContainer).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                                                    if (reusableContainer.mdfGetInstances().size() == 0) {
                                                        repository.removeReusableContainer(reusableContainer);
                                                    }
                                                }
                                                reusableContainer = otherContainerInstance.mdfGetContainerType();
                                            }
                                            // A root moving into an existing instance expects that
                                            // instance to have no container type yet; the case is
                                            // only logged and processing goes on.
                                            if (uuid.isRoot() && otherContainerInstance.mdfGetContainerType() != null) {
                                                Log.errorMessage("Unexpected container-type in container-instance {0}", new Object[]{ otherContainerInstance });
                                            }
                                            // Root status is captured before removal, since
                                            // mdfIsMDFContainerRoot changes once the object leaves
                                            // the old container.
                                            boolean isRoot = mdfIsMDFContainerRoot();
                                            _mdfContainer.mdfRemoveContainedElement(referenceObject);
                                            // An old instance emptied by the move is detached from
                                            // its container type.
                                            if (_mdfContainer.mdfGetContainedSize() == 0 && reusableContainer != null) {
                                                ((MContainerTypeImpl) reusableContainer).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                                            }
                                            _mdfContainer = otherContainerInstance;
                                            if (reusableContainer == null) {
                                                reusableContainer = createContainerType();
                                                if (reusableContainer != null) {
                                                    reusableContainer.mdfAddInstance((MContainerInstance) _mdfContainer);
                                                    reusableContainer.setUUID(uuid.getVersionID());
                                                    reusableContainer.mdfSetBranch(uuid.getBranchUUID());
                                                    reusableContainer.mdfSetRevision(uuid.getRevision());
                                                    mdfGetOutermostPackage().addReusableContainer(reusableContainer);
                                                }
                                            }
                                            // For a root the instance's root type comes from the
                                            // container type; this dereference assumes the type is
                                            // not null, which fails if createContainerType
                                            // returned null.
                                            if (uuid.isRoot()) {
                                                ((MContainerImpl) _mdfContainer).mdfSetRootType(reusableContainer.mdfGetRootType());
                                                ((MContainerImpl) _mdfContainer).mdfSetRoot(referenceObject);
                                                ((MContainerInstanceImpl) _mdfContainer).mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                            }
                                            _mdfContainer.mdfAddContainedElement(referenceObject);
                                            // Only adds the instance to the type when it is not
                                            // already its type, so the same instance is not
                                            // registered twice.
                                            if (reusableContainer != null && reusableContainer != _mdfContainer.mdfGetContainerType()) {
                                                reusableContainer.mdfAddInstance((MContainerInstance) _mdfContainer);
                                            }
                                            //update container of rootContainer
                                            if (isRoot) {
                                                updateMDFContainerOfRelatedObjects(oldContainerInstance);
                                            }

                                            //set container hierarchy field
                                            if(_mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot()
                                                    && refImmediateComposite() != null && refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance) {
                                                otherContainerInstance.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
                                                //ensure that hierarchy is set also for children
                                                ensureContainerHierarchy(referenceObject);
                                            } else if(_mdfContainer != oldContainerInstance) {
                                                //ensure that all children use the new container
                                                ensureContainerHierarchy(referenceObject);
                                            }
                                        } else {
                                            // With no matching instance, a root without a type
                                            // gets a new container structure; otherwise the
                                            // current instance is re-keyed to the new context UUID
                                            // and registered again.
                                            if (reusableContainer == null && uuid.isRoot()) {
                                                handleMDFContainerCreation(repository, reusableContainer, true, uuid.getContextUUID());
                                                ((MContainerInstanceImpl) _mdfContainer).mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                                reusableContainer = _mdfContainer.mdfGetContainerType();
                                            } else {
                                                ((MContainerInstance) _mdfContainer).setUUID(uuid.getContextUUID());
                                                if (uuid.isRoot()) {
                                                    ((MContainerInstanceImpl) _mdfContainer).mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                                    _mdfContainer.mdfSetRoot(referenceObject);
                                                }
                                                mdfGetOutermostPackage().addReusedContainer((MContainerInstance) _mdfContainer);
                                            }
                                        }
                                        //finally check if switch of container-type is also necessary
                                        MContainerType containerType = mdfGetOutermostPackage().getReusableContainerByUUID(uuid.getVersionID());
                                        // The object's instance is moved to the type registered
                                        // for the version id; if there is none, a root re-keys its
                                        // current type, splitting off a fresh type first when the
                                        // current one is shared.
                                        if (!uuid.isRoot() || containerType != reusableContainer) {
                                            if (containerType != null) {
                                                ((MContainerTypeImpl) reusableContainer).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                                                containerType.mdfAddInstance((MContainerInstance) _mdfContainer);
                                                // A container type left with no instances is removed
                                                // from the package.
                                                if (reusableContainer.mdfGetInstances().isEmpty()) {
                                                    mdfGetOutermostPackage().removeReusableContainer(reusableContainer);
                                                }
                                            } else if (uuid.isRoot()) {
                                                // A shared type is not re-keyed in place; this
                                                // instance gets its own new type so the other
                                                // instances keep their UUID.
                                                if(reusableContainer.mdfGetInstances().size() > 1) {
                                                    ((MContainerTypeImpl) reusableContainer).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                                                    reusableContainer = createContainerType();
                                                    reusableContainer.mdfAddInstance((MContainerInstance) _mdfContainer);
                                                }
                                                reusableContainer.mdfSetRevision(uuid.getRevision());
                                                reusableContainer.mdfSetBranch(uuid.getBranchUUID());
                                                // Type UUID example: root flag true, no context, the
                                                // object UUID, revision and branch, and a local
                                                // reuse sequence of -1.
                                                reusableContainer.setUUID(ComposedUUIDParser.composeUUID(null, true, uuid.getObjectUUID(), uuid.getRevision(), uuid.getBranchUUID(), -1));
                                            } else if(reusableContainer != null && reusableContainer.getUUID() != null && _mdfContainer.mdfGetContained().size() == 1) {
                                                //a root became a normal element again
                                                if (reusableContainer.mdfGetInstances().size() > 1) {
                                                    ((MContainerTypeImpl) reusableContainer).mdfRemoveInstance((MContainerInstance) _mdfContainer);
                                                    reusableContainer = reusableContainer.clone();
                                                    reusableContainer.mdfAddInstance((MContainerInstance) _mdfContainer);
                                                }
                                                reusableContainer.setUUID(ComposedUUIDParser.composeUUID(null, true, reusableContainer.mdfGetObjectUUID(), uuid.getRevision(), uuid.getBranchUUID(), -1));
                                            }
                                        }
                                    }
                                } else if(_mdfContainer.mdfGetLocalReuseSequence() != uuid.getLocalReuseSequence() && uuid.isRoot()) {
                                    _mdfContainer.mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                }
                                // _uuid is still null during construction, so the revision/branch
                                // morph and related-object updates run only for later changes.
                                if (_uuid != null) { //don't do on construction
                                    MContainerType containerType = _mdfContainer.mdfGetContainerType();
                                    if (containerType != null && mdfIsMDFContainerRoot()) {
                                        // A root whose container type has a different revision or
                                        // branch morphs the whole instance to the new one.
                                        if(!ObjectUtils.equalsSafely(containerType.mdfGetRevision(), uuid.getRevision()) ||
                                           !ObjectUtils.equalsSafely(containerType.mdfGetBranch(), uuid.getBranchUUID())) {
                                            _mdfContainer.mdfMorphToRevisionBranch(uuid.getRevision(), uuid.getBranchUUID(), false);
                                        }
                                    }
                                    updateMDFContainerOfRelatedObjects(oldContainerInstance);
                                }
                            } else { //container is a container-type or not set
                                // This branch runs when _mdfContainer is not an instance; the cast
                                // holds only if every non-instance container is a container type,
                                // and null passes through.
                                MContainerType rootContainer = (MContainerType) _mdfContainer;
                                if (rootContainer != null) {
                                    // A root, or a current root with no context, re-keys the
                                    // container type to a root UUID with no context and reuse
                                    // sequence -1.
                                    if (uuid.isRoot() || (uuid.getContextUUID() == null && mdfIsMDFContainerRoot())) {
                                        String rootUUID = ComposedUUIDParser.composeUUID(null, true, uuid.getObjectUUID(), uuid.getRevision(), uuid.getBranchUUID(), -1);
                                        rootContainer = mdfInternalSwitchUUIDOfContainerType(uuid, rootContainer, rootUUID);
                                    } else if (uuid.getContextUUID() != null) { //container-type becomes obsolete
                                        rootContainer.mdfSetRoot(null);
                                        rootContainer.mdfRemoveContainedElement(referenceObject);
                                        if(rootContainer.mdfGetInstances() == null || rootContainer.mdfGetInstances().isEmpty()) {
                                            repository.removeReusableContainer(rootContainer);
                                        }
                                        _mdfContainer = null;
                                        rootContainer = null;
                                    }
                                }
                                // Everything below only runs when the new UUID has a context part;
                                // the object then always ends up in a container instance keyed by
                                // that context.
                                if(uuid.getContextUUID() != null) {
                                    if(rootContainer != null && uuid.isRoot() && rootContainer.mdfGetRoot() == referenceObject) {
                                        rootContainer.mdfSetRoot(null);
                                        rootContainer.mdfRemoveContainedElement(referenceObject);
                                    }
                                    boolean updateMDFOfRelated = false;
                                    MContainerInstance concreteInstance = mdfGetOutermostPackage().getReusedContainerByUUID(uuid.getContextUUID());
                                    if(concreteInstance != null) {
                                        if(uuid.isRoot()) {
                                            concreteInstance.mdfSetRoot(referenceObject);
                                            // A root whose own container type differs by UUID from
                                            // that of the existing instance moves the instance to
                                            // its own type, dropping an old type that is left
                                            // empty.
                                            if(referenceObject.getContainerType() != null && concreteInstance.mdfGetContainerType() != null &&
                                               concreteInstance.mdfGetContainerType().getUUID() != null && !concreteInstance.mdfGetContainerType().getUUID().equals(referenceObject.getContainerType().getUUID())) {
                                                MContainerType oldContainerType = concreteInstance.mdfGetContainerType();
                                                ((MContainerTypeImpl) oldContainerType).mdfRemoveInstance(concreteInstance);
                                                if(oldContainerType.mdfGetInstances().isEmpty()) {
                                                    repository.removeReusableContainer(oldContainerType);
                                                }
                                                referenceObject.getContainerType().mdfAddInstance(concreteInstance);
                                            }
                                            Class rootType = referenceObject.mdfGetInterfaceClass().asSubclass(MDFObject.class);
                                            ((MContainerImpl) concreteInstance).mdfSetRootType(rootType);
                                            concreteInstance.mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                        } else if(repository.isFixingRevisionBranch4NonVersionObjects()) {
                                            if(concreteInstance.mdfGetContainerType() != null) {
                                                //ensure that new objects receive the same revision/branch as the existing ones if they're regular
                                                ComposedUUID regularUUID = uuid.clone();
                                                regularUUID.setRevision(concreteInstance.mdfGetContainerType().mdfGetRevision());
                                                regularUUID.setBranchUUID(concreteInstance.mdfGetContainerType().mdfGetBranch());
                                                newUUID = regularUUID.toString();
                                            }
                                        }
                                        // An instance without a type is attached to the current
                                        // container type, and with fixing on, all contained
                                        // objects are rewritten to the type's revision and branch
                                        // without further checks.
                                        if(rootContainer != null && concreteInstance.mdfGetContainerType() == null) {
                                            rootContainer.mdfAddInstance(concreteInstance);
                                            if(repository.isFixingRevisionBranch4NonVersionObjects()) {
                                                for(MDFObject containedObject : (Collection<MDFObject>) concreteInstance.mdfGetContained()) {
                                                    ComposedUUID regularUUID = ComposedUUIDParser.parseComposedUUID(containedObject.getUUID());
                                                    regularUUID.setRevision(rootContainer.mdfGetRevision());
                                                    regularUUID.setBranchUUID(rootContainer.mdfGetBranch());
                                                    ((MDFObjectImpl) containedObject).mdfInternalSetUUIDWithoutCheck(regularUUID.toString());
                                                }
                                            }
                                        } else if(uuid.isRoot() && rootContainer == null && concreteInstance.mdfGetContainerType() == null) {
                                            String versionId = getVersionId(uuid);
                                            MContainerType reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionId);
                                            if(reusableContainer == null) {
                                                MContainerType newType = createContainerType();
                                                if(newType != null) {
                                                    newType.mdfAddInstance(concreteInstance);
                                                    newType.setUUID(versionId);
                                                    newType.mdfSetBranch(uuid.getBranchUUID());
                                                    newType.mdfSetRevision(uuid.getRevision());
                                                    mdfGetOutermostPackage().addReusableContainer(newType);
                                                }
                                            } else {
                                                reusableContainer.mdfAddInstance(concreteInstance);
                                            }

                                        } else if(concreteInstance.mdfGetContainerType() != null && rootContainer != null && concreteInstance.mdfGetContainerType() != rootContainer) {
                                            //concrete instance and root container belong to different container-types
                                            Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}",
                                                            new Object[]{ concreteInstance, rootContainer, concreteInstance.mdfGetContainerType()});
                                        } else if(uuid.isRoot() && repository.getUndoManager() != null && (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing())) {
                                            //fix revision and branch of the container-type during undo/redo
                                            MContainerType containerType = concreteInstance.mdfGetContainerType();
                                            if(containerType != null && (!ObjectUtils.equalsSafely(containerType.mdfGetRevision(), uuid.getRevision()) ||
                                                                         !ObjectUtils.equalsSafely(containerType.mdfGetBranch(), uuid.getBranchUUID()))) {
                                                containerType.mdfSetBranch(uuid.getBranchUUID());
                                                containerType.mdfSetRevision(uuid.getRevision());
                                            }
                                        }
                                    } else if(rootContainer != null && mdfIsPossibleMDFContainerRoot()) {
                                        concreteInstance = rootContainer.mdfNewInstance();
                                        concreteInstance.mdfSetRoot(referenceObject);
                                        ((MContainerInstanceImpl) concreteInstance).mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                        concreteInstance.setUUID(uuid.getContextUUID());
                                        mdfGetOutermostPackage().addReusedContainer(concreteInstance);
                                    } else { //no container instance exists yet for the context
                                        String versionId = getVersionId(uuid);
                                        // For a root the instance is either built by
                                        // handleMDFContainerCreation or created from the existing
                                        // type; the code after it assumes the context lookup now
                                        // finds an instance that has a type.
                                        if(uuid.isRoot() && mdfIsPossibleMDFContainerRoot()) {
                                            MContainerType reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionId);
                                            if(reusableContainer == null) {
                                                handleMDFContainerCreation((MDFOutermostPackageImpl) mdfGetOutermostPackage(), reusableContainer, true, uuid.getContextUUID());

                                            } else {
                                                MContainerInstance newInstance = reusableContainer.mdfNewInstance();
                                                newInstance.setUUID(uuid.getContextUUID());
                                                newInstance.mdfSetRoot(referenceObject);
                                                newInstance.mdfAddContainedElement(referenceObject);
                                                repository.addReusedContainer(newInstance);
                                                _mdfContainer = newInstance;
                                                repository.assureCorrectRootType(reusableContainer);
                                            }
                                            //re-register the container-type of the concrete instance under the version id
                                            concreteInstance = mdfGetOutermostPackage().getReusedContainerByUUID(uuid.getContextUUID());
                                            MContainerType oldType = concreteInstance.mdfGetContainerType();
                                            // The type is removed before its UUID changes and
                                            // added again after, so the package lookup by UUID
                                            // stays keyed correctly.
                                            mdfGetOutermostPackage().removeReusableContainer(oldType);
                                            oldType.setUUID(versionId);
                                            mdfGetOutermostPackage().addReusableContainer(oldType);
                                            oldType.mdfSetBranch(uuid.getBranchUUID());
                                            oldType.mdfSetRevision(uuid.getRevision());
                                            ((MContainerInstanceImpl) concreteInstance).mdfSetLocalReuseSequence(uuid.getLocalReuseSequence());
                                            // The new instance may replace the container of
                                            // related objects, so they are updated after this
                                            // object has been added.
                                            updateMDFOfRelated = true;
                                        } else {
                                            MContainerType reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionId);
                                            // A non-root object with no instance for its context
                                            // gets a new one, attached to the version's type only
                                            // if that type already exists.
                                            concreteInstance = new MContainerInstanceImpl<MDFObject>(MDFObject.class, mdfGetOutermostPackage());
                                            if(reusableContainer != null) {
                                                reusableContainer.mdfAddInstance(concreteInstance);
                                            }
                                            concreteInstance.setUUID(uuid.getContextUUID());
                                            if(uuid.isRoot()) {
                                                concreteInstance.mdfSetRoot(referenceObject);
                                            }
                                            mdfGetOutermostPackage().addReusedContainer(concreteInstance);
                                        }
                                    }
                                    //assign instance to object
                                    _mdfContainer = concreteInstance;
                                    //ensure that the instance is also in its contained elements
                                    concreteInstance.mdfAddContainedElement(referenceObject);

                                    //finally update other objects if necessary
                                    if (updateMDFOfRelated) {
                                        updateMDFContainerOfRelatedObjects(null);
                                    }
                                }
                            }
                        }
                    }
                    // The final UUID is stored last, after all container changes, and may differ
                    // from the argument through a generated object part, recomposition or
                    // revision/branch fixing.
                    mdfInternalSetUUIDWithoutCheck(newUUID);
                    return null;
                }
            };
            try {
                // File objects are updated under their file lock unless moving files on UUID
                // change is disabled in the repository; all other objects run directly.
                if(repository.isMovingOfFileOnUuidChangeDisabled() || !(this instanceof MDFFileImpl2)) {
                    moveCallable.call();
                } else {
                    ((MDFFileImpl2)this).executeUnderFileLock(moveCallable);
                }
            } catch (Exception e) {
                // Failures are only logged, so callers never see an exception from this method.
                Log.logException("", e, new Object[0]);
            }
        }
    }

}
