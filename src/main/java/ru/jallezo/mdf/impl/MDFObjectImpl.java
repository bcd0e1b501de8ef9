package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFModifyCloneService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Objects;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.uuid.UUIDPool;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;
import almeRel.CheckedOutInDatabaseState;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import java.text.MessageFormat;
import java.util.Collections;
import javax.jmi.reflect.InvalidObjectException;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;
import java.lang.reflect.Field;
import java.util.LinkedList;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import almeRel.AdapterRegistry;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.RefuseReason;
import vellavex.mdf.ArtifactCloneKindEnum;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import ru.jallezo.mdf.ext.MDFFile2;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.utilities.uuid.UUIDUtility;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import java.util.EnumSet;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.utilities.concurrent.CallableAdapter;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import javax.jmi.model.AttributeKind;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import javax.jmi.model.Association;
import javax.jmi.reflect.RefPackage;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.GModelBridgeException;
import java.sql.Connection;
import java.sql.SQLException;
import javax.jmi.model.Tag;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFTag;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.reuseUnit.IReuseUnitService;
import java.util.Date;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import almeRel.ObjectFlagUtil;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.IAttributeCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.MDFObjectProxyKind;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import java.lang.reflect.InvocationTargetException;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.MDFFile;


/**
 * Base implementation for class MDFObject
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
	private static Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);
	private static Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);

    /**
     * Setter of the name uniqueness suffix, logged for undo.
     */
    @SuppressWarnings("deprecation")
    private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(
            MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);

	
	/**
	 * list of the internal attribute names
	 */
	public static final List<String> INTERNAL_ATTRIBUTES = new ArrayList<String>(Arrays.asList(new String[] {
			"UUID", "XMIID", "globalWorkingDirectory", "personalWorkingDirectory", "nameUniquenessSuffix" }));
	
	/**
	 * Runtime proxy class implementing MDFObject
	 */
	private static final Class<?> _proxyClass = Proxy.getProxyClass(MDFObject.class.getClassLoader(), MDFObject.class);

	/**
	 * Constructor of the proxy class taking an InvocationHandler
	 */
	private static final Constructor<MDFObject> _proxyConstructor;

	protected MDFClass _metaClass = null;

	private static Set<IMDFModifyCloneService> _modifyCloneServices;

	public static final Method _setAtMethod;
	public static final Method _addAtMethod;
	public static final Method _addMethod;
	public static final Method _removeAtMethod;
	public static final Method _removeMethod;

	private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;

	private static final Collection<String> currentVolatileAttributes;

	static
	{
		Constructor constructor = null;
		try
		{
			constructor = _proxyClass.getConstructor(new Class[] { InvocationHandler.class });
		}
		catch (NoSuchMethodException | SecurityException e)
		{
			Log.logException("", e);
		}

		// Stays null when the proxy class has no InvocationHandler constructor; the failure is
		// only logged, so users of _proxyConstructor must cope with null.
		_proxyConstructor = constructor;

		remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");
		recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");
		_setAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "setUndoRedo", int.class, Object.class);
		_addAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "addUndoRedo", int.class, Object.class);
		_addMethod = mdfGetMethod1(MDFFeatureListImpl.class, "add", Object.class);
		_removeAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "removeUndoRedo", int.class, Object.class);
		_removeMethod = mdfGetMethod1(MDFFeatureListImpl.class, "remove", Object.class);
		EMPTY_MDFOBJECT_ARRAY = new MDFObject[0];
		currentVolatileAttributes = new HashSet();
		currentVolatileAttributes.add("personalWorkingDirectory");
		currentVolatileAttributes.add("nameUniquenessSuffix");
		// These three names are the ones INTERNAL_ATTRIBUTES lists besides UUID and XMIID; UUID
		// and XMIID are kept out of the volatile set.
		currentVolatileAttributes.add("globalWorkingDirectory");
	}

	/** UUID of the object */
	protected String _uuid = null;

	/** the owning element when this element is contained within another element */
	protected Object _mdfElementOwner = null;

	/** indicates the role of the element within the owner collection */
	protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

	/** the xmi id of the object */
	protected String _xmiId;

	/** the container of this element when it is a container root */
	protected MContainer<?> _mdfContainer;

    private static Method remove_method;
    private static Method recover_method;

	public MDFObjectImpl(MDFOutermostPackageImpl mdfOutermostPackage)
	{
		// The delegated constructor passes createFixedUUID = true, so a new root gets a generated
		// fixed version UUID.
		this(mdfOutermostPackage, null, true, null);

		if (mdfOutermostPackage.hasReusableContainerSupport())
		{
			if (mdfIsPossibleMDFContainerRoot())
			{
				// The delegated constructor may already have created the container; this check
				// keeps a second one from being made.
				if (_mdfContainer == null)
				{
					handleMDFContainerCreation(mdfOutermostPackage, null, true, false);
				}
			}
		}
	}

	/**
	 * Creates an object with the given uuid and xmi id and enlists it in the repository
	 */
	public MDFObjectImpl(MDFOutermostPackageImpl mdfOutermostPackage, String uuid, String xmiId)
	{
		super(mdfOutermostPackage);

		// Shadow registration comes before enlisting, so the time slice sees the artifact before
		// the repository lists it under its UUID and XMI id.
		if (repository.isTimeSliceActive())
		{
			setShadowArtifact(true);
			repository.registerNewArtifactInTimeSlice(this);
		}
		_uuid = uuid;
		_xmiId = xmiId;
		repository.enlistArtifact(uuid, xmiId, this);
	}

	/**
	 * @deprecated use {@link #MDFObjectImpl(MDFOutermostPackageImpl, MContainerType, boolean, String)}
	 */
	@Deprecated
	protected MDFObjectImpl(MDFOutermostPackageImpl mdfOutermostPackage, MContainerType<?> owningContainerType, boolean createContainer,
		final boolean createFixedUUID)
	{
		super(mdfOutermostPackage);
		checkCreationRightsInRightsmanagement();
		repository.addRoot(getReferenceObjectForTimeSlice(this));
		if (mdfOutermostPackage.hasReusableContainerSupport())
		{
			if (mdfIsPossibleMDFContainerRoot())
			{
				handleMDFContainerCreation(mdfOutermostPackage, owningContainerType, createContainer, createFixedUUID);
			}
		}

		if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope())
		{
			this.setInScope(true);
		}

		fireCreated();
		logCreate();
		addToProxy(this);

	}

	public MDFObjectImpl(MDFOutermostPackageImpl mdfOutermostPackage, MContainerType<?> owningContainerType, boolean createContainer,
			String newObjectFixedVersion)
	{
		super(mdfOutermostPackage);
		// The memory check runs before any registration, so a failed check leaves no
		// half-registered artifact in the repository.
		repository.checkFreeMemoryForArtifactCreation(this.getEstimatedMemoryUsage());

		if (repository.isTimeSliceActive())
		{
			setShadowArtifact(true);
			repository.registerNewArtifactInTimeSlice(this);
		}
		
		checkCreationRightsInRightsmanagement();
		// Roots and the all-class set are registered through getReferenceObjectForTimeSlice, so an
		// active time slice records its reference object, not necessarily this one.
		repository.addRoot(getReferenceObjectForTimeSlice(this));
		repository.registerNewArtifactForMarkerAttributeReset(this);
		if (mdfOutermostPackage.hasReusableContainerSupport() && mdfIsPossibleMDFContainerRoot())
		{
			handleMDFContainerCreation(mdfOutermostPackage, owningContainerType, createContainer, newObjectFixedVersion);
		}

		if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope())
		{
			this.setInScope(true);
		}

		// Created events fire only after scope and container setup, so listeners see a fully
		// registered object; addToProxy runs last.
		fireCreated();
		logCreate();
		addToProxy(this);

	}

	/**
	 * @deprecated Use {@link #handleMDFContainerCreation(MDFOutermostPackageImpl, MContainerType, boolean, String)}
	 */
	@Deprecated
	protected void handleMDFContainerCreation(MDFOutermostPackageImpl mdfOutermostPackage, MContainerType<?> owningContainerType,
			boolean createContainer, final boolean createFixedUUID)
	{
		// With createFixedUUID false, the version stays null and the overload decides how to
		// version the container.
		String newObjectFixedVersion = null;
		if (createFixedUUID)
		{
			newObjectFixedVersion = UUIDFactory.createUUID();
		}

		handleMDFContainerCreation(mdfOutermostPackage, owningContainerType, createContainer, newObjectFixedVersion);

	}

	protected void handleMDFContainerCreation(MDFOutermostPackageImpl mdfOutermostPackage, MContainerType<?> owningContainerType,
			boolean createContainer, String newObjectFixedVersion)
	{
		// A null owning container type means the object is not added to any containing element.
		if (owningContainerType != null)
		{
			owningContainerType.mdfAddContainedElement(this);
		}
	}

	/**
	 * Adds an existing mdfobject to the proxy class
	 *
	 * @param element
	 */
	private void addToProxy(MDFObject element)
	{
		((MDFClassImpl) refGetClass()).addToAllClass(getReferenceObjectForTimeSlice(element));
	}
	
	private void removeFromProxy(MDFObject element)
	{
		((MDFClassImpl) refGetClass()).removeFromAllClass(getReferenceObjectForTimeSlice(element));
	}
	
	@Override
	public final void refDelete()
	{
		mdfDeleteInContext();
	}

	@Override
	public final String mdfGetTypeUUID()
	{
		return ComposedUUIDParser.extractObjectUUID(mdfGetUUID());
	}

	@Override
	public String mdfGetVersionID()
	{
		// Non-root objects take their version from their own composed UUID; container roots prefer
		// the container type's UUID when one is attached.
		if(!mdfIsMDFContainerRoot())
		{
			return ComposedUUIDParser.extractVersionID(mdfGetUUID());
		}
		else
		{
			MContainerType containerType = this.getContainerType();
			if(containerType == null)
			{
				return ComposedUUIDParser.extractVersionID(mdfGetUUID());
			}
			else
			{
				return containerType.getUUID();
			}
		}
	}

	@Override
	public String mdfGetRevision()
	{
		// Revision and branch come from the container type when one exists, otherwise they are
		// parsed from the object's composed UUID.
		MContainerType containerType = getContainerType();

		if(containerType != null)
		{
			return containerType.mdfGetRevision();
		}
		else
		{
			return ComposedUUIDParser.extractRevision(mdfGetUUID());
		}
	}

	@Override
	public String mdfGetBranch()
	{
		MContainerType containerType = getContainerType();

		if(containerType != null)
		{
			return containerType.mdfGetBranch();
		}
		else
		{
			return ComposedUUIDParser.extractBranchUUID(mdfGetUUID());
		}
	}

	/**
	 * Returns null when the object has no MDF container, which sends callers back to UUID parsing.
	 */
	private MContainerType<?> getContainerType()
	{
		if (mdfGetMDFContainer() != null)
		{
			return mdfGetMDFContainer().mdfGetContainerType();
		}
		else
		{
			return null;
		}
	}

	@Override
	public String mdfGetReusageUUID()
	{
		return ComposedUUIDParser.extractContextUUID(mdfGetUUID());
	}
	
	@Override
	public String mdfGetBranchDisplayName()
	{
		String branchUUID = mdfGetBranch();
		String branchName = repository.getBranchName(branchUUID);
		
		// Falls back to the raw branch UUID when the repository has no name for it.
		if(branchName == null)
		{
			return branchUUID;
		}
		else
		{
			return branchName;
		}
	}
	
	/**
	 * Unlike mdfGetBranchDisplayName, returns null when no branch name is known.
	 */
	public String mdfGetBranchNameNoDefault()
	{
		String branchUUID = mdfGetBranch();
		String branchName = repository.getBranchName(branchUUID);
		
		return branchName;
	}

	public final void mdfChangeLocalReuseSequence(int newLRS)
	{	
		// An object without a UUID has no sequence to change; the call does nothing.
		if(mdfGetUUID() == null)
		{
			return;
		}
		
		// Only container roots carry a local reuse sequence; for other objects the call does
		// nothing.
		if(mdfIsMDFContainerRoot())
		{		
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(mdfGetUUID());
	
			// Rewrites the UUID only on a real change, skipping the validation of
			// mdfInternalSetUUID via the no-check setter.
			if (composedUUID.getLocalReuseSequence() != newLRS)
			{
				composedUUID.setLocalReuseSequence(newLRS);
				mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}
	
			// The container's sequence is checked on its own, so UUID and container are brought
			// into line even when only one of them differs.
			if (mdfGetMDFContainer().mdfGetLocalReuseSequence() != newLRS)
			{
				mdfGetMDFContainer().mdfSetLocalReuseSequence(newLRS);
			}
		}
	}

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
                    ((MDFFileImpl2)this).runWithUuidChangeHandling(moveCallable);
                }
            } catch (Exception e) {
                // Failures are only logged, so callers never see an exception from this method.
                Log.logException("", e, new Object[0]);
            }
        }
    }

	/**
	 * The clone keeps setRoot(true) from changing the caller's UUID; the version id is read from
	 * the root form.
	 */
	private String getVersionId(ComposedUUID uuid) {
		ComposedUUID composedUUID = uuid.clone();
		composedUUID.setRoot(true);
		return composedUUID.getVersionID();
	}
	
	/**
	 * Time-slice mode: a non-shadow object does no work itself and forwards the call to its shadow
	 * artifact, created on demand because this is a write.
	 */
	public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID uuid, MContainerType<?> currentContainerType, String targetContainerUUID) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				return refObject.
						mdfInternalSwitchUUIDOfContainerType(uuid, 
															 currentContainerType, 
															 targetContainerUUID);
			}
		}			
		
		MContainerType<?> newContainerType = currentContainerType;
		
		// check if the selected container has reusable support
		MContainerType<?> reusableContainer = this.mdfGetOutermostPackage().getReusableContainerByUUID(targetContainerUUID);
		
		// remember whether this object is the container root and which elements the container holds
		boolean isContainerRoot = this == this._mdfContainer.mdfGetRoot();
		MDFObject[] containedObjects = this._mdfContainer.mdfGetContained().toArray(new MDFObject[0]); 
		
		// remove current reusable container reference
		if (currentContainerType.mdfGetInstances().size() == 0) {
			this.mdfGetOutermostPackage().removeReusableContainer(currentContainerType);
		} else {
			// the container type is still in use: continue with a copy of it
			newContainerType = (MContainerType<?>) currentContainerType.clone();
			
			// The cloned type keeps the old root type. It is widened to this object's interface
			// only when that interface is not already assignable to it.
			Class<? extends MDFObject> mdfinterface = this.mdfGetInterfaceClass().asSubclass(MDFObject.class);
			if (!newContainerType.mdfGetRootType().isAssignableFrom(mdfinterface)) {
				((MContainerTypeImpl<?>) newContainerType).mdfSetRootType(mdfinterface);
			}			
			
			// set the referenced root object of the copied container type
			newContainerType.mdfSetRoot(this);
		}
		
		// With a reusable container for the target UUID, this object joins that container and the
		// copy prepared above is replaced. Without one, the prepared type takes the target UUID
		// together with the revision and branch of the given composed UUID.
		if (reusableContainer != null) {
			// allow reusable container transitions only for root objects without composite
			if (this.refImmediateComposite() == null) {
				this._mdfContainer = reusableContainer;
				
				// assure correct root type
				if (!this.mdfGetInterfaceClass().asSubclass(MDFObject.class).equals(this._mdfContainer.mdfGetRootType())) {
					this.repository.assureCorrectRootType(reusableContainer);
				}
				
				// set the referenced root object and move the contained elements
				if (isContainerRoot) {
					this._mdfContainer.mdfSetRoot(this);
					this._mdfContainer.mdfAddAllToContainedElement(Arrays.asList(containedObjects));
				}
				
				newContainerType = reusableContainer;
			}
		} else {
			newContainerType.mdfSetRevision(uuid.getRevision());
			newContainerType.mdfSetBranch(uuid.getBranchUUID());
			newContainerType.setUUID(targetContainerUUID);
			Class<? extends MDFObject> clazz = this.mdfGetInterfaceClass().asSubclass(MDFObject.class);
			((MContainerTypeImpl<?>) newContainerType).mdfSetRootType(clazz);
			newContainerType.castTo(clazz);
		}

		// register reusable container if not already registered		
		if (this.mdfGetOutermostPackage().getReusableContainerByUUID(newContainerType.getUUID()) == null) {
			this.mdfGetOutermostPackage().addReusableContainer(newContainerType);
		}
		
		return newContainerType;
	}

	/**
	 * Sets the UUID of an artifact.
	 */
	public void mdfInternalSetUUIDWithoutCheck(String inUUID) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				refObject.mdfInternalSetUUIDWithoutCheck(inUUID);
				return;
			} 
		}
		
		mdfInternalSetUUIDWithoutCheck(inUUID, setuuid_method); 
	}

	/**
	 * Sets the UUID of an artifact and logs the change through the given setter method.
	 */
	private void mdfInternalSetUUIDWithoutCheck(String inUUID, Method setUUIDMethod) {

		// nothing to do while UUIDs are disabled
		if (this.repository.areUUIDsDisabled())
			return;

		// Setting the same value, including null to null, is a no-op and logs nothing.
		if (ObjectUtils.equalsSafely(this._uuid, inUUID)) {
			return;
		}

		// Uniqueness is checked before anything is logged or delisted, so a duplicate leaves the
		// object and the index unchanged.
		if (this.repository.getLoadedUUID2MDFObject().get(inUUID) != null) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + inUUID + " already exists in the repository");
		}

		// The flags tell the property log which side of the change is null: clearing has no new
		// value, and a first assignment has no old value.
		boolean newValueAvailable = true;
		boolean oldValueAvailable = true;
		if (inUUID == null && this._uuid != null) {
			newValueAvailable = false;
		} else {
			if (inUUID != null && this._uuid == null) {
				oldValueAvailable = false;
			}
		}
		logPropertySet(setUUIDMethod, this._uuid, inUUID, newValueAvailable, oldValueAvailable);

		// Delisting must happen while _uuid still holds the old value, because the index is keyed
		// by it; the new value is enlisted after the assignment below.
		if (this._uuid != null)
			this.repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
		String localOldVal = this._uuid;

		// UUID strings are pooled, so equal UUIDs share one instance.
		this._uuid = UUIDPool.add(inUUID);

		// *** enlist new modification - renamed UUID ***
		if (this.repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			if (inUUID != null) {
				if (!this.refIsNewObject()) {
					this.repository._ignoreCheckInStatedAndLocksResult.putChangedUUID(localOldVal, inUUID);

					if (this.repository.isCheckLockState() && !this.refIsLockedByCurrentUser()) {
						this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
					}

					// in case revision or branch changes the check out state is carried over
					if (UUIDCompareUtil.isRevisionChanged(this._uuid, localOldVal) || UUIDCompareUtil.isBranchChanged(this._uuid, localOldVal)) {
						Set<MDFObject> result = new HashSet<MDFObject>();
						MDFObjectUtil.collectInstanceOfOrRequiredCheckout(this, result);
						this.repository._ignoreCheckInStatedAndLocksResult.removeMissingArtifactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
						for (Iterator<MDFObject> iter = result.iterator();iter.hasNext();) {
							MDFObject modifiable = iter.next();
							// skip artefacts whose uuid has been changed
							if(this.repository._ignoreCheckInStatedAndLocksResult.getChangedUUIDMapNewToOld().get(modifiable.getUUID()) == null ){
							    this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(modifiable), ModifiableState.CHECKED_OUT);
							}
						}	
					}					
				} 
			}
		}

		if (this._uuid != null)
			this.repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));

		// A first assignment is logged as a creation rather than an attribute change, and no
		// property event is fired for it.
		if (localOldVal != null) {
			mdfChangeLogAttributeChange(this, "UUID", AttributeKindEnum.UUID_ATTRIBUTE, localOldVal, inUUID);
			firePropertySet("uuid", AttributeKindEnum.UUID_ATTRIBUTE, localOldVal, inUUID);
		} else {
			mdfChangeLogCreateChange(this, inUUID, this._xmiId);
			// create event subsumes property set event.
		}

		return;
	}

	// Implementation of MDFObject interface

	public final void mdfInternalSetUUID(String inUUID) {
		// Delegates to the two-argument overload, which is declared in a superclass.
		mdfInternalSetUUID(inUUID, true);
	}

	@Override
	public boolean mdfIsRemoved() {
		// The read lock is taken before looking up the shadow and released before delegating, so
		// the lock is not held across the nested call. When no shadow exists yet, this object's
		// own flag is read under the lock.
		if (this.repository.isTimeSliceActive() && !isShadowObject()) {
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl refObj = getShadowArtifact(this, false);
			if (refObj != null) {
				releaseTimeSliceReadLock();
				return refObj.mdfIsRemoved();
			}			
		}
		
		try {
			return isRemoved();
		} finally {
			releaseTimeSliceReadLock();
		}		
	}

	public final void internalUndoRemove() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				refObject.internalUndoRemove();
				return;
			} 
		}				
		
		// Undo of a removal re-enlists the root and the UUID and xmi.id indexes, then logs a
		// create change so the change log balances the earlier delete.
		operationStarted();
		try {
			setRemoved(false);
			((CheckedOutInDatabaseState) this).setScheduledForRemove(false);
			
            MDFObject mdfObject = getReferenceObjectForTimeSlice(this);
            this.repository.addRoot(mdfObject);
            
            if (this._uuid != null) {
            	this.repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
            	this.repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
            }
			fireCreated();
			addToProxy(this);
            mdfChangeLogCreateChange(this, this._uuid, this._xmiId);
		} finally {
			operationFinished();
		}
	}

	public final void internalRedoRemove() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				refObject.internalRedoRemove();
				return;
			} 
		}				
		
		operationStarted(true);
		try {
			// The ids are saved first because they are cleared to null below and the delete change
			// still needs the old values.
			String localOldUUID = this._uuid;
			String localOldXmiId = this._xmiId;
			this.repository.removeRoot(getReferenceObjectForTimeSlice(this));

			setRemoved(true);

			fireRemoved();

			// clear uuid and xmi.id of the removed object
			mdfInternalSetUUID(null);
			mdfInternalSetXmiId(null);

			// adjust reusable container settings
			if (this.mdfGetOutermostPackage().hasReusableContainerSupport() && this._mdfContainer != null) {
				if (this.mdfIsMDFContainerRoot()) {
					MContainerType<?> containerType = this._mdfContainer.mdfGetContainerType();
					((MContainerImpl<?>) this._mdfContainer).mdfInternalRemoveContainer();
					this._mdfContainer.setUUID(null);
					this._mdfContainer = null;
					// clear container type in case there are no more containers, instances or containments
					if (containerType != null && 
						containerType.mdfGetContainedSize() == 0 && 
						containerType.mdfGetChildContainer().size() == 0 &&
						containerType.mdfGetInstances().size() == 0) {
						((MContainerImpl<?>) containerType).mdfInternalRemoveContainer();
						containerType.setUUID(null);
					}
				} else {
					// delete from mdf containment list
					this._mdfContainer.mdfRemoveContainedElement(this);
					// remove container reference
					this._mdfContainer = null;
				}
			}
			
			// remove the removed item from the proxy map
			this.removeFromProxy(this);

			// log the deletion in the change log
            mdfChangeLogDeleteChange(this, localOldUUID, localOldXmiId);
            
		} finally {
			operationFinished();
		}
	}

	@Override
	public Set<MDFObject> mdfGetElementContents() {		
		// With dynamic loading active, this loads one level of the composition tree. The base
		// implementation then returns an empty set.
		IMDFModelAccess persiStore = this.mdfGetOutermostPackage().getDB();
		if (persiStore != null && persiStore.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			IDynamicLoadService dbLayer = persiStore.getDynamicLoadService();
			if(dbLayer != null){
				dbLayer.loadCompositionTree(null, this, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
			}
		}
		return new LinkedHashSet<MDFObject>();
	}

	@Override
	public boolean mdfContainsInvisbleElementContents() {
		// all contents are visible by default
		return false;
	}
	
	/**
	 * True when any non-root child, or any deeper non-root descendant, cannot be read. Contents
	 * are read with authority checks off, so unreadable elements appear as no-read proxies whose
	 * UUID tells whether they are roots.
	 */
	public boolean mdfContainsInvisibleNonVersionRootChildren() {
		try {
	        Set<Object> elements = null;
	        
			// read the contents with authority management disabled
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository.execWithAuthorityManagementDisabled()) {
				elements = this.mdfGetInternalElementContents();
			}
			
			for (Object current : elements) {
				if (current instanceof MDFNoReadAccessProxy) {
					MDFNoReadAccessProxy proxy = (MDFNoReadAccessProxy) current; 
					ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(proxy.getUuid());
					if (!composedUUID.isRoot())
						return true;
				} else {
					
					if (current instanceof MDFObject) {
						MDFObject deleg = (MDFObject) current;
						// Version roots and their subtrees are not examined.
						if (deleg.mdfIsMDFContainerRoot()) {
							// version root elements are skipped
							continue;
						}					
						if (!deleg.hasReadAccess()) {
							return true;
						} else {
							if (((MDFObjectImpl) deleg).mdfContainsInvisibleNonVersionRootChildren()) {
								return true;
							}
						}
					}
				} 
			}
			
			return false;	
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}	
	

	@Override
	public int mdfGetElementContentSize() {
		Set<Object> objects = mdfGetInternalElementContents();
		// A null contents set counts as size 0.
		return objects == null ? 0 : objects.size();
	}
	
	/**
	 * Returns elements that are already loaded.
	 */
	@Override
	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet<MDFObject>();
	}

	public Set<Object> mdfGetInternalElementContents() {
		return new HashSet<Object>();		
	}

	protected void mdfInternalAddLoadedArtifact(Object deleg, Set<MDFObject> target) {
		if (deleg instanceof MDFObject) {
			target.add((MDFObject) deleg);
		}
	}

	protected void mdfInternalAddLoadedArtifactList(Collection<?> contained, Set<MDFObject> target) {
		// A null collection adds nothing; any non-null argument must be an MDFListImpl, and only
		// MDFObject entries are added.
		MDFListImpl<?> list = (MDFListImpl<?>) contained;
		if (list != null) {
			for (Iterator<?> iter = list.internalGetList().iterator();iter.hasNext();) {
				Object deleg = iter.next();
				if (deleg instanceof MDFObject) {
					target.add((MDFObject) deleg);
				}
			}
		}
	}
	
	@Override
	public final MDFObject refImmediateComposite() {
		
		// Reads in time-slice mode go to an existing shadow when there is one, without creating
		// it.
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl refObj = getShadowArtifact(this, false);
				if (refObj != null) {
					releaseTimeSliceReadLock();
					return refObj.refImmediateComposite();					
				}
			}
		}
		
        try {
    		// An owner that is not an MDFObject is reported as no composite.
    		if (this._mdfElementOwner instanceof MDFObject)
    			return (MDFObject) this._mdfElementOwner;
    		else
    			return null;
        } finally {
			releaseTimeSliceReadLock();
        }
		
	}

	@Override
	public final RefObject refOutermostComposite() {
		// Walks owner links up to the object that has no composite; this object itself is returned
		// when it has none.
		RefObject current = this;
		while (current.refImmediateComposite() != null)
			current = current.refImmediateComposite();
		return current;
	}
	
	@Override
	public String mdfGetImmediateCompositeAttribute() {
		if (this._mdfElementOwnerRelationInfo != null)
			return this._mdfElementOwnerRelationInfo.getOppositeRoleName();
		else
			return null;
	}
	

	@Override
	public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
		return this._mdfElementOwnerRelationInfo;
	}

	/**
	 * Generates xmiid for Object and assignes it to the property
	 */
	@Override
	public String mdfGenXmiId() {
		// An existing xmi.id is returned unchanged; a new one is generated only when none is set.
		String xmiid = mdfGetXMIID();
		if (xmiid == null) {
			if (this.repository.isTimeSliceActive()) {
				try {
					// The failure is logged with the element type to help locate the caller, then
					// rethrown.
					checkTimeSliceTransaction(true);
				} catch (MDFMissingTimeSliceWriteTransactionException e) {
					Log.errorMessage("Missing time slice transaction for an artifact of: {0} ", new Object[]{refMetaObject().refGetElementName()});
					throw e;
				}
				if (!isShadowObject()) {
					MDFObjectImpl refObject = getShadowArtifact(this, true);
					return refObject.mdfGenXmiId();
				} 
			}
			
			xmiid = this.repository.generateXmiId();
			mdfSetXmiId(xmiid);
		}
		return xmiid;
	}

	public String mdfGetXMIID() {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MDFObjectImpl refObj = getShadowArtifact(this, false);
				if (refObj != null) {
					releaseTimeSliceReadLock();
					return refObj.mdfGetXMIID();
				}
			}
		}
		
		try {
			return this._xmiId;
		} finally {
			releaseTimeSliceReadLock();
		}		
	}

	@Override
	public void mdfSetXmiId(String inXmiId) {
		
		if (this.repository.isTimeSliceActive()) {
			checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MDFObjectImpl refObject = getShadowArtifact(this, true);
				refObject.mdfSetXmiId(inXmiId);
				return;
			} 
		}				
		
		this.checkExists();

		// The public setter assigns only once and ignores null. Renaming or clearing goes through
		// mdfInternalSetXmiId.
		if (this._xmiId != null) {
			throw new IllegalStateException("xmi.id already assigned to this element");
		}

		if (inXmiId == null) {
			return; // just ignore NULL xmi.ids
		}

		mdfInternalSetXmiId(inXmiId);
	}

	public final void mdfInternalSetXmiId(String inXmiId) {
		try {
			if (this.repository.isTimeSliceActive()) {
				checkTimeSliceTransaction(true);
				if (!isShadowObject()) {
					MDFObjectImpl refObject = getShadowArtifact(this, true);
					refObject.mdfInternalSetXmiId(inXmiId);
					return;
				} 
			}				
			
			// Dynamic loading and scope are disabled so the duplicate lookup and index updates
			// below do not load further data or get filtered by scope.
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = this.repository.execWithDynamicLoadDisabled()) 
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = this.repository.getMdfScopeHandler().execWithDisabledScope()) 
				{
					String localXmiId = this._xmiId;
					if (inXmiId != null ? !inXmiId.equals(localXmiId) : localXmiId != null) {
						boolean newValueAvailable = true;
						boolean oldValueAvailable = true;
						if (inXmiId == null && this._xmiId != null) {
							newValueAvailable = false;
						} else {
							if (inXmiId != null && this._xmiId == null) {
								oldValueAvailable = false;
							}
						}
						// A duplicate is rejected before logging or delisting, so the object keeps
						// its old id.
						if (inXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(inXmiId)) {
							throw new MDFDuplicateXMIIDException("Element with xmi id: " + inXmiId + " already exists in the repository");
						}
						logPropertySet(setxmiid_method, this._xmiId, inXmiId, newValueAvailable, oldValueAvailable);
						if (this._xmiId != null)
							this.repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
						
						String localOldXmiId = this._xmiId;
						if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
							// Rename tracking applies only to persisted objects that are not
							// removed; new objects have no stored xmi.id to map from.
							if (!this.refIsNewObject() && !this.refIsRemoved()) {
								this.repository._ignoreCheckInStatedAndLocksResult.putChangedXMIID(localOldXmiId, inXmiId);
								if (this.repository.isCheckAccess() && this.repository.isCheckLockState() && !this.refIsLockedByCurrentUser()) {
									this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
											ModifiableState.LOCKED);
								}
							}
						}
						
						this._xmiId = inXmiId;
						if (inXmiId != null)
							this.repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
						// A first xmi.id is logged as a creation together with the current UUID; a
						// change of an existing id is logged as an attribute change.
						if (localOldXmiId != null) {
							mdfChangeLogAttributeChange(this, "XMIID", AttributeKindEnum.XMIID_ATTRIBUTE, localOldXmiId,
									inXmiId);
							firePropertySet("xmiid", AttributeKindEnum.XMIID_ATTRIBUTE, localOldXmiId, inXmiId);
						} else {
							mdfChangeLogCreateChange(this, this._uuid, inXmiId);

							// create event subsumes property set event.
						}
					}
				} 
			} 
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		// An object without an owner has no composition entry to remove.
		if(this._mdfElementOwner != null){
			// remove entry in composition
			((MDFObject)this._mdfElementOwner).refDereferenceRefObject(this._mdfElementOwnerRelationInfo.getOppositeRoleName() ,this);
		}
	}

    /**
     * Changes the owner (container) of this object and keeps the roots list, container hierarchy,
     * scope and database notification in step. Passing null detaches the object and makes it a
     * root again. Throws if null is passed while the object has no owner.
     */
    public final void mdfSetElementOwner(Object mdfelementcontainer, MDFRelationInfo relationInfo)
    {
        // During an active time slice a non-shadow object never changes itself; the call is
        // forwarded to its shadow artifact, which is created if needed.
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(true);
            if ( !isShadowObject() )
            {
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, true);
                refShadowObject.mdfSetElementOwner(mdfelementcontainer, relationInfo);
                return;
            }
        }
        
        // Same owner with the same relation info, or with no recorded relation info, leaves
        // everything untouched, so nothing is fired and no roots or scope change.
        if ( mdfelementcontainer == _mdfElementOwner &&  
             ( _mdfElementOwnerRelationInfo==null ||
                    relationInfo == _mdfElementOwnerRelationInfo
               ) 
             )
        {
            return; // nothing to do.
        }
        
        if ( mdfelementcontainer == null && _mdfElementOwner == null )
        {
            throw new RuntimeException("Attempt to clear ownership of non owned element.");
        }
        else if ( mdfelementcontainer == null  && _mdfElementOwner instanceof MDFObject)
        {
            // The previous owner is remembered before the fields are cleared, so a later move can
            // still find where the element came from. The matching removeLastParentObject runs at
            // the end of a re-parenting.
            if ( repository.hasReusableContainerSupport() )
            {
                 // Remember the previous owner as the last parent object.
                if ( !repository.isExtendedMoveDisabled() ) repository.storeLastParentObject(this,(MDFFeatured)_mdfElementOwner);
                if ( mdfIsMDFContainerRoot() )
                {
                    MContainer container = mdfGetMDFContainer();
                    container.mdfSetParentContainer( null );
                }
            }            
            _mdfElementOwner = null;
            _mdfElementOwnerRelationInfo = null;
            // A detached element becomes a root; the time slice reference object is registered
            // rather than a shadow.
            repository.addRoot(getReferenceObjectForTimeSlice(this));
            repository.containerChanged(this);
            return;
        }
        else
        {
            // change element owner

            if ( _mdfElementOwner != null && 
                (_mdfElementOwner != mdfelementcontainer || 
                 _mdfElementOwnerRelationInfo==null || 
                 relationInfo != _mdfElementOwnerRelationInfo ) &&
                !(_mdfElementOwner instanceof MDFObjectProxy)
                )
            {
                final MDFObject refPackageElementOwner = (MDFObject)_mdfElementOwner;
                refPackageElementOwner.refDereferenceRefObject(_mdfElementOwnerRelationInfo.getOppositeRoleName(),this);
            }
            
            // This runs before _mdfElementOwner is reassigned, because the comparison needs the
            // old owner. The container's parent is only relinked when the new owner is a real
            // MDFObject.
            if ( mdfIsMDFContainerRoot() && 
                 _mdfElementOwner != mdfelementcontainer &&
                    mdfelementcontainer instanceof MDFObject 
                )
            {
                MContainer container = mdfGetMDFContainer();
                container.mdfSetParentContainer(((MDFObject)mdfelementcontainer).mdfGetMDFContainer());
            }
            
            _mdfElementOwner = mdfelementcontainer;
            _mdfElementOwnerRelationInfo = relationInfo;
            
            // With automatic checkin propagation, a checked-out child placed under a parent that
            // is not checked out is queued for checkin together with it.
            if ( !repository.isCheckAccess() && 
                repository.isAutomaticallyPropagateCheckinFromParent() && 
                _mdfElementOwner instanceof MDFObject &&
                !((MDFObject)_mdfElementOwner).isCheckedout() &&
                (isCheckedout() || isCheckedoutInDatabase())
                )
            {
                repository.addObjectToCheckin(this);
            }
            
            repository.removeRoot(getReferenceObjectForTimeSlice(this));
        }
        
        final IMDFScopeHandler handler = repository.getMdfScopeHandler();
        // New artifacts are added to the active scope only outside undo and redo, so replaying
        // history does not change scope membership.
        if ( handler.isAddingNewArtifactsToScope() && 
             !MDFScopeUtil.isInScopeFlagSet( mdfelementcontainer ) &&
             (repository.getUndoManager() == null || !repository.getUndoManager().isRedoing()) &&
             (repository.getUndoManager() == null || !repository.getUndoManager().isUndoing()) )
        {
            handler.addToScope(Collections.singleton(this), true, handler.getActiveScopeUUID());
        }

        repository.containerChanged(this);
        // The database is told about the new container only outside undo and redo, while the
        // repository is always told.
        if ( repository.hasReusableContainerSupport() &&
             ( repository.getUndoManager() == null ||
             (!repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing()) ) ) 
        {
            repository.getDB().containerChanged(this);
        }
        

        if ( repository.hasReusableContainerSupport()&& !repository.isExtendedMoveDisabled() ) repository.removeLastParentObject(this);
    }
    
    @Deprecated
    public final void mdfSetElementContainer(MDFFeatured pContainer, String aRoleName)
    {
        mdfSetElementOwner(pContainer,new MDFRelationInfo((short) 0,aRoleName,""));
    }
    
    @Override
    public final String mdfGetUUID()
    {
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(false);
            if ( !isShadowObject() )
            {
                // The read lock is released before delegating to the shadow; on every other path
                // the finally block releases it.
                aquireTimeSliceReadLock();
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, false);
                if ( refShadowObject != null )
                {
                    releaseTimeSliceReadLock();
                    return refShadowObject.mdfGetUUID();
                }
            }
        }
        try
        {
            if ( repository.areUUIDsDisabled() )
            {
                return mdfGetXMIID();
            }

            return _uuid;
        }
        finally
        {
            releaseTimeSliceReadLock();
        }
    }

    @Override
    public void mdfSetUUID(String uuid)
    {
        if ( repository.isTimeSliceActive() )
        {
            checkTimeSliceTransaction(true);
            if ( !isShadowObject() )
            {
                final MDFObjectImpl refShadowObject = getShadowArtifact(this, true);
                refShadowObject.mdfSetUUID(uuid);
                return;
            }
        }
        
    	checkExists();

    	//@todo cache mdfGetTypeUUID()

    	if(_uuid != null && !"null".equals(mdfGetTypeUUID())
            && !"".equals(mdfGetTypeUUID())
            && mdfGetTypeUUID() != null)
        {
    		throw new IllegalStateException("UUID already assigned to this element");
        }

    	if(uuid == null) // a null UUID is ignored
        {
    		return;
        }

    	mdfInternalSetUUID(uuid);
    }

    /**
     * Registers an undo entry whose undo step is the recover method and whose redo step is the
     * remove method. logCreate registers the reverse pair.
     */
    protected final void logRemove()
    {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0,false,true);
        }

    }

    protected final void logCreate()
    {
        if ( repository.getUndoManager() != null && repository.isUndoable() )
            repository.enlistUndo(this, remove_method, OBJ0 , recover_method, OBJ0 , true, false);
    }

    @Override
    public final void checkExists()
    {
        if(isRemoved())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
    		throw new InvalidObjectException(this,"object has been removed.");
        }

        if (isShadowArtifact())
        {
            repository.checkShadhow(this);
        }
    }

    /**
     * Checks existence on the shadow artifact when one exists in an active time slice, otherwise
     * on this object. The read lock is held while the shadow is looked up.
     */
    protected final void checkExistsShadowDelegate()
    {
        if ( repository.isTimeSliceActive() && !isShadowArtifact() )
        {
            checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            final MDFObjectImpl shadowArtifact = repository.getShadowArtifact(this, false);
            if ( shadowArtifact != null )
            {
                releaseTimeSliceReadLock();
                shadowArtifact.checkExists();
                return;
            }
        }
        try
        {
            checkExists();
        }
        finally
        {
            if ( repository.isTimeSliceActive() && !isShadowArtifact() )
            {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected final void checkExistOnArtifact(MDFObjectImpl artefact)
    {
        artefact.checkExists();
    }


    /**
     * Removed objects pass without an access check. A time slice shadow transfer also skips the
     * write access check.
     */
    protected void operationStarted(boolean timeSliceShadowTransfer)
    {
        if (!refIsRemoved())
        {
            if (!hasWriteAccess() && !timeSliceShadowTransfer)
            {
                boolean editableContext;
                if (!timeSliceShadowTransfer)
                {
                    editableContext = refIsAllowedToChange();
                }
                else
                {
                    editableContext = ModifiableUtils.isEditableContext(this);
                }
                if (!editableContext)
                    throw new GIllegalModelAccessException(MessageFormat.format("Object is not allowed to change (DB:{0} Authority:{1}). Last refused actions: {2}",
                            editableContext, hasWriteAccess(), formatLastRefusedActions(repository.getLastActionRefusedEvents())), this);
            }
        }
        super.operationStarted();
    }
    
    @Override
    public void operationStarted()
    {
        operationStarted(false);
    }
    
    /**
     * Formats the refused-action events as a braced, comma-separated list. For example, two events
     * a and b give "{a, b}", and an empty array gives "{}".
     */
    private String formatLastRefusedActions(final MDFRefusedActionEvent[] lastActionRefusedEvents)
    {
        final StringBuffer sb = new StringBuffer("{");
        if ( lastActionRefusedEvents.length > 0 )
        {
            sb.append(lastActionRefusedEvents[0]);
            for ( int i = 1 ; i < lastActionRefusedEvents.length ; i ++ )
            {
                sb.append(", ");
                sb.append(lastActionRefusedEvents[i]);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    protected void operationStarted(String attributeName)
    {
        checkAccess(attributeName);
        super.operationStarted();
    }
    
    protected void checkAccess(String attributeName)
    {
        if (!refIsRemoved())
        {
            if ( !refIsAllowedToChange(attributeName) )
            {
                throw new GIllegalModelAccessException("Attribute is not allowed to change ("+attributeName+").  Last refused actions: "+
                        formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);
            }
        }
    }

    @Deprecated
    protected void operationStarted4Attribute(String attributeName, Object oldValue, Object newValue)
    {
        operationStarted4Attribute(attributeName,oldValue,newValue,false);
    }
    
    @Deprecated
    protected void operationStarted4Attribute(String attributeName, Object oldValue, Object newValue, boolean isMarkerAttribute)
    {
        // avoid excessive access checks
        if ( (oldValue != null || newValue != null ))
        {
            if ( oldValue==null || !oldValue.equals(newValue) )
            {
                // check if we should change
                mdfCheckAccess4Attribute(attributeName, oldValue, newValue, isMarkerAttribute);
            }
        }
        super.operationStarted();
    }

    /**
     * Returns false when the change must be silently stopped, and throws when access is denied.
     * Unchanged values skip all checks.
     */
    protected boolean operationStarted4Attribute(final MDFAttributeInfo attribute, Object oldValue, Object newValue)
    {
        // avoid excessive access checks
        if ( (oldValue != null || newValue != null ))
        {
            if ( oldValue==null || !oldValue.equals(newValue) )
            {
        // ordinals follow the declaration order of the attribute kinds
        switch(attribute.getAttributeKind().ordinal()) {
            case 0:
                        if(!mdfCheckCheckoutStateForAttributeChange())
                        {
                            return false; // stop operation
                        }
                        
                        if ( MDFObjectUtil.hasInvisibleReuse(this) )
                {
                    throw new InvisibleReuseException(this);
                }
                break;
            // Case 2 stops a non-marker context attribute change in a non-changeable context,
            // unless the object is scheduled for removal.
            case 2:
                // context attributes need a changeable context
                        if(!attribute.isMarkerAttribute()&& !mdfContextAttributesChangable(attribute.getName()))
                {
                    if(!isScheduledForRemove())
                    {
                        return false; // stop operation
                    }
                }
            
                break;
            default:
                break;
        }
            
            
            if(!mdfArtifactIsChangeableBecauseOfOwnership(attribute.getName()))
                mdfReportMissingOwnership(this, attribute.getName());
                
                // check if we should change
                mdfCheckAccess4Attribute(attribute.getName(), oldValue, newValue, attribute.isMarkerAttribute());
            }
        }
        super.operationStarted();
        return true;
    }
    
    /**
     * In normal mode a refused change throws. In collecting mode (an ignore-result object exists
     * and the repository is writable) the attribute change is recorded per object instead, and the
     * operation continues.
     */
    protected void mdfCheckAccess4Attribute(String attributeName, Object oldValue, Object newValue, boolean isMarkerAttribute)
    {
        if (!mdfIsAllowedToChangeAttribute(attributeName, isMarkerAttribute))
        {
            if ( !isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
            {
                throw new GIllegalModelAccessException("Attribute is not allowed to change ("+attributeName+").  Last refused actions: "+
                    formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);                
            }
            else
            {
                final MDFObjectWrapper objectWrapper = MDFObjectWrapper.wrap(this);
                List attributeSet =  repository._ignoreCheckInStatedAndLocksResult.changedAttributes.get(objectWrapper);
                if ( attributeSet == null )
                {
                    attributeSet = new ArrayList();
                    repository._ignoreCheckInStatedAndLocksResult.changedAttributes.put(objectWrapper,attributeSet);
                }
                attributeSet.add(new AttributeValue(attributeName,oldValue,newValue));
            }
        }
    }
    
    private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
    {
        if ( repository._ignoreCheckInStatedAndLocksResult != null && !repository.isReadOnly() )
        {
            return true;
        }
        else
        {
            return false;
        }        
    }
    
    private boolean mdfIsAllowedToChangeAttribute(String name, boolean isMarkerAttribute )
    {
        if (repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(name, isMarkerAttribute);
    }

    private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(String name, boolean isMarkerAttribute)
    {
        if(isMarkerAttribute && repository.isMarkerAttributeSetting())
        {
            return true;
        }

        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(!refIsLockedByCurrentUser())
            {
                if(!refIsNewObjectAndNotIllegal())
                {
                    if(name != null && refGetClass().hasWriteAccessIfNothingLocked(name))
                    {
                        return true;
                    }
                    ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                    
                    if ( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);

                    return false;
                }
            }
        }

        return true;
    }

    protected void operationStarted4Relation(String relationRoleName, int size, Object oldTarget, Object newTarget)
    {
        mdfCheckAccess4Relation(relationRoleName, size, oldTarget, newTarget);
        super.operationStarted();
    }
    
    /**
     * Ownership is checked before the lock state. In collecting mode a replaced target is logged
     * as a removal at index -1 plus an addition at size; a plain removal is logged at size.
     */
    protected void mdfCheckAccess4Relation(String relationRoleName, int size, Object oldTarget, Object newTarget)
    {
        if (refIsRemoved())
            return;

        mdfCheckOwnerShip4Relation(this, relationRoleName, oldTarget, newTarget);
        
        if ( !mdfIsAllowedToChangeRelation(relationRoleName) )
        {
            if ( !isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
            {
                throw new GIllegalModelAccessException("Relation is not allowed to change ("+relationRoleName+").  Last refused actions: "+
                        formatLastRefusedActions(repository.getLastActionRefusedEvents()),this);                
            }
            else
            {
                if ( newTarget instanceof MDFObject )
                {
                    if ( oldTarget instanceof MDFObject )
                    {
                        repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this),
                                                                                relationRoleName,-1,MDFObjectWrapper.wrap((MDFObject)oldTarget));
                    }
                    repository._ignoreCheckInStatedAndLocksResult.putAddedRelation(MDFObjectWrapper.wrap(this),
                             relationRoleName,size,MDFObjectWrapper.wrap((MDFObject)newTarget));
                }
                else if (oldTarget instanceof MDFObject)
                {
                    repository._ignoreCheckInStatedAndLocksResult.putRemovedRelation(MDFObjectWrapper.wrap(this),
                                relationRoleName,size,MDFObjectWrapper.wrap((MDFObject)oldTarget));
                }              
            }
        }        
    }
    
    private boolean mdfIsAllowedToChangeRelation(String name)
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(name);
    }

    /**
     * Access is granted by an exclusive lock, by a shared lock where the role allows one, by the
     * object being new, or by write-if-nothing-locked. The missing state recorded is LOCKED when a
     * shared lock would not suffice, and SHARED_LOCKED when it would suffice but is not held.
     */
    private boolean mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(String name)
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(!refIsLockedByCurrentUser())
            {
                boolean sharedLocked = true;
                final boolean sharedLockSufficient = MDFObjectUtil.isAllowedToChangeWithSharedLock(this,name);
                if ( sharedLockSufficient )
                {
                    sharedLocked = refIsSharedLockedByCurrentUser();
                }
                if ( !sharedLockSufficient || !sharedLocked )
                {
                    if (!refIsNewObjectAndNotIllegal())
                    {
                        if(name != null && refGetClass().hasWriteAccessIfNothingLocked(name))
                        {
                            return true;
                        }
                        ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);

                        if ( isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() )
                        {
                            if ( sharedLocked )
                            {
                                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),ModifiableState.LOCKED);
                            }
                            else
                            {
                                repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),ModifiableState.SHARED_LOCKED);                                
                            }
                        }
                        
                        return false;
                    }
                }
            }
        }
        return true;
    }    
    
    @Override
    public boolean refIsAllowedToChange()
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsAllowedToChangeIgnoringRepositoryReadOnly();
    }    
    
    @Override
    public boolean refIsAllowedToChangeConsiderSharedLock()
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
    } 
    
    /**
     * A lock alone is not enough; the object must also be checked out. Unlocked new objects are
     * allowed.
     */
    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsLockedByCurrentUser())
            {
                return isCheckedout();
            }

            if(!refIsNewObject())
            {
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }
    
    public boolean refIsLockedOrNewIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsLockedByCurrentUser())
            {
                return true;
            }

            if(!refIsNewObject())
            {
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }
    
    public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly()
    {
        if(repository.isCheckAccess() && repository.isCheckLockState())
        {
            if(refIsSharedLockedByCurrentUser())
            {
                return true;
            }

            if(!refIsNewObject())
            {
                return false;
            }

        }
        return true;
    }
    
    /**
     * A new object still counts as not new when the database flags its XMI-id element as not new
     * after an illegal model change. A missing XMI id, element or database keeps the plain result.
     */
    public boolean refIsNewObjectAndNotIllegal() 
    {
        final boolean result = refIsNewObject();
        if ( !result )
        {
            return result;
        }
        
        if ( _xmiId == null )
        {
            return result;
        }
        
        final MDFObject elementByXmiId = repository.getElementByXmiId(_xmiId);
        if ( elementByXmiId == null )
        {
            return result;
        }

        IMDFModelAccess db = repository.getDB();
        if ( db == null )
        {
            return result;
        }
        
        final boolean noNewObjectIfIllegalModelChange = db.isNoNewObjectIfIllegalModelChange(elementByXmiId);
        return noNewObjectIfIllegalModelChange ? false : result;
    }
    
    /**
     * A lock about to be taken by the current user counts as held. Without a database, or for
     * removed objects, the result is false.
     */
    @Override
    public boolean refIsLockedByCurrentUser()
    {
        if(refIsAboutToBeLockedByCurrentUser()) return true;
        
        if(refIsLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isLockedByCurrentUser(getXMIID());
            }
        }

        return false;
    }  
    
    private boolean refIsAboutToBeLockedByCurrentUser()
    {
        return isAboutToBeLockedByCurrentUser( mdfGetOutermostPackage(),mdfGetXMIID(),this);
    }    

    public static boolean isAboutToBeLockedByCurrentUser(final MDFOutermostPackage target, String xmiId,MDFObjectImpl obj)
    {
        return (new NormalLockRefIsAboutToBeLockedHandler()).isAboutToBeLockedByCurrentUser(target,xmiId,obj);
    }
    
    @Override
    public boolean refIsSharedLockedByCurrentUser()
    {
        if(refIsAboutToBeSharedLockedByCurrentUser()) return true;
        
        if(refIsSharedLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isSharedLockedByCurrentUser(getXMIID());
            }
        }

        return false;
    }
    
    private boolean refIsAboutToBeSharedLockedByCurrentUser()
    {
        return isAboutToBeSharedLockedByCurrentUser( mdfGetOutermostPackage(),mdfGetXMIID(),this);
    }  

    public static boolean isAboutToBeSharedLockedByCurrentUser(final MDFOutermostPackage target, String xmiId, MDFObjectImpl obj)
    {
        return (new SharedLockRefIsAboutToBeLockedHandler()).isAboutToBeLockedByCurrentUser(target,xmiId,obj);
    }
    
    @Override
    public boolean refIsSharedLockedByOtherUser()
    {
        if(refIsSharedLockedByAnyUser())
        {
            IMDFModelAccess db = repository.getDB();

            if(db != null)
            {
                // check for removed objects
                if(mdfIsRemoved())
                {
                    return false;
                }

                return db.isSharedLockedByOtherUser(getXMIID());
            }
        }

        return false;
    }
    
    @Override
    public boolean refIsSharedLockedByAnyUser()
    {
        return isSharedLocked();
    }

    @Override
    public boolean refIsAllowedToChange(String attributeName)
    {
        if(repository.isReadOnly())
        {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
            return false;
        }

        return refIsAllowedToChangeIgnoringRepositoryReadOnly(attributeName);
    }    
    
    private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(String attributeName)
    {
        if(repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser() && 
                (!MDFObjectUtil.isAllowedToChangeWithSharedLock(this,attributeName) || !refIsSharedLockedByCurrentUser()))
        {
            if(!refIsNewObject())
            {
                if(attributeName != null && refGetClass().hasWriteAccessIfNothingLocked(attributeName))
                {
                    return true;
                }
                ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
                return false;
            }
        }

        return true;
    }

    /**
     * An object without an XMI id is always new. Without a database, isNewObject also treats every
     * object as new.
     */
    @Override
    public boolean refIsNewObject()
    {
        boolean newObject = false;

        if(mdfGetXMIID() == null)
        {
            newObject = true;
        }
        else
        {
            newObject = isNewObject( repository, getXMIID());
        }
        return newObject;
    }

    public static boolean isNewObject(final MDFOutermostPackageImpl mdfopi, String xmiId)
    {
        IMDFModelAccess db = mdfopi.getDB();

        if(db != null)
        {
            return db.isNewObject(xmiId);
        }
        return true;
    }

    @Override
    public boolean refIsLockedByAnyUser()
    {
        return isLocked();
    }

    @Override
    public boolean refIsCheckedoutLocally() {
        // Checked out locally means checked out but not yet recorded as checked out in the
        // database.
        if (isCheckedout() && !isCheckedoutInDatabase())
            return true;
        return false;
    }

    @Override
    public boolean refIsRemoved() {
        return mdfIsRemoved();
    }

    @Override
    public boolean refIsPossible2Lock() {
        if (refIsLockedByAnyUser())
            return false;
        return isPossible2Lock();
    }

    /**
     * Recursive: lockable only when no element in the whole containment subtree is locked by any
     * user.
     */
    private boolean isPossible2Lock() {
        Set<MDFObject> dependants = mdfGetElementContents();
        for (MDFObject dependantObj : dependants)
            if (((MDFObjectImpl) dependantObj).refIsLockedByAnyUser() || !((MDFObjectImpl) dependantObj).isPossible2Lock())
                return false;
        return true;
    }

    public void cleanup() {
        // Unhooks this object from its owner first: removed from a collection-valued role, or the
        // single-valued role set to null.
        MDFObjectImpl composite = (MDFObjectImpl) refImmediateComposite();
        if (composite != null) {
            String role = mdfGetImmediateCompositeAttribute();
            if (Collection.class.isAssignableFrom(composite.mdfGetFeatureType(role))) {
                Collection<?> col = (Collection<?>) composite.mdfGetValue(role);
                col.remove(this);
            } else
                composite.mdfSetValue(role, null);
        }

        // Working directories and the name suffix are cleared only when set, avoiding needless
        // setter calls.
        if (mdfGetPersonalWorkingDirectory() != null)
            mdfSetPersonalWorkingDirectory(null);

        if (mdfGetGlobalWorkingDirectory() != null)
            mdfSetGlobalWorkingDirectory(null);

        if (mdfGetNameUniquenessSuffix() != null)
            mdfSetNameUniquenessSuffix(null);
    }

    public void mdfDetach() {
        cleanup();
    }

    public void detachModelReferences() {
        // With time slicing active, only the shadow artifact is detached; the visible object keeps
        // its owner, container and meta-class.
        if (repository.isTimeSliceActive()) {

            checkTimeSliceTransaction(true);

            if (!isShadowObject()) {
                // time-slicing is on and this is not the shadow object,
                // therefore we detach the model references only of the
                // shadow object and return here
                MDFObjectImpl shadow = getShadowArtifact(this, true);
                shadow.detachModelReferences();
                return;
            }
        }

        // Marks the object removed before clearing owner, container and meta-class links, so
        // removed checks succeed on the partly cleared object.
        setRemoved(true);
        _mdfElementOwner = null;
        _mdfElementOwnerRelationInfo = null;
        _mdfContainer = null;
        _metaClass = null;
    }

    // returns true when this object is not owned by el
    public final boolean mdfCheckNotOwned(MDFObject el) {
        // Walks this object's owner chain up to the root; finding el means adding el here would
        // create a containment cycle, so ClosureViolationException is thrown rather than returning
        // false.
        for (MDFObject owner = this; owner != null; owner = owner.refImmediateComposite())
            if (owner == el)
                throw new ClosureViolationException(el, this);
        return true;
    }

    // returns true when owners in collection are correct
    protected final boolean mdfCheckCorrectOwners(String relationName, Collection<MDFObject> colToCheck) {
        // Each element must already be owned by this object under relationName, or be unowned and
        // not an owner of this object; anything else throws CompositionCycleException.
        for (MDFObject el : colToCheck)
            if (!(el.refImmediateComposite() == this && el.mdfGetImmediateCompositeAttribute().equals(relationName))
                    && !(el.refImmediateComposite() == null && mdfCheckNotOwned(el)))
                throw new CompositionCycleException(el, this);
        return true;
    }

    private void fireCreated() {
        // No event is built when the event policy is DISABLED.
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
            fireEvent(new MDFFeatureEvent(this, 1));
    }

    // ==========================================================================
    // MDFListeners
    // ==========================================================================

    @Deprecated
    public void canBeElementAdded(MDFListImpl list, int pos, Object el) {
        canBeElementAdded(list, pos, el, true);
    }

    @Deprecated
    public void canBeElementAdded(MDFListImpl list, int pos, Object el, boolean fromSelf) {
    }

    public void canBeElementAdded(MDFListImpl list, int eventId, Object el, int pos, boolean fromSelf) {
        canBeElementAdded(list, eventId, el, fromSelf);
    }

    public void canBeElementRemoved(MDFListImpl list, int eventId, Object el, int pos) {
        canBeElementRemoved(list, eventId, el);
    }

    @Deprecated
    public void canBeElementRemoved(MDFListImpl list, int eventId, Object el) {
    }

    public void elementAdded(MDFListImpl list, int eventId, int pos, Object el) {
    }

    public void elementSetAt(MDFListImpl list, int eventId, int pos, Object oldEl, Object el) {
    }

    public void elementRemoved(MDFListImpl list, int eventId, int pos, Object oldEl) {
    }

    private void fireRemoved() {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // The removed event carries UUID and XMI id because listeners can no longer read them
            // from a detached object.
            fireEvent(new MDFFeatureEvent(this, 0, this.mdfGetUUID(), this.mdfGetXMIID()));
        }
    }

    // ==========================================================================
    // IMDFMetaClass CHECKS
    // ==========================================================================

    @Override
    public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
        // With subtypes, the supertype graph of the meta-type is searched depth-first; objects
        // without a meta-type match nothing.
        if (considerSubtypes) {
            MofClass metaType = (MofClass) (refMetaObject());
            if (metaType == objType)
                return true;
            if (metaType != null) { // not all elements have meta-types
                for (Object supertype : ((List<?>) (((MDFObjectImpl) metaType).mdfGetValue("supertypes"))))
                    if (lookup((RefObject) supertype, objType))
                        return true;
                return false;
            } else
                return false;
        } else
            return (refMetaObject() == objType);
    }

    /**
     * Recursion depth follows the inheritance depth; a supertype cycle would never end.
     */
    private boolean lookup(RefObject supertype, RefObject searchedType) {
        if (supertype == searchedType)
            return true;
        for (Object next : ((Collection<?>) (((MDFObjectImpl) supertype).mdfGetValue("supertypes"))))
            if (lookup((RefObject) next, searchedType))
                return true;
        return false;
    }

    // ==========================================================================
    // HANDLERS FOR EXTENSIONS
    // ==========================================================================

    public void internalElementAdded(MDFListImpl list, int eventId, Object el) {
        // Subclasses handling list events must override these; the default rejects every event id.
        throw new RuntimeException("no handler for " + eventId + " for object:" + el);
    }

    public void internalElementRemoved(MDFListImpl list, int eventId, Object el) {
        throw new RuntimeException("no handler for " + eventId + " for object:" + el);
    }

    public void internalElementRemoved(MDFListImpl list, int eventId, Object el, int index) {
        internalElementRemoved(list, eventId, el);
    }

    public List<?> internalGetOppositeCollection(int eventId, Object el) {
        throw new RuntimeException("no opposite in " + eventId + " for object:" + el);
    }

    /**
     * Copies the global and personal working directories of the source element
     * to this element when the given feature type is an MDFObject type.
     *
     * @param sourceElement
     * @param featureType
     */
    public void mdfReplaceData(MDFObject sourceElement, Class<?> featureType) {

        if (MDFObject.class.isAssignableFrom(featureType)) {
            MDFObject source = sourceElement;
            setGlobalWorkingDirectory(source.getGlobalWorkingDirectory());
            setPersonalWorkingDirectory(source.getPersonalWorkingDirectory());
        }
    }

    @Override
    public String getUUID() {
        return mdfGetUUID();
    }

    @Override
    public void setUUID(String uuid) {
        mdfSetUUID(uuid);
    }

    @Override
    public String getXMIID() {
        return mdfGenXmiId();
    }

    @Override
    public void setXMIID(String xmiId) {
        mdfSetXmiId(xmiId);
    }

    public void initInstance() {

    }

    public void init() {

    }

    @Override
    public Set<MDFObject> refGetElementContents() {
        return mdfGetElementContents();
    }

    @Override
    public void refUnrefFromParent() {
        RefObject parent = refImmediateComposite();

        String roleName = refGetContainingRolenameFromParent();

        AssociationEnd ae = parent.refGetAssociationEnd(roleName);

        // Single-valued ends are cleared by setting null; multi-valued ends remove this object
        // from the parent's collection. Requires a parent; a top-level object throws
        // NullPointerException.
        if (ae.getMultiplicity().getUpper() == 1) {
            parent.refSetValue(roleName, null);
        } else {
            Collection col = (Collection) parent.refGetValue(roleName);
            col.remove(this);
        }
    }

    @Override
    public void refAddChild(String roleName, RefObject objectToAdd) {
        connectWithObject(roleName, objectToAdd);
    }

    @Override
    public void refAddToReference(String roleName, RefObject objectToAdd) {
        connectWithObject(roleName, objectToAdd);
    }

    private void connectWithObject(String roleName, RefObject objectToAdd) {
        if (objectToAdd != null && roleName != null) {
            Object r = mdfGetValue(roleName);

            // A collection-valued role gets the object appended; a single-valued role is
            // overwritten. Null role or object does nothing.
            if (r instanceof Collection) {
                ((Collection) r).add(objectToAdd);
            } else {
                mdfSetValue(roleName, objectToAdd);
            }
        }
    }

    @Override
    public void refDereferenceRefObject(String roleName, RefObject objectToRemove) {
        AssociationEnd ae = refGetAssociationEnd(roleName);

        // Single-valued roles are cleared whatever objectToRemove is.
        if (ae.getMultiplicity().getUpper() == 1) {
            mdfSetValue(roleName, null);
        } else {
            Object r = mdfGetValue(roleName);
            if (r instanceof Collection) {
                ((Collection) r).remove(objectToRemove);
            }
        }
    }

    // ==========================================================================
    // IMOFObject
    // ==========================================================================

    @Override
    public Object refGetAttributeValue(String attribute_name) {
        try {
            if (mdfIsRemoved()) {
                return null;
            }

            Object value = mdfGetValue(attribute_name);
            // Enumeration values are returned as their string form, not as RefEnum.
            if (!(value instanceof RefEnum)) {
                return value;
            }
            return value.toString();
        } catch (IllegalArgumentException e) {
            Log.printInfoText("The artifact {0} does not contain the attribute {1}.", this, attribute_name);
            return null;
        }

    }

    @Override
    public boolean refHasAttribute(String attributeName) {
        return MDFObjectUtil.isInMetaClass(this, Attribute.class, attributeName);
    }

    @Override
    public boolean refHasRole(String roleName) {
        return MDFObjectUtil.isInMetaClass(this, Reference.class, roleName);
    }

    @Override
    public void refSetAttributeValue(String attribute_name, Object attribute_value) {

        Collection<?> collection = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, attribute_name);

        // Unknown or ambiguous attribute names are ignored without error.
        if (collection.size() != 1) {
            return;
        }

        Attribute as = (Attribute) collection.iterator().next();

        // A null value is replaced by the java.lang wrapper built from "0" for the attribute's
        // type name, so Integer gets 0. When no such class exists, the null itself is stored; any
        // failure while building the default leaves the attribute untouched.
        if (attribute_value == null) {
            try {
                String classname = "java.lang." + as.getType().getName();
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(classname);
                } catch (Exception e) {
                    // ignore
                }
                if (clazz != null) {
                    Constructor<?> cons = clazz.getConstructor(new Class[]{String.class});
                    attribute_value = cons.newInstance(new Object[]{"0"});
                }
            } catch (Throwable e) {
                // ignore
                return;
            }
            mdfSetValue(attribute_name, attribute_value);
        } else {
            // Enumerations accept only their literal name as a String; other value types are
            // dropped.
            if (as.getType() instanceof EnumerationType) {
                if (!(attribute_value instanceof String)) {
                    return;
                }
                refSetEnumerationAttributeValue(as, (String) attribute_value);
            } else {
                // A value of the wrong type is dropped silently instead of failing the caller.
                try {
                    mdfSetValue(attribute_name, attribute_value);
                } catch (ClassCastException ex) {
                    // do nothing
                }
            }
        }
    }

    private void refSetEnumerationAttributeValue(Attribute as, String value) {
        // The literal "undefined" clears the attribute, matching the placeholder passed by
        // refGetPossibleEnumerationValues.
        if (value == null || value.equals("undefined")) {
            mdfSetValue(as.getName(), null);
            return;
        }

        List<?> possibleValues = refGetPossibleEnumerationValues(as.getName());
        // Values not among the possible enumeration values are ignored silently.
        if (possibleValues.contains(value)) {
            Object expectedValue = null;
            // Builds the bean property suffix; "kind" gives getKind and setKind.
            String getterName = (as.getName().substring(0, 1).toUpperCase() + as.getName().substring(1));

            try {
                Method methodToInvoke = mdfGetInterfaceClass().getMethod("get" + getterName);
                Class<?> paramClazz = methodToInvoke.getReturnType();
                String className = paramClazz.getName();
                // The enum class is found by naming convention: the getter's return type name plus
                // "Enum", loaded without initialization.
                Class<?> enumClass = Class.forName(className + "Enum", false, getClass().getClassLoader());
                // Enum constants cannot start with a digit, so a prefix is used
                String valueStr;
                // Enum constant names cannot start with a digit, so such values get a leading
                // underscore; "2D" becomes field "_2D".
                if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
                    valueStr = "_" + value;
                } else {
                    valueStr = value;
                }
                Field f = enumClass.getField(valueStr.toUpperCase());
                expectedValue = f.get(this);
                methodToInvoke = mdfGetInterfaceClass().getMethod("set" + getterName, methodToInvoke.getReturnType());
                methodToInvoke.invoke(this, expectedValue);
            } catch (Exception e) {
                Log.logException("Couldn't set enumeration value " + as.getName(), e);
            }

        }

    }

    @Override
    @Deprecated
    public List<?> refGetPossibleEnumerationValues(String attributeName) {
        return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, attributeName, "undefined");
    }

    @Override
    public boolean refIsEnumeratedAttribute(String attributeName) {
        return MDFObjectUtil.isEnumeratedAttribute(this, attributeName);
    }

    @Override
    public List<?> refGetAllAttributesNames() {

        Collection<Attribute> attributes = refGetAllAttributeMetaObjects();
        // A set drops names inherited twice; the result is sorted for stable ordering.
        Collection<String> attributesNames = new HashSet<String>();
        for (Attribute oneAttribute : attributes) {
            attributesNames.add(oneAttribute.getName());
        }
        List<String> returnList = new ArrayList<String>(attributesNames);
        Collections.sort(returnList);

        return returnList;
    }

    @Override
    public Collection<Attribute> refGetAllAttributeMetaObjects() {
        return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null);
    }

    @Override
    public Collection<RefObject> refGetChildren() {
        return refCreateCollectionOfRefObjects(mdfGetElementContents());
    }

    @Override
    @Deprecated
    public Collection<RefObject> refGetChildren(String roleName) {
        if (!mdfIsRemoved()) {
            Object r = (mdfGetValue(roleName));

            if (r == null) {
                return Collections.emptyList();
            }

            return refCreateCollectionOfRefObjects(r);
        }
        return Collections.emptyList();
    }

    private Collection<RefObject> refCreateCollectionOfRefObjects(Object getValueResult) {
        Collection<RefObject> retCol = new ArrayList<RefObject>();
        // Non-MDFObject entries in a collection throw ClassCastException; scalar values that are
        // not MDFObject give an empty result.
        if (getValueResult instanceof Collection<?>) {
            Collection<?> values = (Collection<?>) getValueResult;
            for (Object value : values) {
                retCol.add((MDFObject) value);
            }
        }

        if (getValueResult instanceof MDFObject) {
            retCol.add((RefObject) getValueResult);
        }
        return retCol;
    }

    @Override
    public RefObject refGetParent() {
        return refImmediateComposite();
    }

    @Override
    public String refGetContainingRolenameFromParent() {
        return mdfGetImmediateCompositeAttribute();
    }

    @Override
    public RefObject refGetReference(String roleName) {
        Object valueOfThisRoleName = mdfGetValue(roleName);
        if (valueOfThisRoleName instanceof MDFObject) {
            return (RefObject) valueOfThisRoleName;
        }
        return null;
    }

    @Override
    public Collection<?> refGetReferences(String roleName) {

        Object result = mdfGetValue(roleName);
        // Null yields an empty list; a single reference yields a one-element list.
        if (result == null) {
            return Collections.EMPTY_LIST;
        }

        return refCreateCollectionOfRefObjects(result);
    }

    @Override
    public Collection<RefObject> refGetReferencesOfType(String roleName, String typename) {
        Collection<RefObject> children = refGetChildren(roleName);

        // Duplicates collapse because a set is used; typename is compared against the short MOF
        // name.
        Collection<RefObject> returnMe = new HashSet<RefObject>();

        for (RefObject child : children) {
            if (child.refGetType().equals(typename))
                returnMe.add(child);
        }

        return returnMe;
    }

    @Override
    public String mdfGetQualifiedType() {
        return mdfGetClass().mdfGetQualifiedMofName();
    }

    @Override
    public String refGetType() {
        return mdfGetClass().mdfGetMofName();
    }

    @Override
    public MofClass refGetTypeClass() {
        return (MofClass) refMetaObject();
    }

    @Override
    public String getObjectClass() {
        return refGetType();
    }

    @Override
    public String refGetFullType() {
        return mdfGetInterfaceClass().getCanonicalName();
    }

    @Override
    public List<?> refGetAllChildrenRoleNames() {
        List<String> roleNames = new LinkedList<String>();

        Collection<MofClass> allTypes = MDFObjectUtil.getAllTypes(this);

        for (MofClass oneType : allTypes) {

            List<?> result = (oneType).getContents();

            for (Object current : result) {
                if (current instanceof Reference) {
                    AssociationEnd referencedEnd = ((Reference) current).getReferencedEnd();
                    AssociationEnd other = MDFObjectUtil.getOppositeAssociationEnd(referencedEnd);
                    // A role counts as a child role when the opposite end is composite, i.e. this
                    // object owns the referenced end.
                    if (other.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        roleNames.add(referencedEnd.getName());
                    }
                }
            }
        }
        Collections.sort(roleNames);
        return roleNames;
    }

    /**
     * Returns the referenced end of the role with the given name.
     *
     * @param roleName
     * @return <code>null</code> when the lookup yields no collection or more
     *         than one reference.
     */
    @Override
    public AssociationEnd refGetAssociationEnd(String roleName) {
        Collection<?> result = MDFObjectUtil.getMetaClassInformation(this, Reference.class, roleName);

        // A size of zero is not caught here, so an unknown role makes iterator().next() throw
        // NoSuchElementException.
        if (result == null) {
            return null;
        }
        if (result.size() > 1) {
            return null;
        }
        return ((Reference) result.iterator().next()).getReferencedEnd();
    }

    @Override
    public boolean refIsSubtypeOf(MDFObject mdfTypeName) {
        return mdfTypeName.mdfGetInterfaceClass().isAssignableFrom(mdfGetInterfaceClass());
    }

    @Override
    public boolean refIsSubtypeOf(RefObject mdfTypeName) {
        return refIsSubtypeOf((MDFObject) mdfTypeName);
    }

    @Override
    public boolean refIsSubtypeOf(String typeName) {
        Collection<MofClass> classes = MDFObjectUtil.getAllTypes(this);

        for (MofClass oneClass : classes) {
            if (oneClass.getName().equals(typeName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean refIsChildRole(String roleName) {
        return refGetAllChildrenRoleNames().contains(roleName);
    }

    @Override
    public String refGetModelPath() {
        // Paths join element names from the root down with '/'; name providers may change each
        // segment.
        String modelPath = refGetElementName();
        RefObject parent = refImmediateComposite();
        if (parent != null) {
            modelPath = parent.refGetModelPath() + '/' + modelPath;
        }
        return modelPath;
    }

    @Override
    public String refGetElementName() {
        MDFOutermostPackage mdfOutermostPackage = mdfGetOutermostPackage();
        if (mdfOutermostPackage instanceof MDFOutermostPackageImpl) {
            Set<IMDFNameProvider> mdfNameProvider = ((MDFOutermostPackageImpl) mdfOutermostPackage).getMDFNameProviders();

            // The first provider giving a non-null name wins; otherwise a name is built from the
            // interface name, namespace URI, UUID and XMI id.
            for (IMDFNameProvider nameProvider : mdfNameProvider) {
                if (nameProvider.canDetermineNameFor(this)) {
                    String name = nameProvider.getName(this);
                    if (name != null) {
                        return name;
                    }
                }
            }
        }

        String nsURI = MDFObjectUtil.getNsURI(this);
        nsURI = (nsURI == null) ? "" : " (" + nsURI + ")";
        return mdfGetInterfaceClass().getSimpleName() + nsURI + " [UUID: " + this.mdfGetUUID() + " XMIID: " + this._xmiId
                + "]";
    }

    @Override
    public String toString() {
        // Removed objects are not asked for a name, since their meta-class and container links may
        // be cleared.
        if (this.refIsRemoved()) {
            return "<Object is removed>";
        }
        return refGetElementName();
    }

    @Override
    public String mdfGetFeatureOfNameAttribute() {
        return null;
    }

    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        return AdapterRegistry.getInstance().getAdapter(this, adapter);
    }

    /**
     * Determines whether the mdf element is tagged as already initialized by
     * the rights management.
     * @return <code>True</code> if the mdf element is tagged as already initialized
     * by the rights management, otherwise <code>false</code>.
     */
    public boolean isRightsManagementInitialized() {
        return repository.isRightsManagementInitialized(this);
    }

    protected void setRightsManagementInitialized(boolean initialized) {
        repository.setRightsManagementInitialized(this, initialized);
    }

    @Override
    public boolean hasReadAccess() {
        // With rights management off every object is readable and no refusal event is fired.
        if (!repository.isRightsManagementActive()) {
            return true;
        }
        
        boolean result;
	    // The meta-class refusal fires a different event than the object refusal below, so
	    // listeners can tell them apart.
	    if (!refGetClass().hasReadAccess()) {
	        ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
	        return false;
	    } 
	    // The cache is filled lazily on first access; the cached checks below rely on it.
	    if (!isRightsManagementInitialized()) {
    		initCache();
    	}
	    
        result = (hasReadAccessCached());
        if (!result) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
        }
        
        return result;
    }

    @Override
    public boolean hasReadAccess(String featureName) {
        if (!repository.isRightsManagementActive()) {
            return true;
        }
                
        // The meta-class check comes first, so a refusal there never touches or initializes the
        // per-object cache.
        if (!refGetClass().hasReadAccess(featureName)) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
            return false;
        }
    	    if (!isRightsManagementInitialized()) {
    		initCache();
    	    }
      	
    	    if (!hasReadAccessCached(featureName)) {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
    	        return false;
    	    }
    	    
            // Feature access also needs object-level read access, which may fire its own refusal
            // event.
            if (!hasReadAccess()) {
                return false;
            } 
            
        return true;
    }

    @Override
    public boolean hasWriteAccess(String featureName) {
        // With rights management off every feature is writable.
        if (repository.isRightsManagementActive()) {
        	// Check the class constraints at MetaClass level
    		boolean writable = true;
    		boolean writableOnlyWithLockPerm = false;
    		boolean checkWriteWithLockPermission = false;

    		writable = refGetClass().hasWriteAccess(featureName);
    		writableOnlyWithLockPerm = refGetClass().hasWriteAccessIfNothingLocked(featureName);
            
    		// Write-if-nothing-locked combined with read access marks the feature as writable
    		// without the object-level write check further down.
    		if (writableOnlyWithLockPerm && refGetClass().hasReadAccess(featureName)) {
                checkWriteWithLockPermission = true;
    		}
    		
            if (writable || writableOnlyWithLockPerm) {
                
                // Opposite role relation names are granted write whenever they are readable,
                // skipping the object-level write cache.
                if (mdfGetOppositeTypeOfAndRoleRelationNames().contains(featureName)) {
                    return hasReadAccess(featureName);
                }
    			if (!isRightsManagementInitialized()) {
    				initCache();
    			}
                
    			// Writable in the cache but without explicit write access falls through to the
    			// composite and lock checks below; not writable is refused with
    			// NOT_WRITABLE_WITHOUTLOCK.
    			if (hasWriteAccessCached(featureName)) {
    				if (hasExplicitWriteAccessCached(featureName)) {
    				    return true;
    				}
    			} else {
			    ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName,
				    RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
    				return false;
    			}
    
				MDFFeatureInfo mdfFeatureInfo = mdfGetClass().mdfGetFeatureInfo(featureName);
				// A feature that is not an attribute is cast to MDFRelationInfo, so every
				// non-attribute feature info must be a relation info. Plain references and
				// checkWriteWithLockPermission grant write here; only composite targets fall
				// through to the object-level check.
				if ((!(mdfFeatureInfo instanceof MDFAttributeInfo) && !((MDFRelationInfo) mdfFeatureInfo).isToTargetIsComposite()) 
				    || checkWriteWithLockPermission) {
					return true;
				}                
                
                return hasWriteAccess(true);
                
            } else {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName,
                    RefuseReason.NOT_WRITABLE);
                return false;
            }
                
        }
    
        return true;
    }

  /**
   * Checks if the property is writable in the case the <b>object</b> is not locked. This method does not
   * check if the object is locked.
   */
	public boolean hasWriteAccessIfNoLocking(String attributeName)
	{
			// With rights management off every property is writable.
			if (!repository.isRightsManagementActive())//Rights management deactivated
				return true;

			// Reports refusal through the outermost package so listeners learn why the change was
			// rejected.
			boolean access = refGetClass().hasWriteAccessIfNothingLocked(attributeName);
			if (!access)//no way to change the property in any case
				((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attributeName, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);

			return access;
	}

  /**
   * Checks if the object is writable. This method does not check if the object is locked.
   *
   * @return <code>true</code> when repository.isRightsManagementActive() is <code>false</code>
   */
	@Override
  public boolean hasWriteAccess()
	{
		return hasWriteAccess(false);
	}

	/**
	 * forceFullyCheck skips the class-level check and decides only from the cached per-object
	 * right.
	 */
	public boolean hasWriteAccess(boolean forceFullyCheck)
	{
		if (!repository.isRightsManagementActive())//Rights management deactivated
			return true;

		// Unless forced, a class-level denial rejects the change without consulting the per-object
		// cache.
		if (!forceFullyCheck && !refGetClass().hasWriteAccess()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassChange(this);
			return false;
		}

		// The cache is built lazily on the first check after creation or invalidation.
		if (!isRightsManagementInitialized())
			initCache();

		boolean writeAccess = hasWriteAccessCached();
		if (!writeAccess)
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectChange(this);

		return writeAccess;
	}
			
	/**
	 * Recursive worker; oldCaches holds every object already visited so that cycles through the
	 * composite tree and type-of relations terminate, and a duplicate add stops the descent.
	 */
	final protected void invalidateRightsManagementCache(final Set<MDFObject> oldCaches)
	{
	  setRightsManagementInitialized(false);
	  
	  // Only continues when the flag really dropped to false.
	  if (isRightsManagementInitialized())
	    return;
	  
	  refGetClass().invalidateRightsManagementCache();
	  
	  // Children are invalidated depth first; removed children are skipped and each child is
	  // visited once, because add returns false for an object already in the set.
	  for (MDFObject child : mdfGetLoadedElementContents()) {
      if(!child.refIsRemoved() && oldCaches.add(child))
        ((MDFObjectImpl) child).invalidateRightsManagementCache(oldCaches);
    }
	  
    // Objects typed by this object are invalidated too, because their rights depend on their type.
    for (MDFObject instance : MDFObjectUtil.getInstancesOfTypeObjects(this)) {
      // Do not use this on the immediate composite to avoid reintroduced loops of composite - typeof -component
      if (!oldCaches.add(instance) || instance.refIsRemoved() || instance.equals(refImmediateComposite()))
        continue;
      ((MDFObjectImpl) instance).invalidateRightsManagementCache(oldCaches);
    }
	}
	
	/**
	 * Invalidates the cached rights management entries of this object and of all related objects.
	 */
	@Override
	public final void invalidateRightsManagementCache()
	{
	  // Nothing cached yet, so there is nothing to invalidate.
	  if (!isRightsManagementInitialized()) {
	    return;
	  }
	  
	  // Without a meta-model or bridge the repository cannot walk the model, so the invalidation
	  // is skipped.
	  if (repository.getMetaModel() == null) {
	    return;
	  }

	  if(repository.getBridge() == null) {
	    return;
	  }
	  
	  // Dynamic loading and authority management are disabled while walking, so the traversal
	  // neither loads unloaded content nor triggers access checks on the objects it touches.
	  final List<RunStates> callStates = new ArrayList<RunStates>();
	  
	  callStates.add(RunStates.DISABLED_DYNAMIC_LOAD);
	  callStates.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
	  
	  try {
	    repository.runWithStates(new Callable<Void>() {
	      @Override
	      public Void call() throws Exception
        {
	        Set<MDFObject> splittedLocks = new HashSet<MDFObject>();
	        
	        invalidateRightsManagementCache(splittedLocks);
          return null;
        }
      }, callStates, null);
    } catch (Exception e) {
      // Failures are only printed; callers are not told that invalidation may be incomplete.
      e.printStackTrace();
    }
	}

	/**
	 * Reset the cache to true
	 */
	private void resetCache(Map<String, RefEnum> attributes, MDFFeatureInfo[] callFeatures)
	{
		for (MDFFeatureInfo info : callFeatures)
		{
			String featureName = info.getName();
			attributes.put(featureName, null);						// Initialize to null, initCache will look up access rights then
			setWriteAccessCached(true, featureName);
			setReadAccessCached(true, featureName);
			setExplicitWriteAccessCached(false, featureName);
		}
	}

	/**
	 * Initializes the cache from the authority provider
	 */
	private void initCache() {
		// Defaults apply when no authority provider is configured: the object stays fully readable
		// and writable.
		boolean	bWriteAccess = true,
						bReadAccess = true;
		IAuthorityProvider authProvider = mdfGetOutermostPackage().getAuthorityProvider();
		if(authProvider != null) {

			Map<String, RefEnum> attributes = new HashMap<String, RefEnum>();
			final MDFClass clazz = (MDFClass)refGetClass();
			try {
				resetCache(attributes, clazz.mdfGetAttributeInfos());
				resetCache(attributes, clazz.mdfGetRelationInfos());
			} catch (UnsupportedOperationException e) {
				Log.warning("legacy MDF-model does not support either AttributeInfos or RelationInfos: "+repository.mdfGetModelName()+" "+repository.mdfGetModelVersion(), new Object[]{});		
			}

			// The provider returns the object-level access and may replace the null map values
			// with per-feature access values.
			RefEnum objectAccess = authProvider.getObjectAuthority(this,attributes);
			bWriteAccess = authProvider.getWriteAccessEnumSet().contains(objectAccess);
			bReadAccess = authProvider.getReadAccessEnumSet().contains(objectAccess);

			for(Map.Entry<String, RefEnum> attribute : attributes.entrySet()) {
				RefEnum attributeAccess = attribute.getValue();
				// A null value means the provider gave no feature-specific right, so the defaults
				// from resetCache remain.
				if(attributeAccess != null) {
					String attributeName = attribute.getKey();

					if (authProvider.getWriteAccessEnumSet().contains(attributeAccess)) {
						setExplicitWriteAccessCached(true, attributeName);
						setWriteAccessCached(true, attributeName);
					} else {
						setExplicitWriteAccessCached(false, attributeName);
						setWriteAccessCached(false, attributeName);
					}

					if (authProvider.getReadAccessEnumSet().contains(attributeAccess)) {
						setReadAccessCached(true, attributeName);
					} else {
						setReadAccessCached(false, attributeName);	
					}
				}

			}
		}

		setReadAccessCache(bReadAccess);
		setWriteAccessCached(bWriteAccess);
		// Marked initialized last, so a failure earlier leaves the cache to be rebuilt on the next
		// check.
		setRightsManagementInitialized(true);
	}

  @Override
  public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> container) {
   return false;
  }

  /**
   * Returns the MDFContainer of this object. When time slices are active the container of the shadow
   * artifact is returned.
   */
  @Override
  public MContainer<?> mdfGetMDFContainer() {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if(!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadow = getShadowArtifact(this, false);
        if(shadow != null) {
          // The read lock taken above is released here before delegating, so the shadow call
          // acquires its own; the finally below releases again on the non-delegating path.
          releaseTimeSliceReadLock();
          return shadow.mdfGetMDFContainer();
        }
      }
    }

    // The finally releases the time-slice read lock on every path that reaches it, including when
    // time slices are inactive or this is a shadow object and no lock was taken here.
    try {
      return _mdfContainer;
    } finally {
      releaseTimeSliceReadLock();
    }

  }

  @Override
  public MContainer<?> mdfGetMDFContainerOfRoot() {
    return mdfGetMDFContainer();
  }

  @Override
  public void mdfSetMDFContainer(MContainer<?> container) {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(true);
      if(!isShadowObject()) {
        // Writes always go to the shadow artifact while time slices are active; passing true lets
        // the shadow be created if it does not exist yet, so the field of the original stays
        // unchanged.
        MDFObjectImpl shadow = getShadowArtifact(this, true);
        shadow.mdfSetMDFContainer(container);
        return;
      }
    }
    _mdfContainer = container;
  }

  /**
   * Returns if the objects will create its own MDFContainer when the container will be assigned.
   */
  @Override
  public boolean mdfIsPossibleMDFContainerRoot() {
    return false;
  }

  /**
   * Returns <code>true</code> when I'm the root of the MDFContainer that is associated with me. When no
   * MDFContainer is there this methods return <code>false</code>.
   */
  @Override
  public boolean mdfIsMDFContainerRoot() {
    if(repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if(!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadow = getShadowArtifact(this, false);
        if(shadow != null) {
          releaseTimeSliceReadLock();
          return shadow.mdfIsMDFContainerRoot();
        }
      }
    }

    try {
      // Without reusable container support or without an assigned container this object is never a
      // container root.
      if(!mdfGetOutermostPackage().hasReusableContainerSupport() || (_mdfContainer == null))
        return false;
      if (repository.isTimeSliceActive()) {
        final MDFObject root = _mdfContainer.mdfGetRoot();
        // A shadow artifact also counts as root when the container's root is the original it
        // shadows, so both the original and its shadow answer true for the same container.
        return (root == this || (root != null && isShadowArtifact() && root == repository.getOriginalForShadow(this)));
      } else {
        return _mdfContainer.mdfGetRoot() == this;
      }
    } finally {
      releaseTimeSliceReadLock();
    }
  }

  @Deprecated
  public void updateMDFContainerOfRelatedObjects() {
    // nothing to do
  }
  
  public void updateMDFContainerOfRelatedObjects(MContainer<?> mdfContainer) {
    // nothing to do
  }
  
  public void mdfUpdateMDFContainerFor(int featureId, MDFObject target, MContainer<?> mdfContainer) {
    // nothing to do
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs,
                          MContainer<?> container, MDFOutermostPackage mdfop) {
    IRevisionIncrementor incrementor = null;
    String destinationBranch = null;
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations,
                    preserveElementUUIDs, incrementor, destinationBranch, container, mdfop);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param revision Assigns the cloned object the new revision identifier; a <code>null</code> value assigns the old revision.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, final String revision, String destinationBranch,
                          MContainer<?> container, MDFOutermostPackage mdfop)
  {
    // A fixed revision is wrapped into an incrementor that ignores the old revision id and always
    // returns the given one; null keeps the old revision.
    final IRevisionIncrementor revisionIncrementor = revision == null ? null : new IRevisionIncrementor() {
      @Override
      public String incrementRevision(String oldRevisionId) { return revision; }
    };
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations,
                    preserveElementUUIDs, revisionIncrementor, destinationBranch, container, mdfop);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, IRevisionIncrementor incrementor, String destinationBranch,
                          MContainer<?> container, MDFOutermostPackage mdfop) {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = withAttributes;
    cloneEnvironment._copyContextAttributes = withAttributes;
    cloneEnvironment._withChildren = withChildren;
    cloneEnvironment._withSameContainer = withSameContainer;
    cloneEnvironment._copyExternalRelations = copyExternalRelations;
    cloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;
    // Type-of relations are only copied when element UUIDs are preserved, i.e. for a reusing
    // clone.
    cloneEnvironment._copyIsTypeOfRelations = preserveElementUUIDs;
    cloneEnvironment._revisionIncrementor = incrementor;
    cloneEnvironment._destinationBranch = destinationBranch;
    cloneEnvironment._containerToLinkWith = container;
    // The destination counts as foreign only when a different outermost package is passed; null or
    // the own package means cloning in place.
    cloneEnvironment._foreignDestinationOutermostPackage = mdfop != null && mdfop != mdfGetOutermostPackage(); 
    cloneEnvironment._destinationOutermostPackage = mdfop != null ? mdfop : mdfGetOutermostPackage();

    return mdfClone(cloneEnvironment);
  }

  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param copyExternalRelationsIfTargetNeedsNoLock Copies external relations whose target needs no lock.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, boolean copyExternalRelationsIfTargetNeedsNoLock, IRevisionIncrementor incrementor,
                          String destinationBranch, MContainer<?> container, MDFOutermostPackage mdfop)
  {
    return mdfClone(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs, copyExternalRelationsIfTargetNeedsNoLock, incrementor, destinationBranch, container, mdfop, false);
  }
  
  /**
   * Clones this object together with its child objects.
   *
   * @param withAttributes     Copy the attribute contents to the clone.
   * @param withChildren       Clone the child objects too.
   * @param withSameContainer  Clone within the same container.
   * @param copyExternalRelations Copies the external relations of the object.
   * @param preserveElementUUIDs Copies the elementUUIDs of the cloned objects.
   * @param copyExternalRelationsIfTargetNeedsNoLock Copies external relations whose target needs no lock.
   * @param incrementor      An object which calculates the version of the cloned artefact.
   * @param destinationBranch The name of the branch where the object should be copied.
   * @param container         Assigns the cloned artefacts to this <code>container</code>.
   * @param mdfop Assigns the cloned artifacts to this MDFOutermostPackage; <code>null</code> uses the own one.
   * @param reattachFiles File objects will be reattached to the clone. 
   */
  @Override
  public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
                          boolean preserveElementUUIDs, boolean copyExternalRelationsIfTargetNeedsNoLock, IRevisionIncrementor incrementor,
                          String destinationBranch, MContainer<?> container, MDFOutermostPackage mdfop,
                          boolean reattachFiles)
  {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = withAttributes;
    cloneEnvironment._copyContextAttributes = withAttributes;
    cloneEnvironment._withChildren = withChildren;
    cloneEnvironment._withSameContainer = withSameContainer;
    cloneEnvironment._copyExternalRelations = copyExternalRelations;
    cloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;
    cloneEnvironment._copyIsTypeOfRelations = preserveElementUUIDs;
    cloneEnvironment._revisionIncrementor = incrementor;
    cloneEnvironment._destinationBranch = destinationBranch;
    cloneEnvironment._containerToLinkWith = container;
    cloneEnvironment._foreignDestinationOutermostPackage = mdfop != null && mdfop != mdfGetOutermostPackage(); 
    cloneEnvironment._destinationOutermostPackage = mdfop != null ? mdfop : mdfGetOutermostPackage();
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = copyExternalRelationsIfTargetNeedsNoLock;
    cloneEnvironment._reattachFiles = reattachFiles;
    // While files are reattached, moving of files on UUID change is disabled in the destination
    // package for the duration of the clone.
    if (cloneEnvironment._reattachFiles) {
      try (MDFOutermostPackageImpl.MDFAutoCloseable ac = ((MDFOutermostPackageImpl)cloneEnvironment._destinationOutermostPackage).execWithDisabledMovingOfFileOnUuidChange()) {
        return mdfClone(cloneEnvironment);
      }
    } else {
      return mdfClone(cloneEnvironment);
    }
  }

  @Override
  public MDFObject mdfCloneForReusage(MContainer<?> targetContainer, MDFObject referer)
  {
    // targetContainer and referer are not used; the clone always uses the default reusage
    // environment of the own outermost package.
    return mdfClone(generateDefaultReusageCloneEnvironment(mdfGetOutermostPackage()));
  }

  /**
   * Generates a {@link CloneEnvironment}-instance which can be used for reusage operations.
   */
  public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._withSameContainer = true;
    result._copyExternalRelations = false;
    result._copyIsTypeOfRelations = true;
    result._copyExternalRelationsIfTargetNeedsNoLock = true;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = true;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Same as the reusage environment except that element UUIDs are not preserved, so the copy gets
   * new identities.
   */
  public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage destinationOutermostPackage) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._withSameContainer = true;
    result._copyExternalRelations = false;
    result._copyIsTypeOfRelations = true;
    result._copyExternalRelationsIfTargetNeedsNoLock = true;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = false;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Relation copying of all three kinds follows copyRelations; _withSameContainer is left at its
   * default.
   */
  public static CloneEnvironment generateCopyCloneEnvironment(MDFOutermostPackage destinationOutermostPackage, boolean copyRelations) {
    CloneEnvironment result = new CloneEnvironment();
    result._withAttributes = true;
    result._copyContextAttributes = true;
    result._withChildren = true;
    result._copyExternalRelations = copyRelations;
    result._copyIsTypeOfRelations = copyRelations;
    result._copyExternalRelationsIfTargetNeedsNoLock = copyRelations;
    result._containerToLinkWith = null;
    result._createInstances = true;
    result._preserveElementUUIDs = false;
    result._foreignDestinationOutermostPackage = false;
    result._destinationOutermostPackage = destinationOutermostPackage;
    return result;
  }

  /**
   * Used internal to clone the object according to the given clone environment.
   */
  public MDFObject mdfClone(CloneEnvironment cloneEnvironment) {
    // A callback answering NONE for the root suppresses the whole clone and the caller gets null.
    if(cloneEnvironment.artifactCloneCallback != null &&
       cloneEnvironment.artifactCloneCallback.cloneArtifact(this) == ArtifactCloneKindEnum.NONE ) {
      return null;
    }

    // Reusing a checked-out, existing object requires its tree to be locked; otherwise the clone
    // is refused unless the repository is set to ignore check-in state and locks, in which case
    // the missing tree lock is recorded instead.
    if (!cloneEnvironment._foreignDestinationOutermostPackage && cloneEnvironment.isReuse(this) && 
        repository.isCheckAccess() && 
        repository.isCheckLockState() && isCheckedout() &&
        !ModifiableUtils.isTreeLocked(this) &&
        !refIsNewObject()) {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
      } else {
        throw new GIllegalModelAccessException(Messages.getString("MDFObjectImpl.cloneNotLockedButCheckedOutException", this), this);
      }
    }

    checkReuseRightsInRightsmanagement(cloneEnvironment);

    MDFObject cloneRoot;
    // Read-only changes are allowed and default values and authority checks are disabled while
    // cloning, so the copy receives exactly the original values; the resources close in reverse
    // order.
    try (MDFOutermostPackageImpl.MDFAutoCloseable valueServices = repository.execWithAllowedReadOnlyChange();
        MDFOutermostPackageImpl.MDFAutoCloseable defaultValueServices = repository.execWithDisabledDefaultValueServices();
        MDFOutermostPackageImpl.MDFAutoCloseable authorities = repository.execWithAuthorityManagementDisabled()) {
      // With auto values preserved, change documentation is switched off in the destination so the
      // copy does not get new change entries.
      if (cloneEnvironment._preserveAutoValues) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable changeDocumentation = ((MDFOutermostPackageImpl)cloneEnvironment._destinationOutermostPackage).execWithChangeDocumentationDisabled()) { 
          cloneRoot = internalMdfClone(cloneEnvironment);
        }
      } else {
        cloneRoot = internalMdfClone(cloneEnvironment);
      }
    }

    cloneEnvironment.addRootOfCloneToClone(this, cloneRoot);

    notifyModifyCloneService(cloneEnvironment, cloneRoot);
    
    // Files are reattached only for clones whose file exists but has no local copy.
    if (cloneEnvironment._reattachFiles) {
      for (Map.Entry<?, ?> entry : cloneEnvironment._originalToClone.entrySet()) {
        final MDFObjectImpl original = (MDFObjectImpl)entry.getKey();
        final MDFObjectImpl clone = (MDFObjectImpl)entry.getValue();
        if (original instanceof MDFFile2 && clone instanceof MDFFile2 && ((MDFFile2)clone).getFile() != null && !((MDFFile2)clone).getFile().hasLocalCopy()) {
          original.reattachFiles(clone);
        }
      }        
    }
    return cloneRoot;
  }
  
  private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
      // Relations are cloned after the whole composite tree exists, so relations between cloned
      // objects can be pointed at their clones.
      final MDFObject cloneRoot = internalCloneCompositeTree(cloneEnvironment);

      cloneEnvironment.addRootOfCloneToClone(this, cloneRoot);

      if (cloneEnvironment._cloneRelations) {
          cloneRelations(cloneEnvironment);
      }
      
      if (cloneEnvironment._evaluateSyncValidators) {
        removeNotSyncedArtifacts(cloneEnvironment, this);
      }

      // Container synchronization is reactivated after the clone, also after
      // removeNotSyncedArtifacts switched it off.
      mdfActivateContainerSynchronization(cloneEnvironment);
      
      return cloneRoot;
  }
  
  protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject root) {
    // deactivate the containers to allow easy removal 
    mdfDeactivateContainerSynchronization(cloneEnvironment);
    MDFOutermostPackage destinationOutermostPackage = cloneEnvironment._destinationOutermostPackage;
    boolean defaultCheckAccess = destinationOutermostPackage.isCheckAccess();
    try {
      // Without a root the reuse decision falls back to whether element UUIDs are preserved.
      boolean isReuse = cloneEnvironment._preserveElementUUIDs;
      if (root != null)
        isReuse = cloneEnvironment.isReuse(root);
      // Only reusing clones within the same outermost package drop artifacts that their container
      // type does not sync.
      if (cloneEnvironment._evaluateSyncValidators && !cloneEnvironment._foreignDestinationOutermostPackage && isReuse) {
          // deactive checkaccess to allow deleting
        destinationOutermostPackage.setCheckAccess(false);
        Iterator<? extends Map.Entry<?, ?>> iter = cloneEnvironment._originalToClone.entrySet().iterator();
        while (iter.hasNext()) {
          MDFObjectImpl clone = (MDFObjectImpl)iter.next().getValue();
          // Clones already removed, e.g. as part of an earlier deleted subtree, are only dropped
          // from both maps.
          if (clone.mdfIsRemoved()) {
            iter.remove();
            cloneEnvironment._clonesToOriginal.remove(clone);
          } else {
            MContainer<?> container = clone.mdfGetMDFContainer();
            if (container != null) {
              MContainerType type = container.mdfGetContainerType();
              if (type != null && !type.isSyncedArtifact(clone, cloneEnvironment)) {
                iter.remove();
                cloneEnvironment._clonesToOriginal.remove(clone);
                clone.mdfDeleteInContext();
              }
            }
          }
        }
      }
    } finally {
      // Restores the access check and container synchronization even if a deletion fails.
      destinationOutermostPackage.setCheckAccess(defaultCheckAccess);
      mdfActivateContainerSynchronization(cloneEnvironment);
    }
  }
  
  @Deprecated
  protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment) { 
    removeNotSyncedArtifacts(cloneEnvironment, null); 
  }
  
  private void notifyModifyCloneService(CloneEnvironment cloneEnvironment, MDFObject cloneRoot) {
    // The service set is cleared so that ensureModifyCloneService builds it anew on each clone;
    // since the field is static, this affects all instances.
    _modifyCloneServices = null;
    
    ensureModifyCloneService();
    
    for (IMDFModifyCloneService modifyCloneService : _modifyCloneServices) {
      modifyCloneService.artifactHasBeenCloned(this, cloneRoot, cloneEnvironment);
    }
  }


	/**
	 * Lazily collects the modify-clone services once per class; the set is created before lookup,
	 * so with no activator it stays empty and is never looked up again.
	 */
	private void ensureModifyCloneService()
	{
		if (_modifyCloneServices == null)
		{
			_modifyCloneServices = new HashSet<IMDFModifyCloneService>();
			try
			{
				if (MDFActivator.getDefault() != null)
				{
					BundleContext mdfBundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFModifyCloneService>> serviceReferences = mdfBundleContext.getServiceReferences(IMDFModifyCloneService.class, null);
					if (serviceReferences != null)
					{
						for (ServiceReference<IMDFModifyCloneService> serviceRef : serviceReferences)
						{
							_modifyCloneServices.add(mdfBundleContext.getService(serviceRef));
						}
					}
				}
			}
			catch (InvalidSyntaxException e)
			{
				throw new MDFRuntimeException("Could not initialize modify clone service",e);
			}
		}
	}

	/**
	 * Hints the database about the traversal before cloning so children and relations are loaded
	 * as needed. A subclass without internalClone support surfaces as an unsupported reuse error
	 * for this object.
	 */
	public MDFObject internalCloneCompositeTree(CloneEnvironment env)
	{
		if (env._withChildren || env._copyExternalRelations || env._cloneRelations)
		{
			repository.getDB().hintModelTraverse(this, env._withChildren, env._copyExternalRelations || env._cloneRelations);
		}

		MDFObject copy;
		try
		{
			copy = internalClone(env);
		}
		catch (UnsupportedOperationException ex)
		{
			throw new UnsupportedReuseException(this);
		}
				
		if (env._withChildren)
			cloneChildren(env, copy);
		
		return copy;
	}

	/**
	 * For a reuse clone, every clone in the map gets its original's checkout and newest-revision
	 * flags.
	 */
	public void mdfCloneCheckOutFlags(CloneEnvironment env)
	{
		if (env.isReuse(this))
		{
			Iterator<Map.Entry<MDFObjectImpl, MDFObjectImpl>> it = env._originalToClone.entrySet().iterator();
			Map.Entry<MDFObjectImpl, MDFObjectImpl> entry;
			while (it.hasNext())
			{
				entry = it.next();
				MDFObjectImpl original = entry.getKey();
				MDFObjectImpl clone = entry.getValue();
				clone.setCheckoutStatus(original.isCheckedout());
				clone.setNewestRevisionStatus(original.isNewestRevision());
			}
		}
	}

	/**
	 * Decides whether an external relation is copied to the clone. Sync-context-only relations are
	 * never copied on reuse; obligatory relations relevant for the cell types are always recorded.
	 * Otherwise every target must need no lock, be fully writeable and not be denied by structured
	 * sync.
	 */
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment env, String relation, IMDFMetamodelMetadata.DomainMetaClassType originCellType, IMDFMetamodelMetadata.DomainMetaClassType targetCellType)
	{
		if (env != null && env._copyExternalRelationsIfTargetNeedsNoLock)
		{
			if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(relation))
				return false;

			if (relevantForCopyExternalRelations(originCellType, targetCellType) && env._copyObligatoryRelations)
			{
				env.addExternalRelations(this, relation);
				return true;
			}
			else
			{
				EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocks(this, null, relationInfo);
				if (locks.contains(MDFAccessUtility.Lock.TARGET) || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
					return false;
				Object currentRelatedObjectOrCollection = mdfGetValue(relation);
				Set<ModifiableState> modifiableState;
				if (currentRelatedObjectOrCollection instanceof MDFObject)
				{
					modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObjectOrCollection));
					if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
						return false;
				}
				else if (currentRelatedObjectOrCollection instanceof MDFFeatureListWrapper)
				{
					for (Object currentRelatedObject : (MDFFeatureListWrapper) currentRelatedObjectOrCollection)
					{
						modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObject));
						if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
							return false;
					}
				}
								
				if(repository.deniedByStrucuturedSync(this, relationInfo, relation))
					return false;
				
				env.addRelationSetBytargetNeedsNoLock(this, relation);
				return true;
			}
		}
		return false;
	}

	@Deprecated
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment env, String relation)
	{
		if (env != null && env._copyExternalRelationsIfTargetNeedsNoLock)
		{
			if (env.isReuse(this) && mdfGetSyncContextOnlyRelations().contains(relation))
				return false;

			EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocks(this, null, relationInfo);
			if (locks.contains(MDFAccessUtility.Lock.TARGET) || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED))
				return false;
			Object currentRelatedObjectOrCollection = mdfGetValue(relation);
			Set<ModifiableState> modifiableState;
			if (currentRelatedObjectOrCollection instanceof MDFObject)
			{
				modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObjectOrCollection));
				if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
					return false;
			}
			else if (currentRelatedObjectOrCollection instanceof MDFFeatureListWrapper)
			{
				for (Object currentRelatedObject : (MDFFeatureListWrapper) currentRelatedObjectOrCollection)
				{
					modifiableState = ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) currentRelatedObject));
					if (!modifiableState.containsAll(ModifiableState.WRITEABLE))
						return false;
				}
			}
			if(repository.deniedByStrucuturedSync(this, relationInfo, relation))
				return false;
			
			env.addRelationSetBytargetNeedsNoLock(this, relation);
			return true;
		}
		return false;
	}

	public static final void mdfActivateContainerSynchronization(CloneEnvironment env)
	{
		for (MContainer<?> con : env._mdfContainers)
		{
			((MContainerImpl) con).activateSynchronization();
		}
	}

	public static final void mdfDeactivateContainerSynchronization(CloneEnvironment env)
	{
		for (MContainer<?> con : env._mdfContainers)
		{
			((MContainerImpl) con).deactivateSynchronization();
		}
	}

	public MDFObject internalClone(CloneEnvironment env)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	/**
	 * Container synchronization stays off while relations are cloned and is turned back on only
	 * after the checkout flags are copied; an exception skips the reactivation.
	 */
	public void cloneRelations(CloneEnvironment env)
	{
		mdfDeactivateContainerSynchronization(env);

		try (MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints = repository.execWithDisabledCheckingReuseUnitConstraints();)
		{
			if (!env._foreignDestinationOutermostPackage)
			{
				for (MDFObjectImpl mmobj : env._originalToClone.keySet())
				{
					mmobj.internalCloneRelations(env);
				}
			}
			else
			{
				// Cloning relations may add new originals to the map, so repeat until no new original was processed
				int lastFoundMapSize = 0;
				Set<MDFObjectImpl> alreadyCloned = new HashSet<MDFObjectImpl>(env._originalToClone.keySet().size());
				do
				{
					lastFoundMapSize = 0;
					Set<MDFObjectImpl> currentKeySetCopy = new HashSet<MDFObjectImpl>(env._originalToClone.keySet());
					for (MDFObjectImpl mmobj : currentKeySetCopy)
					{
						if (alreadyCloned.add(mmobj))// Indicates mmobj added in this call
						{
							lastFoundMapSize++;
							mmobj.internalCloneRelations(env);
						}
					}
				}
				while (lastFoundMapSize != 0);
			}
		}
		mdfCloneCheckOutFlags(env);
		mdfActivateContainerSynchronization(env);
		notifyCloneRelationService(env);
	}

	protected void cloneAttributes(MDFObject copy, CloneEnvironment env)
	{
		if (env._copyContextAttributes)
		{
			String globalWD = this.getGlobalWorkingDirectory();
			if (globalWD != null)
				copy.setGlobalWorkingDirectory(globalWD);

			String personalWD = this.getPersonalWorkingDirectory();
			if (personalWD != null)
				copy.setPersonalWorkingDirectory(personalWD);

		}
	}

	public void cloneChildren(CloneEnvironment env, MDFObject copyMMObject)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	public void internalCloneRelations(CloneEnvironment env)
	{
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	/**
	 * Prepares an object before it is put in a single feature or set in a collection, with the synchronization
	 * of the container types of this object and of the element deactivated.
	 */
	public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(Object element, int mode, String roleName, int index, String desc)
	{
		if (!this.mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return element;
		}

		MContainer<?> oldContainer = this.mdfGetMDFContainer();
		MContainerType oldContainerType = oldContainer != null ? oldContainer.mdfGetContainerType() : null;
		MContainer<?> newContainer = (element instanceof MDFObject) ? ((MDFObject) element).mdfGetMDFContainer() : null;
		MContainerType newContainerType = newContainer != null ? newContainer.mdfGetContainerType() : null;

		try
		{
			// deactivate so that no container synchronization happens while preparing
			if (oldContainerType != null)
			{
				((MContainerTypeImpl) oldContainerType).deactivateSynchronization();
			}
			if (newContainerType != null)
			{
				((MContainerTypeImpl) newContainerType).deactivateSynchronization();
			}

			// now prepare for real...
			return mdfPrepareElementBeforeLink(element, mode, roleName, index, desc);
		}
		finally
		{
			if (newContainerType != null)
			{
				((MContainerTypeImpl) newContainerType).activateSynchronization();
			}
			if (oldContainerType != null)
			{
				((MContainerTypeImpl) oldContainerType).activateSynchronization();
			}
		}

	}

	/**
	 * Prepares an object before it is put in a single feature or set in a collection.
	 * Returns the element unchanged here; sub-classes may override.
	 */
	public Object mdfPrepareElementBeforeLink(Object element, int mode, String roleName, int index, String desc)
	{
		return element;
	}

	@Override
	public String mdfGetUnit(String featureName)
	{
		return null;
	}

	@Override
	public boolean mdfHasUnit(String featureName)
	{
		return false;
	}

	public void mdfSwitchToMDFContainer(MContainer<?> mdfContainer)
	{
		MDFObjectImpl instance = this;
		
		// While a time slice is active the switch is redirected to the shadow artifact, and the
		// original object is left unchanged.
		if (repository.isTimeSliceActive())
		{
			checkTimeSliceTransaction(true);
			// We must work on shadow artifacts!
			if (!this.isShadowObject())
			{
				IShadowableObject nw = this.getShadowArtifact(instance, true);
				((MDFObjectImpl) nw).mdfSwitchToMDFContainer(mdfContainer);
				return; // do nothing as we will process the shadow artifact
			}
		}
		
		boolean newContainerIsRoot = false;
		boolean mdfIsMDFContainerRoot = this.mdfIsMDFContainerRoot() ;
		// From here instance is the reference object for the time slice; it, not this, is removed
		// from and added to the containers.
		instance = getReferenceObjectForTimeSlice(this);
		boolean reusedContainerRoot = mdfIsMDFContainerRoot && MDFObjectUtil.isReUsed(instance);

		if (_mdfContainer != null)
		{
			// A root that may not be a container root is recorded as an illegal reusage under its
			// old context, then gets a non-root UUID in the target root's container. The new
			// object UUID is an MD5 hash of the root type UUID, a backslash, the old object UUID
			// and, only when the reuse sequence is above 0, a backslash and that sequence.
			if (!mdfIsPossibleMDFContainerRoot() && mdfIsMDFContainerRoot())
			{
				// If it is not possible to be a root but we are a root we need to take special action, as we must correct the 
				// according container
				ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(this.getUUID());
				repository.addIllegalReusageUUID(oldComposed.getContextUUID(), oldComposed);
				// set new uuid according to new container
				MDFObject root = mdfContainer.mdfGetRoot();
				if (root != null)
				{
					oldComposed.setContextUUID(root.mdfGetMDFContainer().getUUID());
					oldComposed.setRoot(false);
					oldComposed.setRevision(null);
					oldComposed.setBranchUUID(null);
					String localReuseSequence = "";
					if (oldComposed.getLocalReuseSequence() > 0)
					{
						localReuseSequence = "\\" + Integer.toString(oldComposed.getLocalReuseSequence());
					}
					oldComposed.setObjectUUID(UUIDUtility.createMD5HashUUID(root.mdfGetTypeUUID() + "\\" + oldComposed.getObjectUUID() + localReuseSequence));
					mdfInternalSetUUIDWithoutCheck(oldComposed.toString());
					MDFObject rootUserObject = root;
					this.setCheckoutStatus(((CheckedOutInDatabaseState) rootUserObject).isCheckedout());
					this.setDBCheckoutStatus(((CheckedOutInDatabaseState) rootUserObject).isCheckedoutInDatabase());
					this.setNewestRevisionStatus(((CheckedOutInDatabaseState) rootUserObject).isNewestRevision());
				}
			}
			else if (!ObjectUtils.equalsSafely(mdfContainer.getUUID(), this._mdfContainer.getUUID()))
			{
				// Leaving a container whose UUID was recorded as an illegal reusage: the object
				// UUID is rehashed from the root type UUID, the old object UUID, the optional
				// reuse sequence and the recorded object UUID, so it stays distinct in the new
				// container.
				ComposedUUID rolloverLocalReuseSequence = repository.getOldVersionObjectUUIDForIllegalReusageUUID(this._mdfContainer.getUUID());
				if (null != rolloverLocalReuseSequence)
				{
					// found something
					ComposedUUID oldComposed = ComposedUUIDParser.parseComposedUUID(this.getUUID());
					String localReuseSequence = "";
					if (rolloverLocalReuseSequence.getLocalReuseSequence() > 0)
					{
						localReuseSequence = "\\" + Integer.toString(rolloverLocalReuseSequence.getLocalReuseSequence());
					}
					oldComposed.setObjectUUID(UUIDUtility.createMD5HashUUID(((MDFObject) mdfContainer.mdfGetRoot()).mdfGetTypeUUID() + "\\" + oldComposed.getObjectUUID() + localReuseSequence + "\\" + rolloverLocalReuseSequence.getObjectUUID()));

					MDFObject root = (MDFObject) mdfContainer.mdfGetRoot();
					mdfInternalSetUUIDWithoutCheck(oldComposed.toString());
					this.setCheckoutStatus(((CheckedOutInDatabaseState) root).isCheckedout());
					this.setDBCheckoutStatus(((CheckedOutInDatabaseState) root).isCheckedoutInDatabase());
					this.setNewestRevisionStatus(((CheckedOutInDatabaseState) root).isNewestRevision());
				}
			}

			// Only the current root of the old container can become root of the new one, and only
			// if the new container has no root or already has this as root and its root type
			// accepts this class.
			if (_mdfContainer.mdfGetRoot() == this) // only a root object can be moved out
			{
				if (mdfContainer.mdfGetRoot() == null
						||
						mdfContainer.mdfGetRoot() == this)
				{
					if (mdfContainer.mdfGetRootType().isAssignableFrom(this.getClass()))
					{
						newContainerIsRoot = true;
					}
				}
			}

			// fix source container
			if (_mdfContainer != mdfContainer)
			{
				_mdfContainer.mdfRemoveContainedElement(instance);
			}

			// Mark: remove as root if we are no longer
			if (!newContainerIsRoot && mdfIsMDFContainerRoot)
			{
				_mdfContainer.mdfSetRoot(null);

				// This is the case if we are a top-level container
				if (_mdfContainer instanceof MContainerType)
				{
					repository.removeReusableContainer((MContainerType) _mdfContainer);					
				}
				else if (_mdfContainer instanceof MContainerInstance)
				{					
					if (_mdfContainer.mdfGetContainerType() != null)
					{
						MContainerType cont = _mdfContainer.mdfGetContainerType();
						((MContainerTypeImpl) cont).mdfRemoveInstance((MContainerInstance) _mdfContainer);
						if (cont.mdfGetInstances().isEmpty())
						{
							repository.removeReusableContainer(cont);
						}
					}
					repository.removeReusedContainer((MContainerInstance) _mdfContainer);
				}
			}
		}

		// here we actually want to get the OLD UUID in order to be able to set the CONTEXT correctly...
		ComposedUUID oldComposed = null;
		if (_uuid != null)
		{
			oldComposed = ComposedUUIDParser.parseComposedUUID(_uuid);
		}

		String mmUUID = oldComposed == null ? null : oldComposed.getObjectUUID();

		// Reject another artifact with the same type UUID in the target version object
		if (mdfContainer instanceof MContainerInstance)
		{
			{
				MDFObject otherObjectWithSameUUID = mdfContainer.mdfGetElementByTypeUUID(mmUUID);
				if (otherObjectWithSameUUID != null && otherObjectWithSameUUID != this && this.isShadowArtifact() && instance != otherObjectWithSameUUID)
				{
					throw new MDFDuplicateInSameVersionObjectException("Artefact of type " + ((MDFClassImpl) this.refGetClass()).mdfGetMofName() + " with UUID " + this.getUUID() + 
							" already exist in VersionObject " + mdfContainer.mdfGetRoot());
				}
			}
		}
		// The old container is kept so the target is filled only on a real change and the
		// hierarchy fix below can compare old and new.
		MContainer<?> oldMContainer = this._mdfContainer;
		this._mdfContainer = mdfContainer;

		// fix target container
		if (_mdfContainer != null && mdfContainer != oldMContainer)
		{
			_mdfContainer.mdfAddContainedElement(instance);
		}

		// The root state changed: resolve typeof instances for the extended move
		if (mdfIsMDFContainerRoot != newContainerIsRoot)
		{
			if ( !repository.isExtendedMoveDisabled())
			{
				LastParentInfo lastParent = repository.getLastParentObject(instance);
				if (lastParent != null)
				{
					// The current flag set is saved so the finally block can restore it exactly,
					// even if handling the typeof instances throws.
					int OSFCUFlag = repository.getObjectStatusFlagConsideredForUndo();
					// temporarily extend the status flags considered for undo
					try
					{
						repository.addObjectStatusFlagConsideredForUndo(32);
						repository.addObjectStatusFlagConsideredForUndo(1024);
						repository.addObjectStatusFlagConsideredForUndo(64);
						repository.addObjectStatusFlagConsideredForUndo(8192);
						repository.addObjectStatusFlagConsideredForUndo(4);
						repository.addObjectStatusFlagConsideredForUndo(8388608);
						repository.addObjectStatusFlagConsideredForUndo(2);
						repository.addObjectStatusFlagConsideredForUndo(1);

						this.setLockStatus(false);

						handleTypeOfInstances(mdfContainer.mdfGetRoot(), lastParent, reusedContainerRoot);

						this.setCheckoutStatus(true);
						mmUUID = this.mdfGetTypeUUID();
					}
					finally
					{
						repository.setObjectStatusFlagConsideredForUndo(OSFCUFlag);
					}
				}
			}
		}

		// The last-parent record is dropped on every switch, whether or not the extended move used
		// it.
		repository.removeLastParentObject(instance);

		// update the UUID according to the new container
		String oldContainerType = mdfContainer.mdfGetContainerType() == null ? null : mdfContainer.mdfGetContainerType().mdfGetBranch();
		String newContainerType = oldComposed == null ? null : oldComposed.getBranchUUID();
		// A branch that differs from the target container type's branch is replaced by it;
		// equalsSafely treats two nulls as equal.
		if (!ObjectUtils.equalsSafely(oldContainerType, newContainerType))
		{
			// we got a DIFFERENT branch - replace it!
			newContainerType = oldContainerType;
		}

		String instUUID = mdfContainer instanceof MContainerInstance ? ((MContainer<?>) mdfContainer).getUUID() : null;
		String oldRevision = mdfContainer.mdfGetContainerType() == null ? null : mdfContainer.mdfGetContainerType().mdfGetRevision();
		String newRevisionZone = oldComposed == null ? null : oldComposed.getRevision();
		// Same rule for the revision: the target container type's revision wins when it differs.
		if (!ObjectUtils.equalsSafely(oldRevision, newRevisionZone))
		{
			// we got a DIFFERENT revision - replace it!
			newRevisionZone = oldRevision;
		}

		// The old composed UUID supplies only the object part; context, branch and revision come
		// from the target container. The local reuse sequence is taken from the container only
		// when the object becomes its root, otherwise it is 0.
		mdfInternalSetUUID(ComposedUUIDParser.composeUUID(instUUID, newContainerIsRoot, mmUUID, newRevisionZone, newContainerType, newContainerIsRoot ? ((MContainer<?>) mdfContainer).mdfGetLocalReuseSequence() : 0), false);

		if (oldMContainer != _mdfContainer)
		{
			if (oldComposed != null && oldComposed.getContextUUID() != null)
			{
				// After a real move of an object that already had a context, child container roots
				// are reparented to the new container.
				if ((!mdfIsMDFContainerRoot && mdfIsMDFContainerRoot())
						||
						!mdfIsMDFContainerRoot())
				{
					ensureContainerHierarchy(instance);
				}
			}
		}
	}
	/**
	 * Walks composite children depth-first; descent stops at each child that is a container root,
	 * whose container is reparented to this object's container instead.
	 */
	private void ensureContainerHierarchy(MDFObject object)
	{
		Iterator<?> rit = object.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
		while (rit.hasNext())
		{
			MDFReference ref = (MDFReference) rit.next();
			Iterator<?> it = ref.iterator();
			while (it.hasNext())
			{
				MDFObject child = (MDFObject) it.next();
				if (child.mdfIsMDFContainerRoot())
				{
					child.mdfGetMDFContainer().mdfSetParentContainer(
							_mdfContainer);
				}
				else
				{
					ensureContainerHierarchy(child);
				}
			}
		}
	}

	/**
	 * As for the Extended Move-Case we provide a simple support which
	 * will resolve the "typeof"-Relationship and the according links
	 * 
	 * @param parent
	 * @param lastParent
	 * @param xmiIdAlsoChanged 
	 */
	private void handleTypeOfInstances(MDFObject parent, LastParentInfo lastParent, boolean xmiIdAlsoChanged)
	{
		// At most one typeof role may point at instances of this object; more than one is
		// rejected.
		Map<String, Set<MDFObject>> roleNames = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(this, parent);

		if (roleNames.size() > 1)
		{
			throw new IllegalStateException("Different typeof relations to the same instance are not supported! Role names: " + roleNames.entrySet().toString());
		}
		else if (roleNames.size() > 0)
		{
			// Process clones
			for (Map.Entry<String, Set<MDFObject>> entry : roleNames.entrySet())
			{
				String roleName = entry.getKey();

				CloneEnvironment cloneEnv = new CloneEnvironment();
				cloneEnv._withAttributes = true;
				cloneEnv._copyContextAttributes = true;
				cloneEnv._withChildren = true;
				cloneEnv._withSameContainer = false;
				cloneEnv._copyExternalRelations = true;
				cloneEnv._preserveElementUUIDs = false;
				cloneEnv._copyExternalRelationsIfTargetNeedsNoLock = true;
				cloneEnv._revisionIncrementor = null;
				cloneEnv._destinationBranch = null;
				cloneEnv._containerToLinkWith = null;
				cloneEnv._foreignDestinationOutermostPackage = false;
				cloneEnv._destinationOutermostPackage = repository;
				cloneEnv._fillOpenAssociationsSet = true;

				// The copy inherits the typeof links and the last parent's composite placement,
				// after its XMI id and UUID are swapped with this object.
				MDFObject copy = mdfClone(cloneEnv);

				// swap XMI id and UUID between this object and its copy
				switchXMIIDAndUUIDWithClone(this, copy, parent);	

				// Additionally we must make sure that the copy-object is packaged in the same composite relations
				// of the parent as the last-parent-object was
				MDFObjectUtil.addToParent(copy, lastParent.getLatParent(), lastParent.getRoleName());
				
				Class<?> featureType = copy.mdfGetFeatureType(roleName);
				// Now we link the typeof-association

				if (Collection.class.isAssignableFrom(featureType))
				{
					// For a collection feature, instances already present are not added twice; for
					// a single feature the last instance in the set wins.
					Collection<MDFObject> existingInstances = (Collection<MDFObject>) copy.mdfGetValue(roleName);
					for (MDFObject object : entry.getValue())
					{
						if (!existingInstances.contains(object))
						{
							existingInstances.add(object);
						}
					}
				}
				else
				{
					for (MDFObject object : entry.getValue())
					{
						copy.mdfSetValue(roleName, object);
					}
				}
				handleTypeOfRelationsForCloneChilds(this, cloneEnv._originalToClone, parent);
				
			}

		}
		else
		{
			// Without typeof instances a reused root gets a fresh non-root UUID in the parent's
			// context, with reuse sequence -1, and a new XMI id.
			if (xmiIdAlsoChanged)
			{
				this.setCheckoutStatus(false);
				// just reset xmiid and uuid by internal set – e.g. normal move
				mdfInternalSetUUID(ComposedUUIDParser.composeUUID(parent.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), parent.mdfGetRevision(), parent.mdfGetBranch(), -1));
				String xmiIdToSet = repository.generateXmiId();
				mdfInternalSetXmiId(xmiIdToSet);
				
			}
		}
	}

	// Walks the contained children of the original recursively and gives each child's clone the
	// relations that point at type objects, as reported by MDFObjectUtil for the clone target.
	// Every non-root child must have an entry in elementsToClone, because its clone is
	// dereferenced right away.
	private void handleTypeOfRelationsForCloneChilds(final MDFObject original, final Map<MDFObjectImpl, MDFObjectImpl> elementsToClone, final MDFObject clone) {
		// First collect the children to handle
		Set<MDFObject> elements = original.mdfGetElementContents();
		for (MDFObject element : elements) {
			// elements that are roots of their own container are skipped
			if (element.mdfIsMDFContainerRoot()) {
				// Children that are their own container roots are also not descended into, so
				// their subtrees are left untouched.
				continue;
			}
			MDFObjectImpl currentClone = elementsToClone.get(element);
			// Ids are swapped before the relations are copied, so the child's clone already
			// carries the original UUID and XMI id when it receives them.
			switchXMIIDAndUUIDWithClone(element, currentClone, clone);
			Map<String, Set<MDFObject>> roleNamesWithInstancesOfObjectTypes = MDFObjectUtil.getRoleNamesWithInstancesOfTypeObjects(element, clone);
			for (Map.Entry<String, Set<MDFObject>> entry : roleNamesWithInstancesOfObjectTypes.entrySet()) {
				Class<?> typeToSet = element.mdfGetFeatureType(entry.getKey());
				// Multi-valued features get every value added at most once. Values already in the
				// clone's collection are kept, so running this twice adds no duplicates.
				if (Collection.class.isAssignableFrom(typeToSet)) {
					Collection<MDFObject> add = (Collection<MDFObject>) currentClone.mdfGetValue(entry.getKey());
					for (MDFObject valueOfEntry : entry.getValue()) {
						if (!add.contains(valueOfEntry)) {
							add.add(valueOfEntry);
						}
					}
				} else {
					// For a single-valued feature each value overwrites the previous one, so only
					// the last value in the set's iteration order remains.
					for (MDFObject valueOfEntry : entry.getValue()) {
						currentClone.mdfSetValue(entry.getKey(), valueOfEntry);
					}
				}
			}
			// Recurses with the same target clone, so the relations found at every depth are
			// resolved against the top-level clone.
			handleTypeOfRelationsForCloneChilds(element, elementsToClone, clone);
		}
	}

	// Moves the identity of the original onto its clone: the clone takes the original's UUID, XMI
	// id and checkout flags, and the original gets a fresh UUID and XMI id and is marked checked
	// out. Both arguments must be MDFObjectImpl instances.
	private void switchXMIIDAndUUIDWithClone(final MDFObject original, final MDFObject clone, final MDFObject target) {
		//swap UUID and XMIID
		((MDFObjectImpl) original).setLockStatus(false);
		// Both ids are read before any setter runs. Reading them after the original's new UUID and
		// XMI id are assigned would hand the clone the fresh values.
		String originalUUID = original.getUUID();
		String originalXMIID = original.getXMIID();
		((MDFObjectImpl) clone).setCheckoutStatus(((MDFObjectImpl) original).isCheckedout());
		((MDFObjectImpl) clone).setDBCheckoutStatus(((MDFObjectImpl) original).isCheckedoutInDatabase());
		((MDFObjectImpl) original).setCheckoutStatus(true);
		// the original gets a new UUID composed from the target's reusage UUID, revision and branch
		((MDFObjectImpl) original).mdfInternalSetUUID(ComposedUUIDParser.composeUUID(target.mdfGetReusageUUID(), false, UUIDFactory.createUUID(), target.mdfGetRevision(), target.mdfGetBranch(), -1));
		((MDFObjectImpl) clone).mdfInternalSetUUID(originalUUID);
		((MDFObjectImpl) original).mdfInternalSetXmiId(repository.generateXmiId());
		((MDFObjectImpl) clone).mdfInternalSetXmiId(originalXMIID);
		// The clone's container is registered as reused only once. A repeat call for another child
		// in the same container finds it by UUID and skips the add.
		if (repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null) {
			repository.addReusedContainer((MContainerInstance) clone.mdfGetMDFContainer());
		}
		// record the clone as tree locked
		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// Only done when the repository ignores check-in state and locks and is writeable.
			repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(clone), ModifiableState.TREE_LOCKED);
		}
	}

	/**
	 * Tells whether synchronization an MDF business model instance should be relayed down to the MContainer instances
	 * associated with this object and its attached objects, if any.
	 * <p>
	 * If {@link MContainerType#synchronizationDisabled} is <code>true</code> for the container type associated with this
	 * instance, then synchronization into the {@link MContainerImpl} instance associated with this instance is also disabled.
	 * </p>
	 * <p>
	 * See {@link #needContainerSync(MDFObject...)}.
	 * </p>
	 */
	protected boolean needContainerSync() {
		return needContainerSync(EMPTY_MDFOBJECT_ARRAY);
	}
	
	// Decides whether a change to this object should be forwarded to its MContainer. Two
	// conditions must both hold. First, this object's container and its container type must both
	// have synchronization enabled; when there is no container, a non-empty attached list is
	// enough. Second, with no attached objects the second condition holds by default; otherwise at
	// least one non-null attached object must itself need a sync. For example, with no container
	// and attached objects (a, null), the result equals a.needContainerSync(). With a synced
	// container and no attached objects, the result is true.
	protected boolean needContainerSync(MDFObject... attachedMdfObjects) {
		MContainer container = this.mdfGetMDFContainer();
		boolean preCheck = false;
		boolean attachedMdfObjCheck = false;
		if(container == null) {
			// without a container, only a call with attached objects may still need a sync
			preCheck = (attachedMdfObjects.length > 0); 
		}
		if(attachedMdfObjects.length > 0) {
			attachedMdfObjCheck = false;
		} else {
			attachedMdfObjCheck = true;
		}
		// A disabled container stops the check before its type is consulted. An enabled container
		// with a null type leaves preCheck as it was.
		if(container != null && !((MContainerImpl) container).synchronizationDisabled()) {
			MContainerType containerType = container.mdfGetContainerType();
			if(containerType != null && !((MContainerImpl) containerType).synchronizationDisabled()) {
				preCheck = true;
			}
		}

		for (MDFObject mdfObj : attachedMdfObjects) {
			// Null entries in the attached list are ignored. Each non-null entry is checked with
			// the no-argument variant, so its own attached objects are not considered.
			if ((null != mdfObj) && ((MDFObjectImpl) mdfObj).needContainerSync()) {
				attachedMdfObjCheck = true;
			}
		}
		if (preCheck && attachedMdfObjCheck) {
			return true;
		}
		return false;
	}

	// Forwards a deletion to the given container and type. The uuid and xmiid are passed in
	// separately from obj, so they can describe the object as it was before deletion.
	protected static void syncDelete(MDFObject obj, MContainer<?> container, MContainerType<?> containerType, String uuid, String xmiid) {
		final MDFDeleteChange delChange = new MDFDeleteChange<MContainer<?>>();
		delChange._source = getReferenceObjectForTimeSlice(obj);
		delChange._uuid = uuid;
		delChange._xmiid = xmiid;

		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						// Every container sync in this class is applied with authority management
						// disabled on the object's outermost package.
						delChange.accept(container, (MContainerTypeImpl) containerType);
					}});
	}

	// Delegates with position -1, the value used throughout this class for changes that are not
	// tied to an index.
	protected static void syncRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue) {
		syncRelationRemoveAt(source, srcRole, dstRole, copyOfOldValue, -1);
	}

	// Both source and copyOfOldValue must be non-null, because their UUIDs are read directly.
	protected static void syncRelationRemoveAt(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = copyOfOldValue;
		syncChange._oldOppositeUUID = copyOfOldValue.getUUID();
		syncChange._newOpposite = null;
		syncChange._newOppositeUUID = null;
		syncChange._position = position;
		// When the source has no container, the mirrored change has already been applied to the
		// opposite side. The change is then not applied to the source, which has no container to
		// receive it.
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationInsertAt(final MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = null;
		syncChange._oldOppositeUUID = null;
		// newValue must be non-null here. Only syncRelationSet accepts null old or new values.
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = position;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationSetAt(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, MDFObject newValue, int position) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = getReferenceObjectForTimeSlice(copyOfOldValue);
		syncChange._oldOppositeUUID = copyOfOldValue.getUUID();
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = position;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	protected static void syncRelationAdd(final MDFObject source, final String srcRole, final String dstRole, final MDFObject newValue) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = null;
		syncChange._oldOppositeUUID = null;
		syncChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		syncChange._newOppositeUUID = newValue.getUUID();
		syncChange._position = -1;
		if(!needToSwitchToNonNullContainerSource(syncChange)){
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
		}
	}

	/**
	 * @param source The source object holding the relation change
	 * @param srcRole The role name
	 * @param dstRole The inverse role name of that association (maybe <code>null</code>)
	 * @param copyOfOldValue An equivalent object of the old value before the change occurred (maybe <code>null</code>)
	 * @param copyOfNewValue An equivalent object of the new value after the change (maybe <code>null</code>)
	 */
	protected static void syncRelationSet(final MDFObject source, String srcRole, String dstRole, MDFObject copyOfOldValue, MDFObject copyOfNewValue) {
		final MDFRelationChange<MContainer<?>> syncChange = new MDFRelationChange<MContainer<?>>();
		syncChange._source = getReferenceObjectForTimeSlice(source);
		syncChange._uuid = source.getUUID();
		syncChange._sourceRoleName = srcRole;
		syncChange._oppositeRoleName = dstRole;
		syncChange._oldOpposite = getReferenceObjectForTimeSlice(copyOfOldValue);
		syncChange._oldOppositeUUID = copyOfOldValue == null ? null : copyOfOldValue.getUUID();
		syncChange._newOpposite = getReferenceObjectForTimeSlice(copyOfNewValue);
		syncChange._newOppositeUUID = copyOfNewValue == null ? null : copyOfNewValue.getUUID();
		syncChange._position = -1;
		if(!needToSwitchToNonNullContainerSource(syncChange)) {
			((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
					new Runnable() {
						@Override
						public void run() {
							syncChange.accept(source.mdfGetMDFContainer(),  (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
						}});
			
		}
	}

	// Returns true exactly when the change's source has no container, and in that case applies the
	// change from the other side. Each opposite that does have a container receives a relation
	// change with source and opposite swapped and with the role names exchanged. The old opposite
	// receives a removal of the source, and the new opposite receives an addition of it. Both use
	// position -1, so any index in the original change is dropped. These mirrored changes are
	// applied directly, outside the authority-management wrapper. When the source has a container,
	// nothing is applied here and false is returned.
	private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> syncChangeRC) {
		boolean switchContainers = false;
		// This looks at the container of the time-slice reference object, not necessarily the
		// object originally passed by the caller.
		if (syncChangeRC._source.mdfGetMDFContainer() == null) {
			//the source has no container: apply the mirrored change on the opposite objects that have one
			MDFObject nullSource = syncChangeRC._source;
			String nullSourceUUID = syncChangeRC._uuid;
			String nullSrcRole = syncChangeRC._sourceRoleName;
			String nullDstRole = syncChangeRC._oppositeRoleName;
			MDFObject nullOldOpposite = syncChangeRC._oldOpposite;
			String nullOldOppositeUUID = syncChangeRC._oldOppositeUUID;
			MDFObject nullNewOpposite = syncChangeRC._newOpposite;
			String nullNewOppositeUUID = syncChangeRC._newOppositeUUID;
			if (syncChangeRC._oldOpposite != null && syncChangeRC._oldOpposite.mdfGetMDFContainer() != null) {
				final MDFRelationChange<MContainer<?>> createLoop = new MDFRelationChange<MContainer<?>>();
				createLoop._source = nullOldOpposite;
				createLoop._uuid = nullOldOppositeUUID;
				createLoop._sourceRoleName = nullDstRole;
				createLoop._oppositeRoleName = nullSrcRole;
				createLoop._oldOpposite = nullSource;
				createLoop._oldOppositeUUID = nullSourceUUID;
				createLoop._position = -1;
				createLoop.accept(nullOldOpposite.mdfGetMDFContainer(), (MContainerTypeImpl) nullOldOpposite.mdfGetMDFContainer().mdfGetContainerType());
			}
			if (syncChangeRC._newOpposite != null && syncChangeRC._newOpposite.mdfGetMDFContainer() != null) {
				final MDFRelationChange<MContainer<?>> createLoop = new MDFRelationChange<MContainer<?>>();
				createLoop._source = nullNewOpposite;
				createLoop._uuid = nullNewOppositeUUID;
				createLoop._sourceRoleName = nullDstRole;
				createLoop._oppositeRoleName = nullSrcRole;
				createLoop._newOpposite = nullSource;
				createLoop._newOppositeUUID = nullSourceUUID;
				createLoop._position = -1;
				createLoop.accept(nullNewOpposite.mdfGetMDFContainer(), (MContainerTypeImpl) nullNewOpposite.mdfGetMDFContainer().mdfGetContainerType());
			}

			switchContainers = true;
		}
		return switchContainers;
	}

	@SuppressWarnings("rawtypes")
	protected static void syncAttributeChange(final MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue) {
		// No position is set here, so the change carries the field's default value rather than -1.
		final MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					@Override
					public void run() {
						// The object must have a container when this runs. Unlike relation syncs,
						// attribute syncs have no fallback for container-less objects.
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	protected static void syncAttributeAdd(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object newValue) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = newValue;
		attributeChange._position = -1;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	protected static void syncAttributeRemoveAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object value, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._oldValue = value;
		attributeChange._attributeKind = kind;
		attributeChange._newValue = null;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	// The value passed in is recorded as the removed (old) value, despite the parameter name. It
	// is delegated with position -1.
	protected static void syncAttributeRemove(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object newValue) {
		syncAttributeRemoveAt(obj, name, kind, newValue, -1);
	}

	protected static void syncAttributeInsertAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object value, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = value;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}
	
	protected static void syncAttributeSetAt(final MDFObject obj, final String name, final javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue, int position) {
		final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		attributeChange._position = position;
		((MDFOutermostPackageImpl) obj.mdfGetOutermostPackage()).runAuthorityManagementDisabled(
				new Runnable() {
					@Override
					public void run() {
						attributeChange.accept(obj.mdfGetMDFContainer(), (MContainerTypeImpl) obj.mdfGetMDFContainer().mdfGetContainerType());
					}});
	}

	// Change-log methods only record the change with the registered delta models. Unlike the sync
	// methods, they never apply it to a container.
	protected static void mdfChangeLogCreateChange(MDFObject obj, String uuid, String xmiid) {
		MDFCreateChange createChange = new MDFCreateChange<MContainer<?>>();
		createChange._source = getReferenceObjectForTimeSlice(obj);
		createChange._uuid = uuid;
		createChange._xmiid = xmiid;
		mdfChangeLogToRegisteredDeltaModels(createChange);
	}
	
	protected static void mdfChangeLogDeleteChange(MDFObject srcObj, String uuid, String xmiid) {
		MDFDeleteChange delChange = new MDFDeleteChange<MContainer<?>>();
		delChange._source = getReferenceObjectForTimeSlice(srcObj);
		delChange._uuid = uuid;
		delChange._xmiid = xmiid;
		mdfChangeLogToRegisteredDeltaModels(delChange);
	}
	
	/**
	 * @param isIntermediate
	 *        <code>true</code> if this change is marked as intermediate
	 */
	protected static void mdfChangeLogRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject newValue, boolean isIntermediate) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, -1, isIntermediate);
	}

	protected static void mdfChangeLogRelationRemove(MDFObject source, String srcRole, String dstRole, MDFObject newValue) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, -1);
	}

	// Building the change is left to ModelChangeBuilder, whereas the set and add variants fill the
	// fields here.
	protected static void mdfChangeLogRelationRemoveAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position, boolean isIntermediate) {
		mdfChangeLogToRegisteredDeltaModels(ModelChangeBuilder.buildRelationChangeRemoveAt(source, srcRole, dstRole, newValue, position, isIntermediate));
	}

	protected static void mdfChangeLogRelationRemoveAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		mdfChangeLogRelationRemoveAt(source, srcRole, dstRole, newValue, position, false);
	}

	protected static void mdfChangeLogRelationInsertAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position, boolean isIntermediate) {
		mdfChangeLogToRegisteredDeltaModels(ModelChangeBuilder.buildRelationChangeInsertAt(source, srcRole, dstRole, newValue, position, isIntermediate));
	}

	protected static void mdfChangeLogRelationInsertAt(MDFObject source, String srcRole, String dstRole, MDFObject newValue, int position) {
		mdfChangeLogRelationInsertAt(source, srcRole, dstRole, newValue, position, false);
	}

	/**
	 * @param source The source object holding the relation change
	 * @param srcRole The name of the role
	 * @param dstRole The inverse role name of that association
	 * @param oldValue An equivalent object of the old value before the change occurred
	 * @param newValue An equivalent object of the new value after the change
	 */
	protected static void mdfChangeLogRelationSetAt(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue,
		int position, boolean isIntermediate) {
		// oldValue and newValue must be non-null, because their UUIDs are read directly.
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
		relChange._oldOppositeUUID = oldValue.getUUID();
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue.getUUID();
		relChange._position = position;
		relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationSetAt(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue,
		int position) {
		mdfChangeLogRelationSetAt(source, srcRole, dstRole, oldValue, newValue, position, false);
	}

	protected static void mdfChangeLogRelationAdd(MDFObject source, String srcRole, String dstRole, MDFObject newValue, boolean isIntermediate) {
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = null;
		relChange._oldOppositeUUID = null;
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue.getUUID();
		relChange._position = -1;
		// The intermediate flag is written only when it is true. A false argument leaves the field
		// at the value the new change object already holds.
		if (isIntermediate)
			relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationAdd(MDFObject source, String srcRole, String dstRole, MDFObject newValue) {
		mdfChangeLogRelationAdd(source, srcRole, dstRole, newValue, false);
	}

	/**
	 * The old object and the new object could be <code>null</code>.
	 * 
	 * @param source The source object holding the relation change
	 * @param srcRole The name of the role
	 * @param dstRole The inverse role name of that association
	 * @param oldValue An equivalent object of the old value before the change occurred (maybe <code>null</code>)
	 * @param newValue An equivalent object of the new value after the change (maybe <code>null</code>)
	 * @param isIntermediate
	 *        <code>true</code> if this change is marked as intermediate
	 */
	protected static void mdfChangeLogRelationSet(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue, boolean isIntermediate) {
		// Both values may be null. Only the UUIDs are guarded here, and the reference lookup
		// receives null as it is.
		MDFRelationChange relChange = new MDFRelationChange<MContainer<?>>();
		relChange._source = getReferenceObjectForTimeSlice(source);
		relChange._uuid = source.getUUID();
		relChange._sourceRoleName = srcRole;
		relChange._oppositeRoleName = dstRole;
		relChange._oldOpposite = getReferenceObjectForTimeSlice(oldValue);
		relChange._oldOppositeUUID = oldValue == null ? null : oldValue.getUUID();
		relChange._newOpposite = getReferenceObjectForTimeSlice(newValue);
		relChange._newOppositeUUID = newValue == null ? null : newValue.getUUID();
		relChange._position = -1;
		if (isIntermediate)
			relChange._intermediate = isIntermediate;
		mdfChangeLogToRegisteredDeltaModels(relChange);
	}

	protected static void mdfChangeLogRelationSet(MDFObject source, String srcRole, String dstRole, MDFObject oldValue, MDFObject newValue) {
		mdfChangeLogRelationSet(source, srcRole, dstRole, oldValue, newValue, false);
	}

	protected static void mdfChangeLogAttributeChange(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object oldValue, Object newValue) {
		MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = oldValue;
		attributeChange._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(attributeChange);
	}

	// Marked with position -1 as an unpositioned append, in line with mdfChangeLogRelationAdd.
	protected static void mdfChangeLogAttributeAdd(MDFObject obj, String name, javax.jmi.model.AttributeKind kind, Object newValue) {
		MDFAttributeChange attributeChange = new MDFAttributeChange<MContainer<?>>();
		attributeChange._source = getReferenceObjectForTimeSlice(obj);
		attributeChange._uuid = obj.getUUID();
		attributeChange._attributeName = name;
		attributeChange._attributeKind = kind;
		attributeChange._oldValue = null;
		attributeChange._newValue = newValue;
		attributeChange._position = -1;
		mdfChangeLogToRegisteredDeltaModels(attributeChange);
	}

	protected static void mdfChangeLogAttributeRemoveAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._oldValue = oldValue;
		log._attributeKind = attributeKind;
		log._newValue = null;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	protected static void mdfChangeLogAttributeRemove(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue)
	{
		// A position of -1 marks a removal that is not tied to a list index.
		mdfChangeLogAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
	}

	protected static void mdfChangeLogAttributeInsertAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object newValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._attributeKind = attributeKind;
		log._oldValue = null;
		log._newValue = newValue;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	protected static void mdfChangeLogAttributeSetAt(MDFObject source, String attributeName, AttributeKind attributeKind, Object oldValue, Object newValue, int position)
	{
		MDFAttributeChange<Object> log = new MDFAttributeChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._attributeName = attributeName;
		log._attributeKind = attributeKind;
		log._oldValue = oldValue;
		log._newValue = newValue;
		log._position = position;
		mdfChangeLogToRegisteredDeltaModels(log);
	}

	protected static void mdfChangeLogObjectFlagChange(MDFObject source, int flag, boolean oldValue, boolean newValue)
	{
		MDFObjectFlagChange<Object> log = new MDFObjectFlagChange<Object>();
		log._source = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
		log._uuid = source.getUUID();
		log._flag = flag;
		log._oldValue = oldValue;
		log._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(log);
	}

	protected static void mdfChangeLogContainerChange(MDFObject source, MContainer<?> oldValue, MContainer<?> newValue)
	{
		MDFContainerChange<Object> log = new MDFContainerChange<Object>();
		// Unlike the other change logs, the source is used as is and not replaced by its
		// time-slice reference object.
		log._source = source;
		log._uuid = source.getUUID();
		log._oldContainer = oldValue;
		log._newContainer = newValue;
		mdfChangeLogToRegisteredDeltaModels(log);
	}
	
	@SuppressWarnings("unchecked")
	private static void mdfChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> re)
	{
		// Every change log relies on the source belonging to an MDFOutermostPackageImpl; another
		// package type fails here with a ClassCastException.
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) re._source.mdfGetOutermostPackage();
		
		// Any model change invalidates the cached newest-revision state of reuse units, so it is
		// flushed before visitors run.
		outermostPackage.flushCachedIsNewestRevisionOfReuseUnit();	
		
		re._disabledCheckAccess = (!outermostPackage.isCheckAccess() || !outermostPackage.isCheckLockState());
		re._prohibitedModelChange = outermostPackage.isProhibitedModelChange();
		re._causedByDynamicLoad = outermostPackage.isInReload();
		re._causedByDynamicUnload = outermostPackage.isInUnload();
		re._causedByMerging = outermostPackage.isMerging();
		if (outermostPackage.getUndoManager() != null)
		{
			re._causedByOutOfTimelineChange = outermostPackage.getUndoManager().isProbabalyOutOfTimelineChange();
			// Trusted changes mark undo/redo origin and notify visitors in full read-only mode, so
			// visitors cannot modify the model while reacting.
			if (outermostPackage.isInTrustedModelChange()){
				re._causedByUndo = outermostPackage.getUndoManager().isUndoing();
				re._causedByRedo = outermostPackage.getUndoManager().isRedoing();
				outermostPackage.runInFullReadOnlyMode(new ICallable<Void,RuntimeException>(){
					@Override
					public Void call() {
						internalChangeLogToRegisteredDeltaModels(re,outermostPackage);
						return null;
					}
				});
				return;
			}
		}
		
		internalChangeLogToRegisteredDeltaModels(re,outermostPackage);
	}
	
	
	
	@SuppressWarnings("unchecked")
	protected static void internalChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> re,MDFOutermostPackageImpl outermostPackage) {
		outermostPackage.iterateOverModelChangeVisitors(new CallableAdapter<Void,Collection<IModelChangeVisitor<Object>>,RuntimeException>(){
			@Override
			public Void call() {
			// A failing visitor is logged and skipped so the remaining visitors are still informed
			// of the change.
			for (IModelChangeVisitor<Object> visitor : _input)
			{
				try
				{
					re.accept(re._source, visitor);
				}
				catch (Throwable t)
				{
					Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t, re, visitor);
				}
			}
			return null;}
		});
	}
	

	protected boolean mdfNeedChangeLog()
	{
		return(repository.hasModelChangeVisitors());
	}

	@Override
	public AttributeKind mdfGetAttributeKind(String attributeName)
	{
		return(getInternalAttributeKind(attributeName));
	}
	
	
	/**
	 * Only the three named attributes are configuration attributes; every other name, including
	 * null, is treated as a version attribute.
	 */
	public static AttributeKind getInternalAttributeKind(String attributeName)
	{
		if ("nameUniquenessSuffix".equals(attributeName))
		{
			return(AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
		}
		else if ("globalWorkingDirectory".equals(attributeName))
		{
			return(AttributeKindEnum.CONFIGURATION_ATTRIBUTE);
		}
		else if ("personalWorkingDirectory".equals(attributeName))
		{
			return(AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
		}		
		return(AttributeKindEnum.VERSION_ATTRIBUTE);
	}
	
	/**
	 * Morphs existing object to an instance of the given container. I.e.
	 * the uuid of the object will be adapted to the container uuid and the
	 * object will be bound to the container.
	 * @param attachTo
	 */
	protected void morphToInstanceIfNecessary(MDFObject attachTo)
	{
		// During an active time slice the work is delegated to the shadow artifact, so the real
		// object is never morphed directly.
		if (repository.isTimeSliceActive())
		{
			checkTimeSliceTransaction(true);
			if (!isShadowObject())
			{
				MDFObjectImpl shadow = getShadowArtifact(this, true);
				shadow.morphToInstanceIfNecessary(attachTo);
				return;
			}
		}
		
		// Objects that cannot be container roots, or have nothing to attach to, are left
		// unchanged.
		if ((attachTo == null) || (!mdfIsPossibleMDFContainerRoot()))
		{
			return;
		}
		
		if (!(attachTo.mdfGetMDFContainer() instanceof MContainerInstance))
		{
			if(mdfIsMDFContainerRoot())
			{
				return;
			}
			
			if (attachTo.mdfGetMDFContainer() instanceof MContainerType)
			{
				if (_mdfContainer instanceof MContainerInstance)
				{
					morphToVersionObjectWithDeterministicContext(attachTo);
				}
			}
			
			return;
		}
		
		// An object in a container type is turned into an instance of that type; an object already
		// in an instance, or in no container, becomes a new version object instead.
		if ((!(_mdfContainer instanceof MContainerInstance)) && (_mdfContainer != null))
		{
			// Object is part of a ContainerType. During the following the object and its container
			// members will be morphed to instances.
			
			if (_mdfContainer instanceof MContainerType)
			{
				morphToInstance(attachTo.mdfGetMDFContainer());
			}
		}
		else
		{
			if (mdfIsMDFContainerRoot())
			{
				return;
			}
			morphToVersionObjectWithDeterministicContext(attachTo);				
		}
	}
	 
	// Makes this object the root of a new container instance whose context uuid is derived from the old uuid.
	private void morphToVersionObjectWithDeterministicContext(MDFObject attachTo)
	{
		MContainer<?> previousContainer = _mdfContainer;
		String previousUUID = _uuid;
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		
		
		if (_mdfContainer != null)
		{
			// Removing the last contained element also unregisters the reused container, and
			// removing the last instance of its type unregisters the reusable type.
			_mdfContainer.mdfRemoveContainedElement(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
			
			if (_mdfContainer.mdfGetContained().isEmpty())
			{
				repository.removeReusedContainer((MContainerInstance)_mdfContainer);
				MContainerType containerType = _mdfContainer.mdfGetContainerType();
				if (containerType != null)
				{
					((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
					if (containerType.mdfGetInstances().isEmpty())
					{
						repository.removeReusableContainer(containerType);
					}
				}
			}
			_mdfContainer = null;
		}
		
		// The new context is an MD5 hash of the old context and object uuids, so morphing the same
		// object twice yields the same context uuid rather than a random one.
		String newContextUUID = UUIDUtility.createMD5HashUUID(composedUUID.getContextUUID() + "\\" + composedUUID.getObjectUUID());
		composedUUID.setContextUUID(newContextUUID);

		// The morphed object becomes the root of its own container instance, so its composed uuid
		// is marked as root regardless of its previous state.
		composedUUID.setRoot(true);	// always set root to true for attached objects

		// Object, revision and branch uuids are derived from the object this one gets attached to.
		String oldObjectUUID = composedUUID.getObjectUUID();
		if (attachTo != null)
		{
			
			String parentUUID;
			
			// The root of the previous container takes precedence over attachTo as the parent, so
			// objects moved out of one version object keep deriving their uuids from that object.
			if (previousContainer != null && previousContainer.mdfGetRoot() != null && ((MDFObject)previousContainer.mdfGetRoot()).getUUID() != null )
			{
				parentUUID = ((MDFObject)previousContainer.mdfGetRoot()).getUUID();
			}
			else
			{
				parentUUID = attachTo.getUUID();
			}
			
			// If the parent was itself morphed earlier in this operation, its new uuid is used; a
			// non-root result falls back to the immediate composite of attachTo, again mapped
			// through the morphed-uuid table when present.
			String newParentUUID = 	repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
			if (newParentUUID != null)
			{
				parentUUID = newParentUUID;
				if (!ComposedUUIDParser.parseComposedUUID(parentUUID).isRoot())
				{
					MDFObject composite = attachTo.refImmediateComposite();
					if (composite != null)
					{
						parentUUID = composite.getUUID();
						newParentUUID = 	repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
						if (newParentUUID != null)
						{
							parentUUID = newParentUUID;
						}
					}
				}
			}
			
			String parentObjectUUID = ComposedUUIDParser.extractObjectUUID(parentUUID);
			composedUUID.setObjectUUID(createNewObjectUUID(oldObjectUUID, parentObjectUUID));
			composedUUID.setRevision(ComposedUUIDParser.extractRevision(parentUUID));
			
			if (composedUUID.getBranchUUID() != null)
			{
				String branchName = repository.getBranchName(ComposedUUIDParser.extractBranchUUID(parentUUID));
				// A branch uuid equal to the parent object uuid marks the root branch; it is
				// replaced by the new object uuid so the new version object owns its own root
				// branch.
				if (composedUUID.getBranchUUID().equals(parentObjectUUID))	// root branch
				{
					composedUUID.setBranchUUID(composedUUID.getObjectUUID());
				}
				else
				{
					// Other branches get a deterministic uuid hashed from the old object uuid and
					// the parent branch uuid.
					composedUUID.setBranchUUID(UUIDUtility.createMD5HashUUID(oldObjectUUID + "\\" + ComposedUUIDParser.extractBranchUUID(parentUUID)));
				}
				// A missing branch name is registered as "-" so the new branch uuid always has a
				// name entry.
				if (branchName == null)
				{
					branchName = "-";
				}				
				repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
			}
		}		
		
		String typeUUID = getVersionId(composedUUID);
		MContainerType containerType =  mdfGetOutermostPackage().getReusableContainerByUUID(typeUUID);
		// No reusable container type exists yet for this version id, so a new type is registered
		// further down once the instance exists.
		boolean mdfRoot = containerType == null;
		handleMDFContainerCreation(repository, containerType, true, newContextUUID);
		
		// The first creation call may leave no container; the second call with different flags is
		// the fallback so the cast below has a container to work with.
		if (_mdfContainer == null)
		{
			handleMDFContainerCreation(repository, containerType, true, true);
		}
		
		MContainerInstanceImpl mdfContainerInstance = (MContainerInstanceImpl) _mdfContainer;
		mdfContainerInstance.mdfSetRoot(MDFObjectImpl.getReferenceObjectForTimeSlice(this));
		
		if (attachTo != null)
		{
			// The child list is copied because child containers are moved to the new instance
			// while iterating, which would otherwise modify the collection being traversed.
			for (Iterator it = new HashSet(attachTo.mdfGetMDFContainer().mdfGetChildContainer()).iterator(); it.hasNext();)
			{
				final MContainerInstanceImpl child = (MContainerInstanceImpl) it.next();					
				// Only child containers whose root lies below this object move under the new
				// instance; the others stay with attachTo.
				if ((child.mdfGetRoot() != null) && (MDFObjectUtil.isParent(this,child.mdfGetRoot())))
				{
					attachTo.mdfGetMDFContainer().mdfRemoveChildContainer(child);
					child.mdfSetParentContainer(mdfContainerInstance);
				}
			}

			mdfContainerInstance.mdfSetParentContainer(attachTo.mdfGetMDFContainer());
		}
		
		mdfContainerInstance.setUUID(composedUUID.getContextUUID());
		mdfContainerInstance.mdfSetRootType(mdfGetInterfaceClass().<MDFObject>asSubclass(MDFObject.class));
		
		if (mdfRoot)
		{
			final MContainerType newType = mdfContainerInstance.mdfGetContainerType();
			newType.setUUID(typeUUID);
			newType.mdfSetRevision(composedUUID.getRevision());
			newType.mdfSetBranch(composedUUID.getBranchUUID());
			mdfGetOutermostPackage().addReusableContainer(newType);
		}
		// The container must be assigned before related objects are updated, since that update
		// reads it and receives the previous container for comparison.
		_mdfContainer = mdfContainerInstance;
		updateMDFContainerOfRelatedObjects(previousContainer);
		
		// The mapping from new to old uuid is recorded before the uuid is changed, so later morphs
		// of children can find their already-morphed parent.
		repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), previousUUID);		
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
	}

	public static String createNewObjectUUID(String contextUUID,String artUuid)
	{
		return(
				UUIDUtility.createMD5HashUUID(contextUUID + "\\" + artUuid)
				);
	}
	
	/**
	 * Morphs an existing object to an instance of the given container. I.e.
	 * the uuid of the object will be adapted to the container uuid and the
	 * object will be bound to the container
	 */
	@Deprecated
	public void morphToInstance()
	{
		morphToInstance(null);
	}
	
	public void morphToInstance(MContainer<?> attachTo)
	{
		// Without reusable container support nothing is morphed; the code below assumes the
		// current container is a container type.
		if(!mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return;
		}
		MContainerType<?> containerType = (MContainerType)mdfGetMDFContainer();
		if (mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
		}
		// The contents and root are captured before the type is emptied, since they are rebound to
		// the new instance afterwards.
		MDFObject instancesContained[] = containerType.mdfGetContained().toArray(new MDFObject[0]);
		MDFObject root = containerType.mdfGetRoot();
		containerType.mdfRemoveAllContainedElement();
		MContainerInstance container = containerType.mdfNewInstance();
		container.mdfSetParentContainer(attachTo);
		container.setUUID(UUIDFactory.createUUID());
		mdfGetOutermostPackage().addReusedContainer(container);
		if (root != null)
		{
			root.mdfSetMDFContainer(null);
			// Objects that already have a uuid are rebound through their new composed uuid;
			// objects without one are attached to the container directly.
			if (root.getUUID() != null)
			{
				String oldObjUUID = ComposedUUIDParser.extractObjectUUID(root.getUUID());
				((MDFObjectImpl)root).mdfInternalSetUUID(MDFObjectUtil.composeUUID(container, true, oldObjUUID));
			}
			else
			{
				root.mdfSetMDFContainer(container);
				container.mdfSetRoot(root);
				container.mdfAddContainedElement(root);
			}
		}
		for (MDFObject obj: instancesContained)
		{
			if (obj != root)
			{
				obj.mdfSetMDFContainer(null);
				if (obj.getUUID() != null)
				{
					String oldObjUUID = ComposedUUIDParser.extractObjectUUID(obj.getUUID());
					((MDFObjectImpl)obj).mdfInternalSetUUID(MDFObjectUtil.composeUUID(container, false, oldObjUUID));
				}
				else
				{
					obj.mdfSetMDFContainer(container);
				}
			}
		}
		for (Iterator it = new HashSet(containerType.mdfGetChildContainer()).iterator(); it.hasNext();)
		{
			MContainer<?> tmp = (MContainer)it.next();
			containerType.mdfRemoveChildContainer(tmp);
			container.mdfAddChildContainer(tmp);
		}
		
		// The container contents have to be morphed.
		for (MDFObject obj: _mdfContainer.mdfGetContained())
		{
			((MDFObjectImpl)obj).mdfMorphRelatedObjectToInstance();
		}
	}
	
	protected void mdfMorphRelatedObjectToInstance()
	{
	}
	
	public MDFObject mdfPrepareForReusage(MContainer<?> attachTo, MDFObject root)
	{
		ComposedUUID initialUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());

		if ((root != null) && (mdfGetMDFContainer() instanceof MContainerType))
		{
			if (root.mdfGetMDFContainer() instanceof MContainerInstance)
			{
				morphToInstance(attachTo);
			}
		}
		
		ComposedUUID finalUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		// An XMI id switch happens only for objects that had a context uuid and whose root flag
		// changed through the morph.
		if (initialUUID.getContextUUID() != null)
		{
			if (initialUUID.isRoot() != finalUUID.isRoot())
			{
				if (!(repository.isExtendedMoveDisabled()))
				{
					String xmiIdE = repository.generateXmiId();
					Log.printInfoText("Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}", mdfGetXMIID(), xmiIdE, _uuid, ((MDFClassImpl) refGetClass()).mdfGetMofName());
					mdfInternalSetXmiId(xmiIdE);
					this.setLockStatus(false);
					this.setNewestRevisionStatus(true);
				}
			}
		}
		
		
		return(this);
	}

	

	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID, boolean morphRootContainer, boolean applyToAllReuses)
	{
		mdfMorphToRevisionBranch(incrementor, branchUUID, morphRootContainer, applyToAllReuses, MDFMorphPurposeEnum.UNKNOW);
	}
	
	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID, boolean morphRootContainer, boolean applyToAllReuses,MDFMorphPurposeEnum morphPurposeEnum)	
	{
		if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()){
			switch (morphPurposeEnum){
			case CHECK_IN_WORKING_OBJECT:
				// A new object being checked in needs no lock entries; otherwise processing falls
				// through to record missing locks for all reuses.
				if(refIsNewObject()){
					break;
				}
			case UNLOCK_ALWAYS_AS_ELEPHANT_FOOT:
				for(MContainerInstance<?> instance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()){
					for(MDFObject object : instance.mdfGetContained()){
						checkTypeOfRelations(object);
						if(!((MDFObjectImpl) object).refIsLockedOrNewIgnoringRepositoryReadOnly()){
							repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(object), ModifiableState.LOCKED);;
						}
					}
				}
				break;
			}
		}else{
			for (MContainerInstance ci : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances())
			{
				// every reuse root has to be locked or new, otherwise the morph is rejected
				MDFObject root = ci.mdfGetRoot();
				if (root != null)
				{
					MDFObjectImpl object = (MDFObjectImpl) root;
					if (object.refIsLockedOrNewIgnoringRepositoryReadOnly() == false)
					{
						throw new GIllegalModelAccessException("unable to morph unmodifiable object to revision/branch", this);
					}
				}
			}
		}

		// Morphing to a revision or branch is only allowed on the root of its container; any other
		// object throws UnsupportedOperationException.
		if ((mdfGetMDFContainer() != null) && (mdfGetMDFContainer().mdfGetRoot() == this))
		{
			// An instance without a type gets a substitute type whose uuid has no context and a
			// local reuse sequence of -1.
			if (mdfGetMDFContainer().mdfGetContainerType() == null)
			{
				Log.warning("Unexpected null-containertype for object {0} of type {1}. Adding a dummy container-type.", this.getUUID(), this.mdfGetInterfaceClass().getCanonicalName());
				MContainerType type = ((MContainerInstance)mdfGetMDFContainer()).mdfCreateContainerType();
				ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
				composedUUID.setContextUUID(null);
				composedUUID.setLocalReuseSequence(-1);
				type.mdfSetRevision(composedUUID.getRevision());
				type.mdfSetBranch(composedUUID.getBranchUUID());
				type.setUUID(composedUUID.toString());
			}
			// The revision is incremented from the container type's current revision; a null
			// incrementor keeps the revision unchanged.
			boolean childsToo = mdfGetMDFContainer().mdfMorphToRevisionBranch(
					incrementor == null ? null : incrementor.incrementRevision(mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision()),
					branchUUID, 
					morphRootContainer
					);
			// When the container reports that children need no morph, reused instances are left
			// untouched.
			if (!childsToo)
			{
				return;
			}
			
			if (applyToAllReuses)
			{
				internalMorphReusedToRevisionBranch(incrementor, branchUUID);
				
				if (morphRootContainer)
				{
					for (MContainerInstance instance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances())
					{
						// The own instance is skipped because it was already morphed above.
						if (instance != _mdfContainer)
						{
							MDFObjectImpl root = (MDFObjectImpl) instance.mdfGetRoot();
							if (root != null)
							{
								root.internalMorphReusedToRevisionBranch(incrementor, branchUUID);
							}
							else
							{
								Log.warning("Found illegal container instance without root while morphing artifact {0} to revision/branch", this.getUUID());	
							}
						}
					}
				}
			}
		}
		else
		{
			String reason = null;
			if (mdfGetMDFContainer() == null)
			{
				reason = "Container is null";
			}
			else if (mdfGetMDFContainer().mdfGetRoot() != this)
			{
				reason = "Object is no version object";
			}
			throw new UnsupportedOperationException(
				MessageFormat.format("Morph to revision/branch is not supported on object {2} with uuid {0} because {1}", getUUID(), reason, this.mdfGetInterfaceClass().getCanonicalName())
			);
		}
	}


	protected void internalMorphReusedToRevisionBranch(IRevisionIncrementor incrementor, String branchUUID)
	{
		// Subclasses that support revision/branch morphing of reuses must override this; the base
		// always rejects it.
		throw new UnsupportedOperationException("morph to revision/branch it not supported on this object");
	}
	
	/**
	 * If this is a 'root container object' used by the reuse algorithmm then the uuid of the artefact is updated
	 * to reflect the composed uuid of the container (context uuid)\(object-id). If it is not a
	 * 'container-root' object then the uuid of the object is kept.
	 */
	public void mdfUpdateUUIDForContainer()
	{
		mdfUpdateUUIDForContainer(false);
	}

	public void mdfUpdateUUIDForContainer(boolean mapToContainerType)
	{
		if (repository.isTimeSliceActive() && (!isShadowObject()))
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfUpdateUUIDForContainer(mapToContainerType);
			return;
		}

		// An object without a uuid has nothing to recompose.
		if((_uuid == null) ){
			return;
		}
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		String objectUUID = composedUUID.getObjectUUID();
		
		if (mapToContainerType)
		{
			// With mapToContainerType, a root object takes the object uuid of its container type
			// so all reuses share it.
			if (composedUUID.isRoot())
			{
				objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
			}
		}
		
		mdfInternalSetUUID(MDFObjectUtil.composeUUID(_mdfContainer, composedUUID.isRoot(), objectUUID), false);		
	}

	
	/**
	 * Internal API for deleting this artifact, or all its reuses if it is a container root.
	 */
	private void internalMDFDeleteAll()
	{
		checkExists();
		try
		{
			operationStarted();
			// determine if we have to do a special 'reusage' delete
			// or a normal delete.
			if ((!mdfGetOutermostPackage().hasReusableContainerSupport()) || (!mdfIsMDFContainerRoot()))
			{
				mdfDeleteInContext();
			}
			else
			{
				internalMDFDeleteContainerRootAllReusages();
			}
			
		}
		finally
		{
			operationFinished();
		}
	}
	
	/**
	 * Internal API to delete all reuses of a 'container root object' which are not yet removed.
	 */
	private void internalMDFDeleteContainerRootAllReusages()
	{
		// Reuses that are already removed are skipped so none is deleted twice.
		MDFObjectUtil.getReUsesOfObject(this)
			.stream()
				.filter(obj -> !obj.refIsRemoved()).forEach(MDFObject::mdfDeleteInContext);
	}

    /**
     * Removes only this reuse of the element. A container root under reusable-container support is
     * detached from everything in its parent container. Any other element is unlinked from its
     * immediate composite.
     */
    private void internalMDFDeleteReusage() {
        checkExists();

        try {
            operationStarted();

            if (mdfGetOutermostPackage().hasReusableContainerSupport()
                && mdfIsMDFContainerRoot()
                )
            {
                internalMDFDeleteContainerRootReusage();
            } else
            {
                MDFObject immediateComposite = refImmediateComposite();
                String immediateCompositeAttribute = mdfGetImmediateCompositeAttribute();

                if ((immediateComposite != null) && (immediateCompositeAttribute != null)) {
                    Object values = immediateComposite.mdfGetValue(immediateCompositeAttribute);

                    // A many-valued composite attribute holds a collection, so only this element
                    // is removed from it. A single-valued one is cleared to null.
                    if (values instanceof Collection) {
                        ((Collection) values).remove(this);
                    } else {
                        immediateComposite.mdfSetValue(immediateCompositeAttribute, null);
                    }
                }
            }
        }
        finally {
            operationFinished();
        }
    }

    /**
     * Detaches a container root from its parent container. It clears every composite association
     * end, over this class and all its supertypes, that points at an object in the parent
     * container.
     */
    private void internalMDFDeleteContainerRootReusage() {
        MContainer<?> parentContainer = mdfGetMDFContainer() != null
        ? mdfGetMDFContainer().mdfGetParentContainer()
        : null;

        if (parentContainer != null) {
            MofClass mc = (MofClass) refMetaObject();
            // Breadth-first walk over the supertype graph. The set both collects the classes and
            // stops a class reached by several paths from being expanded again.
            Set set = new HashSet();
            set.add(mc);

            LinkedList supertypes = new LinkedList(mc.getSupertypes());

            while (!supertypes.isEmpty()) {
                MofClass superCls = (MofClass) supertypes.removeFirst();

                if (set.add(superCls)) {
                    supertypes.addAll(superCls.getSupertypes());
                }
            }

            for (Iterator clsIter = set.iterator(); clsIter.hasNext();) {
                MofClass curCls = (MofClass) clsIter.next();

                for (Iterator featIter = curCls.getTypedElements().iterator();
                    featIter.hasNext();)
                {
                    Object feat = featIter.next();

                    if (feat instanceof AssociationEnd) {
                        AssociationEnd aend = (AssociationEnd) feat;
                        Association assoc = (Association) aend.getContainer();

                        for (Iterator enditer = assoc.getContents().iterator();
                            enditer.hasNext();)
                        {
                            Object o = enditer.next();

                            // Only the opposite end's aggregation matters here. A COMPOSITE there
                            // means the value read through that end's name is this object's
                            // composite owner.
                            if ((o != aend) && (o instanceof AssociationEnd)) {
                                AssociationEnd oAssEnd = (AssociationEnd) o;

                                if (oAssEnd.getAggregation() == AggregationKindEnum.COMPOSITE) {
                                    Object val = mdfGetValue(oAssEnd.getName());

                                    if (val instanceof Collection) {
                                        for (Iterator objIter = ((Collection) val).iterator();
                                            objIter.hasNext();)
                                        {
                                            Object obj = objIter.next();

                                            if (
                                                (obj instanceof MDFObject) &&
                                                (((MDFObject) obj).mdfGetMDFContainer() == parentContainer)
                                            )
                                            {
                                                // Removing through the iterator keeps the live
                                                // collection's iteration valid. Calling remove on
                                                // the collection itself inside this loop would break
                                                // it.
                                                objIter.remove();
                                            }
                                        }
                                    } else if (
                                        (val instanceof MDFObject) &&
                                        (((MDFObject) val).mdfGetMDFContainer() == parentContainer)
                                    )
                                    {
                                        mdfSetValue(oAssEnd.getName(), null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // If the parent link is still set after the association cleanup, a warning is logged. The
        // link is then cut by force, so the root never stays in the container hierarchy.
        if (mdfIsMDFContainerRoot() && (mdfGetMDFContainer() != null) &&
            (mdfGetMDFContainer().mdfGetParentContainer() != null)
        )
        {
            Log.warning(
                "Object with UUID {0} was deleted but not removed from container hierarchy",
                new Object[] { getUUID() }
            );
            mdfGetMDFContainer().mdfSetParentContainer(null);
        }
    }

    /**
     * Deletes this element and, recursively, its whole contained tree. The invisibility checks run
     * first with authority management enabled. They are skipped while the repository is in cleanup
     * state.
     */
    private void internalMDFDeleteInContext() {
        checkExists();

        if (!repository.isInCleanupState()) {
            try (MDFAutoCloseable close = repository.execWithAuthorityManagementEnabled()) {
                // During an unload, missing read access and invisible contents do not block the
                // delete. Invisible context reuse still does.
                if (!repository.isInUnload() && (!hasReadAccess() || mdfContainsInvisbleElementContents())) {
                    throw new InvisibleChildrenException(this);
                }
                if (MDFObjectUtil.hasInvisibleContextReuse(this)) {
                    throw new InvisibleContextReuseException(this);
                }
            }
        }

        try {
            operationStarted(true);

            if (mdfGetOutermostPackage().hasReusableContainerSupport() && mdfIsMDFContainerRoot()) {
                internalMDFDeleteContainerRootReusage();
            }
            // Runs before cleanup, because it needs _uuid and the checked-out state of this
            // element.
            handleNotLatestRevisionStatus(_uuid);

            List outgoingObjects = new ArrayList();

            // Children are collected and deleted with authority checks and scope disabled. Without
            // that, elements hidden from the current user would survive their parent.
            try (MDFAutoCloseable close = repository.execWithAuthorityManagementDisabled();
                 MDFAutoCloseable close2 = repository.getMdfScopeHandler().execWithDisabledScope())
            {
                // The list is a copy, so child deletes can change the live contents without
                // disturbing this loop.
                outgoingObjects.addAll(mdfGetElementContents());
                // Removes only the first null entry.
                outgoingObjects.remove(null);

                for (Iterator it = outgoingObjects.iterator(); it.hasNext();)
                {
                    // The cast assumes every non-null element content is an MDFObjectImpl. Any
                    // other type throws ClassCastException.
                    MDFObjectImpl obj = (MDFObjectImpl) ((MDFObject) it.next());
                    obj.mdfDeleteInContextWithoutSync();
                }
            }

            // A container root has no composite parent link to remove here. Its container links
            // were cleared above.
            if (!mdfIsMDFContainerRoot()) {
                MDFObjectUtil.removeFromParent(this);
            }

            try (MDFAutoCloseable close = repository.execWithDisabledSyncContainers();
                 MDFAutoCloseable close2 = repository.getMdfScopeHandler().execWithDisabledScope())
            {
                try (MDFAutoCloseable close3 = repository.execWithAllowedReadOnlyChange()) {
                    cleanup();
                }
            }
            // Steps after cleanup: the name uniqueness suffix is reset, then the removal is logged
            // and recorded for redo.
            repository.removeLastParentObject(this);

            mdfSetNameUniquenessSuffix(null);

            logRemove();

            internalRedoRemove();
        }
        finally {
            operationFinished();
        }
    }

    /**
     * After a checked-out root that is not yet in the database is deleted, all its predecessor
     * reuses are marked as newest revision again. It returns early without reusable-container
     * support, when the element is not checked out or already checked out in the DB, when the
     * revision is null, relative or 0, and when the UUID is not a root.
     */
    private void handleNotLatestRevisionStatus(String uuidText) {
        MDFOutermostPackageImpl op = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        if (!op.hasReusableContainerSupport()) {
            return;
        }

        if (!mdfIsCheckedOut() || mdfIsCheckedOutInDB()) {
            return;
        }

        ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(uuidText);
        if (uuid.isRevisionNullOrRelativeRevision() || uuid.getRevisionAsNumber() == 0) {
            return;
        }

        if (!uuid.isRoot()) {
            return;
        }

        // The undo status flags are extended with 64 only while the status is changed. The backup
        // is restored in finally, even if the lookup throws.
        int backup = op.getObjectStatusFlagConsideredForUndo();
        try {
            op.addObjectStatusFlagConsideredForUndo(64);
            Set<MDFObject> allOldReuses = MDFObjectUtil.getGetAllPredecessorReuses(op, uuid);

            for (MDFObject curReuse : allOldReuses) {
                ((CheckedOutInDatabaseState) curReuse).setNewestRevisionStatus(true);
            }
        }
        finally {
            op.setObjectStatusFlagConsideredForUndo(backup);
        }
    }

    @Override
    public void mdfDeleteAll() {
        repository.runAuthorityManagementDisabled(new Runnable()
        {
            @Override
            public void run() {
                internalMDFDeleteAll();
            }
        });
    }

    @Override
    public void mdfDeleteInContext() {
        // Flag 512 is added to the undo status flags for the whole delete. The prior value is
        // restored in finally.
        int backup = repository.getObjectStatusFlagConsideredForUndo();

        try {
            repository.addObjectStatusFlagConsideredForUndo(512);
            IMDFModelAccess access = repository.getDB();
            // With dynamic load on, unresolved proxies under this element are first loaded to full
            // depth. Otherwise children not yet in memory would escape the recursive delete. A
            // failed load aborts the delete with its exception.
            if ((access instanceof IAdaptable) &&
                access.getDatabaseSupportKnowledge().isDynamicLoadActivated()
            )
            {
                IDynamicLoadService dynLoads = access.getDynamicLoadService();
                if (dynLoads.anyUnresolvedProxiesBelow(this, Integer.MAX_VALUE, true)) {
                    IStatus result = dynLoads.loadObjects(
                        (IAdaptable) access,
                        getXMIID(),
                        Integer.MAX_VALUE,
                        StrategyHint.LoadCompositeTreeBoundaries,
                        new NullProgressMonitor()
                    );
                    if (!result.isOK()) {
                        throw new MDFRuntimeException(result.getException());
                    }
                }
            }
            repository.runAuthorityManagementDisabled(new Runnable()
            {
                @Override
                public void run() {
                    // When lock results are collected instead of enforced, a missing tree lock on
                    // this element is recorded rather than thrown.
                    if (repository.isCheckAccess() && repository.isCheckLockState() &&
                        isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
                        && (!ModifiableUtils.isTreeLocked(MDFObjectImpl.this)))
                    {
                        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                            MDFObjectWrapper.wrap(MDFObjectImpl.this),
                            ModifiableState.TREE_LOCKED
                        );
                    }
                    // The tree is marked as scheduled for remove before deletion. Later relation
                    // checks see that flag and allow link changes on these objects. For a reuse
                    // unit, only core and boundary members whose composite is the matching
                    // integration are marked as well.
                    markChildrenAsScheduledForRemove(MDFObjectImpl.this);
                    if (MDFObjectImpl.this instanceof MDFReuseUnit) {
                        MDFReuseUnit rootUnit = (MDFReuseUnit) MDFObjectImpl.this;
                        Collection<? extends MDFObject> coreReuseUnitContents = rootUnit.mdfGetReuseUnitCore();
                        for (MDFObject curChild : coreReuseUnitContents) {
                            if (curChild.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
                                markChildrenAsScheduledForRemove(curChild);
                            }
                        }
                        Collection<? extends MDFObject> boundaryReuseUnitContents = rootUnit.mdfGetReuseUnitBoundary();
                        for (MDFObject curChild : boundaryReuseUnitContents) {
                            if (curChild.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
                                markChildrenAsScheduledForRemove(curChild);
                            }
                        }   
                    }

                    internalMDFDeleteInContext();
                }
            });
        }
        finally {
            repository.setObjectStatusFlagConsideredForUndo(backup);
        }
    }

    /**
     * Records a missing tree lock only in collect mode. Otherwise it does nothing.
     */
    public void addMissingTreeLockState()
    {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() &&
            (!ModifiableUtils.isTreeLocked(this)))
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                MDFObjectWrapper.wrap(this),
                ModifiableState.TREE_LOCKED
            );
        }
    }
    /**
     * Records a missing shared lock only in collect mode, and only if the element is neither
     * locked nor shared-locked.
     */
    public void addMissingSharedLockState() {
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() &&
            (!ModifiableUtils.isLockedOrSharedLocked(this)))
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                MDFObjectWrapper.wrap(this),
                ModifiableState.SHARED_LOCKED
            );
        }
    }

    /**
     * Marks the given object and, through executeForChild, its children. Every one must be a
     * CheckedOutInDatabaseState, or a ClassCastException follows.
     */
    private void markChildrenAsScheduledForRemove(final MDFObject curChild) {
        CheckedOutInDatabaseState checkedOutCurChild =
            (CheckedOutInDatabaseState) curChild;
        checkedOutCurChild.setScheduledForRemove(true);

        MDFObjectUtil.executeForChild(curChild, new CallableAdapter<Boolean, MDFObject, RuntimeException>() {
            @Override
            public Boolean call() {
                ((CheckedOutInDatabaseState) _input).setScheduledForRemove(true);
                return Boolean.TRUE;
            }
        });
    }

    /**
     * Used for child deletes inside a parent delete. Container sync stays off, so it runs once for
     * the whole tree and not per child.
     */
    public void mdfDeleteInContextWithoutSync() {
        repository.runAuthorityManagementDisabled(new ICallable<Void, RuntimeException>()
        {
            @Override
            public Void call() {
                repository.runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {
                        @Override
                        public Void call() {
                            internalMDFDeleteInContext();
                            return null;
                        }
                    });
                return null;
            }
        });
    }

    @Override
    public void mdfDeleteReusage() {
        repository.runAuthorityManagementDisabled(new Runnable()
        {
            @Override
            public void run() {
                internalMDFDeleteReusage();
            }
        });
    }

    /**
     * Links across containers. An element from a type container, or one with no container, is
     * prepared as a reuse inside this instance container, and that copy is returned. A free
     * instance container root that is not the model root is hung under this container. Otherwise
     * null is returned and the element is linked as it is.
     */
    protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl element) {
        if (mdfGetMDFContainer() != element.mdfGetMDFContainer()) {
            if (mdfGetMDFContainer() instanceof MContainerInstance &&
                (element.mdfGetMDFContainer() instanceof MContainerType ||
                    element.mdfGetMDFContainer() == null)
            )
            {
                return element.mdfPrepareForReusage(mdfGetMDFContainer(), this);
            } else if (
                (element.mdfGetMDFContainer() instanceof MContainerInstance) &&
                !element.mdfIsModelRoot() &&
                (element.mdfGetMDFContainer().mdfGetParentContainer() == null) &&
                element.mdfIsMDFContainerRoot() &&
                (((mdfGetMDFContainer() != null) || ensureMDFContainer()))
            )
            {
                element.mdfGetMDFContainer().mdfSetParentContainer(mdfGetMDFContainer());
            }
        }
        return null;
    }

    /**
     * Creates and joins the container named by a non-empty context UUID, but only for a non-root
     * UUID. It returns false in every case.
     */
    private boolean ensureMDFContainer() {
        ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(getUUID());

        if ((uuid.getContextUUID() != null) && (uuid.getContextUUID().length() > 0) &&
            !uuid.isRoot()
        )
        {
            _mdfContainer = mdfGetOutermostPackage().getOrCreateMDFContainer(
                uuid.getContextUUID()
            );
            _mdfContainer.mdfAddContainedElement(this);
        }
        return false;
    }

    protected void internalMorphSingleElementToRevisionBranch(
        Object singleElement,
        IRevisionIncrementor r,
        String rootUUID)
    {
        if (singleElement instanceof MDFObjectImpl) {
            MDFObjectImpl prepared = (MDFObjectImpl) singleElement;

            // Only a container root from another container is morphed. Its root morph carries its
            // own contents along.
            if (prepared.mdfIsMDFContainerRoot()) {
                if (mdfGetMDFContainer() != prepared.mdfGetMDFContainer()) {
                    prepared.mdfMorphToRevisionBranch(r, rootUUID, false, true);
                }
            }
        }
    }

    protected void internalMorphCollectionToRevisionBranch(
        Collection<?> collection,
        IRevisionIncrementor r,
        String rootUUID)
    {
        if (collection != null) {
            // toArray gives a snapshot, because morphing can change the collection while it is
            // being walked.
            for (Object singleElement : collection.toArray()) {
                internalMorphSingleElementToRevisionBranch(
                    singleElement,
                    r,
                    rootUUID
                );
            }
        }
    }

    /**
     * A related element that still sits in a type container becomes an instance inside this
     * element's container. The cast expects an MDFObjectImpl for any non-null value.
     */
    protected void internalMorphRelatedObjectInstance(Object relatedObject) {
        if (relatedObject != null) {
            MDFObjectImpl related = (MDFObjectImpl) relatedObject;
            if (
                (mdfGetMDFContainer() != related.mdfGetMDFContainer()) &&
                (related.mdfGetMDFContainer() instanceof MContainerType)
            )
            {
                related.morphToInstance(mdfGetMDFContainer());
            }
        }
    }

    protected void internalMorphRelatedListToInstance(Collection<?> collection) {
        if (collection != null) {
            for (Object obj : collection.toArray()) {
                if (obj instanceof MDFObjectImpl) {
                    MDFObjectImpl related = (MDFObjectImpl) obj;
                    if (
                        (mdfGetMDFContainer() != related.mdfGetMDFContainer()) &&
                        (related.mdfGetMDFContainer() instanceof MContainerType)
                    )
                    {
                        related.morphToInstance(mdfGetMDFContainer());
                    }
                }
            }
        }
    }

    @Override
    public RefPackage refImmediatePackage() {
        return refGetClass().refImmediatePackage();
    }

    @Override
    public RefPackage refOutermostPackage() {
        return refGetClass().refOutermostPackage();
    }

    @Override
    public RefObject refMetaObject() {
        return refGetClass().refMetaObject();
    }

    @Override
    public void refSetValue(String aName, Object aValue)
    {
        mdfSetValue(aName, aValue);
    }

    @Override
    public Object refGetValue(String aName)
    {
        return mdfGetValue(aName);
    }

    /**
     * Checks that a relation may move from the old parent to the new one. The nearest common
     * parent and any shared reuse-unit parent must be checked out and writable. In collect mode,
     * missing checkouts are recorded instead of thrown. Nothing is checked when access checks are
     * off.
     */
    protected void checkNearestCommonParentForCheckout(
        MDFObject oldParentObject,
        MDFObject newParentObject,
        boolean onePartOfLinkCheckedOut,
        boolean relationHasBeenChanged)
    {
        if (!repository.isCheckAccess()) {
            return;
        }

        MDFObject nearestCommonParentObject = null;
        Set oldObjectsReuseUnits;
        Set newObjectsReuseUnits;
        if ((oldParentObject != null) && (newParentObject != null)) {
            // If one end is already checked out, the old parent counts as the common parent. Both
            // core and boundary reuse units are then compared.
            if (onePartOfLinkCheckedOut) {
                nearestCommonParentObject = oldParentObject;
                oldObjectsReuseUnits = new HashSet(
                    oldParentObject.mdfGetCoreOfReuseUnits()
                );
                newObjectsReuseUnits = new HashSet(
                    newParentObject.mdfGetCoreOfReuseUnits()
                );
                oldObjectsReuseUnits.addAll(oldParentObject.mdfGetBoundaryOfReuseUnits());
                newObjectsReuseUnits.addAll(newParentObject.mdfGetBoundaryOfReuseUnits());
            } else {
                NearestCommonParentFinder f = new NearestCommonParentFinder(
                    oldParentObject,
                    newParentObject
                );

                nearestCommonParentObject = f.getNearestCommonParent();
                oldObjectsReuseUnits = f.getReuseUnitsOfSource();
                newObjectsReuseUnits = f.getReuseUnitsOfTarget();
            }

            // Every pair of old and new reuse units is checked. Any shared reuse-unit ancestor
            // that is checked in and not scheduled for remove blocks the change.
            for (Iterator iter = oldObjectsReuseUnits.iterator(); iter.hasNext();) {
                MDFReuseUnit oldObjectsReuseUnit = (MDFReuseUnit) iter.next();

                for (Iterator iter2 = newObjectsReuseUnits.iterator(); iter2.hasNext();) {
                    MDFReuseUnit newObjectsReuseUnit = (MDFReuseUnit) iter2.next();
                    MDFReuseUnit sharedReuseUnitParentObject = MDFObjectUtil.
                        getNearestCommonReuseUnitParent(
                            oldObjectsReuseUnit,
                            newObjectsReuseUnit
                        );
                    if ((sharedReuseUnitParentObject != null) &&
                        (!((MDFObject) sharedReuseUnitParentObject).mdfIsCheckedOut()) &&
                        (!((CheckedOutInDatabaseState) sharedReuseUnitParentObject).isScheduledForRemove())
                    )
                    {
                        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                            // When the storage ignores checkin states for illegal changes, nothing
                            // is recorded. The change just goes ahead.
                            if (!repository.
                                    isIgnoreCheckinStatesInStorageForIllegalChanges()
                                )
                            {
                                repository._ignoreCheckInStatedAndLocksResult.
                                    putMissingArtefactState(
                                    MDFObjectWrapper.wrap(sharedReuseUnitParentObject),
                                    ModifiableState.CHECKED_OUT
                                );
                            }
                        } else {
                            throw new MDFReuseUnitConstraintViolationException(
                                sharedReuseUnitParentObject,
                                oldParentObject,
                                "Relation not allowed to change, because " +
                                "it is part of checked in reuse unit"
                            );
                        }
                    }
                }
            }
        } else if (onePartOfLinkCheckedOut) {
            nearestCommonParentObject = oldParentObject;
        }

        if ((oldParentObject instanceof CheckedOutInDatabaseState)) {
            CheckedOutInDatabaseState sourceObjectState = (CheckedOutInDatabaseState)
                oldParentObject;

            // This reads as A || (B && C), because && binds tighter than ||. An old parent
            // scheduled for remove always allows the change. A new parent scheduled for remove
            // allows it only when neither end is checked out.
            if (sourceObjectState.isScheduledForRemove() ||
                (!onePartOfLinkCheckedOut && (newParentObject instanceof CheckedOutInDatabaseState)) &&
                    ((CheckedOutInDatabaseState) newParentObject).isScheduledForRemove()
            )
            {
                // objects scheduled for removal --> link can be changed
                return;
            }
        }
        if (nearestCommonParentObject != null) {
            if (MDFObjectUtil.hasInvisibleReuse(nearestCommonParentObject)) {
                throw new InvisibleReuseException(nearestCommonParentObject);
            }
            if (!nearestCommonParentObject.hasWriteAccess()) {
                throw new GIllegalModelAccessAuthorityException(
                    "Common parent is not writable to set relation",
                    nearestCommonParentObject
                );
            }
            if (!nearestCommonParentObject.mdfIsCheckedOut()) {
                // In collect mode, a missing checkout of the common parent ends the check here.
                if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                    if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                        repository._ignoreCheckInStatedAndLocksResult.
                            putMissingArtefactState(
                            MDFObjectWrapper.wrap(nearestCommonParentObject),
                            ModifiableState.CHECKED_OUT
                        );
                    }
                    return;
                }
                // A common parent that was recreated locally may be changed without a checkout.
                if (!((CheckedOutInDatabaseState) nearestCommonParentObject).isRecreatedLocally()
                )
                {
                    throw new GCheckOutViolationOfCommonParentException(
                        MessageFormat.format(
                            "The common parent with uuid {0} is not checked out",
                            new Object[] { nearestCommonParentObject.getUUID() }
                        ),
                        nearestCommonParentObject,
                        oldParentObject,
                        newParentObject
                    );
                }
            }
        }
    }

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

    /**
     * Objects of this repository record no illegal model changes, so this is always false.
     */
    @Override
    public boolean isIllegalModelChanges() {
        return false;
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
        return true;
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
        Collection<Pair<AssociationEnd, AssociationEnd>> associations = MDFObjectUtil.getAssociationEnds(this);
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

    /**
     * Throws ClosureViolationException when this object and the given package belong to different
     * outermost packages; context ids read "n/a" when any link in the chain is null.
     */
    protected void outermostPackageEquals(MDFOutermostPackage mdfOutermostPackage, Object closingAgent)
    {
        if (mdfGetOutermostPackage() != mdfOutermostPackage)
        {
        	String thisContextId = mdfOutermostPackage != null && mdfOutermostPackage.getDB() != null && mdfOutermostPackage.getDB().getContext() != null ? mdfOutermostPackage.getDB().getContext().getId() : "n/a";
        	String superContextId = mdfGetOutermostPackage() != null && mdfGetOutermostPackage().getDB() != null && mdfGetOutermostPackage().getDB().getContext() != null ? mdfGetOutermostPackage().getDB().getContext().getId() : "n/a";
        	
        	throw new ClosureViolationException(
        			closingAgent instanceof RefObject ? (RefObject)closingAgent : null, this
                    ,"outermost packages differ: " + mdfGetOutermostPackage() + " (Id: " + superContextId + ")"
                    + " != " + mdfOutermostPackage + " (Id: " + thisContextId + ")");
        }
    }
    
    /**
     * Moves this container root and everything it contains to a new context UUID; only the context
     * part of each composed UUID changes.
     */
    public final void mdfChangeContextUUID(String newContextUUID) {
    	if (!mdfIsMDFContainerRoot()) throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type " + ((MDFClassImpl)this.refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
    	if (!(_mdfContainer instanceof MContainerInstance)) throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type " + ((MDFClassImpl)this.refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
    	
		// update containerUUID
    	repository.removeReusedContainer((MContainerInstance)_mdfContainer);
    	_mdfContainer.setUUID(newContextUUID);
    	repository.addReusedContainer((MContainerInstance)_mdfContainer);
		
		// set new uuid for myself
		ComposedUUID newComposedUuid = ComposedUUIDParser.parseComposedUUID(getUUID());
    	newComposedUuid.setContextUUID(newContextUUID);
    	// Set without check because the new UUID is derived from the existing one and only its
    	// context part differs.
    	this.mdfInternalSetUUIDWithoutCheck(newComposedUuid.toString());
    	
    	// set new uuid for my contained objects (not for myself again)
    	Iterator<MDFObject> iterator = _mdfContainer.mdfGetContained().iterator();
    	while(iterator.hasNext()) {
    		MDFObjectImpl contained = (MDFObjectImpl)iterator.next();
    		// The container's contained objects include this root, which was already updated
    		// above.
    		if (contained == this) continue;
    		newComposedUuid = ComposedUUIDParser.parseComposedUUID(contained.getUUID());
        	newComposedUuid.setContextUUID(newContextUUID);
        	contained.mdfInternalSetUUIDWithoutCheck(newComposedUuid.toString());
    	}	
    }
    
    @Override
    public boolean mdfIsUpdateableRevision()
    {
        ComposedUUID composedUuidFromObj = this.getUUID() == null ? null : ComposedUUIDParser.parseComposedUUID(this.getUUID());
        String revision = null;
        // Without a UUID there is no revision to compare, so only the local flag decides.
        if (composedUuidFromObj == null)
            return this.isNewestRevision();
        revision = composedUuidFromObj.getRevision();

        // Only reuse units with a concrete, non-relative revision ask the reuse-unit service;
        // everything else falls back to the checked-in relation test and the local newest-revision
        // flag.
        if (this instanceof MDFReuseUnit && revision != null && !composedUuidFromObj.isRelativeRevision())
        {
            // No activator means no OSGi bundle context to query services from.
            if (MDFActivator.getDefault() == null)
            {
                Log.warning("not bundle-environment. Assuming run as JUnit-test");
                return this.isNewestRevision();
            }

            // talk to properly registered OSGi-Service
            Boolean cachedIsNewestRevision = repository.getCachedIsNewestRevision((MDFReuseUnit)this);
            // A cached answer skips the service lookup; the cache holds "is newest", so it is
            // negated before returning.
            if (cachedIsNewestRevision != null) 
            	return !cachedIsNewestRevision.booleanValue();

            BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
            ServiceReference sr[] = null;
            try
            {
                sr = bundleContext.getServiceReferences(IReuseUnitService.class.getName(), null);
                // Exactly one registered IReuseUnitService is required; none or several means the
                // answer falls back to the local flag instead of picking one arbitrarily.
                if (sr == null || sr.length > 1)
                {
                    Log.errorMessage("Wrong implementation number of service " + IReuseUnitService.class.getName());
                    return this.isNewestRevision();
                }
                final IReuseUnitService reuseUnitService = (IReuseUnitService)bundleContext.getService(sr[0]);

                // The service query runs with scope disabled so it can reach reuse-unit data
                // outside the active scope.
                int[] revisionNumbers = repository.getMdfScopeHandler().runScopeDisabled(new ICallable<int[], RuntimeException>() {
					@Override
					public int[] call() throws RuntimeException {
						return reuseUnitService.getReuseUnitUpdateRevisionNumbers((MDFReuseUnit)MDFObjectImpl.this);
					}                	
                });
                // An empty result means no update revisions are offered; then only a relation to a
                // checked-in reuse unit makes the object non-updateable.
                if (revisionNumbers.length != 0)
                {
                    // Start below any valid revision so the first element always wins; revision
                    // strings are parsed as int and a non-numeric revision throws
                    // NumberFormatException.
                    int revisionMax = -1;
                    for (int i : revisionNumbers)
                    {
                        if (i > revisionMax) revisionMax = i;
                    }
                    // the cache holds whether this is the newest revision
                    return !repository.setCachedIsNewestRevision((MDFReuseUnit)this, revisionMax <= Integer.parseInt(revision));
                }
                else if (hasRelationToCheckedInReuseUnit(this)) return false;
            }
            catch (InvalidSyntaxException e)
            {
                Log.logException("unable to get service-reference of {0}", e, IReuseUnitService.class.getName());
            }
        } else {
            if (hasRelationToCheckedInReuseUnit(this)) return false;
        }

        return !this.isNewestRevision();
    }

    /**
     * Returns true if this object, or any composite ancestor, is core or boundary of a reuse unit
     * that is not checked out. Recursion ends at the root, where refImmediateComposite returns
     * null.
     */
    private static boolean hasRelationToCheckedInReuseUnit(MDFObject refObject) {
    	Collection<MDFReuseUnit> rus = refObject.mdfGetCoreOfReuseUnits();
    	if (rus != null)
    	{
            for (MDFReuseUnit ru : rus)
            {
                if (!MDFObjectUtil.isCheckedOut(ru))
                    return true;
            }
        }
    	rus = refObject.mdfGetBoundaryOfReuseUnits();
    	if (rus != null)
    	{
            for (MDFReuseUnit ru : rus)
            {
            	if (!MDFObjectUtil.isCheckedOut(ru))
                    return true;
    		}
    	}
    	MDFObject parentObject = refObject.refImmediateComposite();
    	if (parentObject!=null)
    		return hasRelationToCheckedInReuseUnit(parentObject);
    	return false;
    }

    @Override
    public boolean mdfIsReuseable() {
        return repository.hasReusableContainerSupport();
    }
    
    @Override
    public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
        return Collections.emptySet();
    }

    @Override
    public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
        return Collections.emptySet();
    }
    
    /**
     * 
     * @return boolean <code>true</code> if object is in scope
     */
    @Override
    public boolean mdfIsInScope() {
        return repository.getMdfScopeHandler().isInScope(getReferenceObjectForTimeSlice(this));
    }

    /**
     * 
     * @return boolean <code>true</code> if object is in scope boundary
     */
    @Override
    public boolean mdfIsInScopeBoundary() {
        return repository.getMdfScopeHandler().isInScopeBoundary(getReferenceObjectForTimeSlice(this));
    }

    /**
     * 
     * @return boolean <code>true</code> if object is out of scope navigable
     */
    @Override
    public boolean mdfIsOutOfScopeNavigable() {
        return repository.getMdfScopeHandler().isOutOfScopeNavigable(getReferenceObjectForTimeSlice(this));
    }
    
    /**
     * With an inactive scope everything counts as visible. Proxies must be in scope or boundary;
     * real objects may also be out-of-scope-navigable. Other values pass.
     */
    protected boolean isInScopeOrBoundary(Object proxyOrObject) {
        if (repository.getMdfScopeHandler().isScopeActive()) {
            if (proxyOrObject instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)proxyOrObject;
                if (proxy.isInScope() || proxy.isInScopeBoundary()) {
                    return true;
                }
                return false;
            }
            if (proxyOrObject instanceof MDFObject) {
                MDFObject mdfObject = (MDFObject)proxyOrObject;
                if (!(mdfObject.mdfIsInScope() || mdfObject.mdfIsInScopeBoundary() || mdfObject.mdfIsOutOfScopeNavigable())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * handle on traversal retrieve of a proxy
     * @param reference
     * @param relationName
     */
    protected MDFObject handleProxy(Object reference, String relationName, String alreadyLoadedMessage) {
        
        // Dispatch order matters: real objects first, then no-read-access proxies, which are
        // refused, then loadable proxies; anything else is an error.
        if (reference instanceof MDFObject) {
            // reference is a real MDFObject. There are no problems such that we return.
            return (MDFObject)reference;
        }
        
        if (reference instanceof MDFNoReadAccessProxy) {
            MDFNoReadAccessProxy noAccessProxy = (MDFNoReadAccessProxy)reference;
            fireRefuseActionObjectAccess(noAccessProxy);
            return null;
        }
        
        if (reference instanceof MDFObjectProxy) {
            MDFOutermostPackage opkg = mdfGetOutermostPackage();
            MDFObjectProxy refProxy = (MDFObjectProxy)reference;
            // look up whether the proxied object is already loaded
            MDFObject refObject = opkg.getLoadedXMIID2MDFObject().get(refProxy.getXmiid());
            if (refObject == null) {
                if (opkg.isDynamicLoadEnabled()) {
                        
                    // Offline mode refuses dynamic loading even when it is enabled.
                    if (opkg.getDB().isInOfflineMode()) {
                        fireRefuseDueNoDynamicLoadInOffline(this);
                        return null;
                    }
                    
                    // Objects outside scope and boundary are not loaded; null is returned without
                    // a refusal event.
                    if (!opkg.getMdfScopeHandler().isInScopeOrScopeBoundary(refProxy)) {
                        return null;
                    }
                    
                    // now dynamic load the object 
                    opkg.getDB().loadMDFObjectProxies(this, relationName, new MDFObjectProxy[] 
                                                                                             {refProxy});
                    // After loading, the object is looked up by UUID, not XMI id; it may still be
                    // null, which updateScopeFlag tolerates.
                    refObject = opkg.getLoadedUUID2MDFObject().get(refProxy.getUuid());
                    updateScopeFlag(relationName, refObject);
                    
                    return refObject;
                } else {
                    // DYNAMIC LOAD DISABLED, OBJECT IS NOT LOADED
                    fireRefusedDueToDisabledDynamicLoad(this);
                    return null;
                }
            }
            // refObject != null
            MDFUndoManager undoManager = ((MDFOutermostPackageImpl)opkg).getUndoManager();
            // Replacing a proxy with the loaded object is recorded for undo when an undo manager
            // exists.
            if (undoManager != null)
                undoManager.enlistUndo(new MDFUndoProxyReplaced(this, relationName, (AbstractMDFObjectProxy)reference, -1));

            updateScopeFlag(relationName, refObject);
            
            return refObject;
        } else {
            throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + reference);
        }
    }
    
    private void updateScopeFlag(String relationName, MDFObject refObject) {
        if (refObject == null) return;
        MDFOutermostPackageImpl opkg = (MDFOutermostPackageImpl)mdfGetOutermostPackage();
        // update shadowflag on objects we just loaded from the database
        Set<String> scopeRootXMIIDs = opkg.getMdfScopeHandler().getActiveScopeRootXMIIDs();
        // Dynamic load is disabled while flags are set so the scope checks cannot trigger further
        // loads; the try-with-resources re-enables it.
        try (MDFOutermostPackageImpl.MDFAutoCloseable ac = opkg.execWithDynamicLoadDisabled();) { // disable dynamic load now.
            // check if the composite's outcoming relation is a composite
            if (mdfGetClass().mdfGetRelationInfo(relationName).isToTargetIsComposite()) {
                // if am I myself in scope. Containment is no transitive relation
                if (isInScope()) {
                    ((CheckedOutInDatabaseState)refObject).setInScope(true);                    
                }
            } else {
                // relation is not composite. I might be a boundary element.
                if (MDFScopeUtil.isInScopeBoundary(refObject, scopeRootXMIIDs)) {
                    ((CheckedOutInDatabaseState)refObject).setInScopeBoundary(true);
                }
            }
        }
    }
    
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind) {
        return mdfCreateReferenceIterator(EnumSet.of(kind));
    }

    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind, boolean includeEmptyRelations) {
        return mdfCreateReferenceIterator(EnumSet.of(kind), includeEmptyRelations);
    }

    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kind, boolean includeEmptyRelations) {
        // Without reference-iterator support, references are collected eagerly and filtered by
        // kind in MDFReferenceIterator; otherwise the environment filters during collection.
        if (!repository.supportsReferenceIterator()) {
            List<MDFReference> mdfReferenceCollection = new LinkedList<MDFReference>();
            internalCollectMDFReferences(mdfReferenceCollection);
            return new MDFReferenceIterator(mdfReferenceCollection, kind);
        }
        List<MDFReference> mdfReferenceCollection = new ArrayList<MDFReference>(mdfGetClass().mdfGetRelationInfos().length);
        MDFReferenceIteratorEnvironment theEnv = MDFReferenceIteratorEnvironment.ofKinds(kind);
        theEnv.setIncludeEmptyRelations(includeEmptyRelations);
        internalCollectMDFReferences(mdfReferenceCollection, theEnv);
        // The returned iterator cannot remove elements from the collected list.
        return Collections.unmodifiableList(mdfReferenceCollection).iterator();
    }
    
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kind) {
        // By default empty relations are included.
        return mdfCreateReferenceIterator(kind,true);
    }

    public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds) {
       
    	List<MDFInternalReference> mdfReferenceCollection = 
    		new ArrayList<MDFInternalReference>(mdfGetClass().mdfGetRelationInfos().length);
        
        internalCollectInternalMDFReferences(mdfReferenceCollection, 
        		MDFReferenceIteratorEnvironment.ofKinds(kinds));
        return Collections.unmodifiableList(mdfReferenceCollection).iterator();
    }
    
    /**
     * Subclasses must override these collectors; the base implementations always throw.
     */
    @Override
    @Deprecated
    protected void internalCollectMDFReferences(Collection<MDFReference> collection) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }
    
    protected void internalCollectMDFReferences(Collection<MDFReference> collection, 
                                                MDFReferenceIteratorEnvironment env) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");        
    }
    
    protected void internalCollectInternalMDFReferences(Collection<MDFInternalReference> collection, MDFReferenceIteratorEnvironment env) {
    	throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }
    
    protected void mdfInternalUpdateScopeFlagAddedCase(Object value, boolean relationTargetIsComposite, boolean relationIsToMultiple, boolean fromTargetIsComposite, boolean fromIsMultiple) {
        MDFScopeUtil.updateScopeFlagAddedCase(this, value, relationTargetIsComposite, relationIsToMultiple, fromTargetIsComposite, fromIsMultiple);
    }
    
    protected void mdfInternalUpdateScopeFlagRemovedCase(Object value, boolean relationTargetIsComposite, boolean relationIsToMultiple, boolean fromTargetIsComposite, boolean fromIsMultiple) {
        // Removing null changes no scope flags.
        if (value == null) return;
        // correct shadowflags  and unset shadow visibility flag
        boolean valueHasScopeFlag = MDFScopeUtil.isInScopeFlagSet(value);
        boolean isInScope = this.isInScope(); 
        
        // For a single-valued, non-composite relation the two ends' scope flags are reconciled:
        // whichever side is in scope while the other is not gets its tree marked not in scope.
        if (!relationTargetIsComposite && !relationIsToMultiple) {
            if (isInScope && !valueHasScopeFlag)  {
                if (value instanceof MDFObject) {
                    MDFScopeUtil.markTreeAsNotInScope((MDFObject)value);
                } else {
                    MDFScopeUtil.markAsNotInScope(value);
                }
            } else if (!isInScope && valueHasScopeFlag) {
                MDFScopeUtil.markTreeAsNotInScope(this);
            }
        } else if (relationIsToMultiple && !(value instanceof MDFObject)) {
            MDFScopeUtil.markAsNotInScope(value);
        }

        // A removed proxy's scope state can no longer be derived, so it is marked unknown.
        if (value instanceof AbstractMDFObjectProxy) {
            // if we remove this proxy from instances, we do not know anymore if the object is in-scope
            ((AbstractMDFObjectProxy)value).setUnknownScopeState(true);
        }
    }

    protected Date getDateFromByte(byte c, byte d, byte b, byte a, byte e) {
        return MDFObjectUtil.getDateFromByte(c, d, b, a, e);
    }
    
    protected byte[] getByteFromDate(Date dateToConvert) {
        return MDFObjectUtil.getByteFromDate(dateToConvert);
    }
    
    /**
     * First compares the five-byte encodings exactly; otherwise decodes and compares at
     * whole-second precision, so millisecond differences still count as equal.
     */
    protected boolean compareDateWithByteDate(Date dateToCompare, byte c, byte d, byte b, byte a, byte e) {
        byte[] dateConverted = getByteFromDate(dateToCompare);
        if (dateConverted[0] == c && dateConverted[1] == d && dateConverted[2] == b && dateConverted[3] == a && dateConverted[4] == e) {
            return true;
        }
        Date date2 = getDateFromByte(c, d, b, a, e);
        if (dateToCompare != null && date2 != null) {
            if (dateToCompare.getTime()/1000 == date2.getTime()/1000) {
                return true;
            }
        } 
        return false;
    }
    
    protected boolean equalsSafely(Object obj1, Object obj2) {
    	// Two nulls are equal; one null is not.
    	return obj1 != null ? obj1.equals(obj2) : obj2 == null;
    }
    
    protected boolean mdfNeedChangeDocumentation() {
    	return repository.isChangeDocumentaionEnabled();
    }


    //
    // AUTO-VALUES 
    //


    public void mdfSetAutoValueLastModification(final String attribute, final String autoValueType) {
        // Last-modification auto values are set only when both access checking and lock-state
        // checking are on, with change documentation disabled so the auto value itself is not
        // documented.
        if (this.repository.isCheckAccess() && repository.isCheckLockState()) {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
                @Override
                public Void call() {
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                    return null;
                }
            });
        }
    }

    protected void mdfPropagateAutoValueToParent(MDFTag autoTag) {
        if (!mdfGetClass().isPropagateChangeToParent()) {
            return;
        }
        Set<IMDFAutoValueSetter> autoValueSetters = repository.getAutoValueSetters();
        for (IMDFAutoValueSetter autoValueSetter : autoValueSetters) {
            autoValueSetter.propagateAutoValueToParent(this, autoTag);
        }
    }

    public void mdfSetAutoValueCreation(final String attribute, final String autoValueType) {
        ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                // Only "systime" and "os.login" set a value; other types do nothing. A null
                // autoValueType throws NullPointerException.
                if (autoValueType.equals("systime")){
                    mdfSetValue(attribute, new Date());
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                }else if(autoValueType.equals("os.login")){
                    String osLogin = System.getProperty("user.name");
                    mdfSetValue(attribute, osLogin);
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                }
                return null;
            }
        });
    }
    

    public void mdfSetAutoValueID(String attribute, String autoValueType) {
        // ID auto values are only enlisted here; the repository assigns them later.
        repository.enlistAutoValueSet(MDFTag.AUTO_VALUE_ID, this, attribute);
    }

    public MDFObject mdfGetLinkedValue(String attr, Object param){
        // attr must have the form "Class.role"; without a dot split[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] split = attr.split("\\.");
        String className = split[0].trim();
        String roleName = split[1].trim();
        return repository.getLinkedValue(className, roleName, param);
    }

    /**
     * These deprecated working-directory accessors keep no state: getters always return null and
     * setters do nothing.
     */
    @Override
    @Deprecated
    public String mdfGetPersonalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void mdfSetPersonalWorkingDirectory(String name) {
        
    }

    @Override
    @Deprecated
    public String getPersonalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void setPersonalWorkingDirectory(String userName) {
    }

    @Override
    @Deprecated
    public String mdfGetGlobalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void mdfSetGlobalWorkingDirectory(String name) {
        
    }

    @Override
    @Deprecated
    public String getGlobalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void setGlobalWorkingDirectory(String name) {
        
    }
    
    @Override
    public String getNameUniquenessSuffix() {
        return mdfGetNameUniquenessSuffix();
    }

    @Override
    public String mdfGetNameUniquenessSuffix() {
        // Classes that prohibit files never have a suffix; otherwise it comes from the volatile
        // map, and null if the map is absent.
        if (mdfGetClass().mdfProhibitsFiles()) {
            return null;
        }
        MDFVolatileMap mdfVolatileMap = repository.checkVolatileAttributeMap("nameUniquenessSuffixMap");
        if (mdfVolatileMap != null) {
            return (String)mdfVolatileMap.get(this);
        }
        return null;
    }

    @Override
    public void setNameUniquenessSuffix(String nuSuffix) {
        this.mdfSetNameUniquenessSuffix(nuSuffix);
        
    }

    @Override
    public void mdfSetNameUniquenessSuffix(String newNameUniquenessSuffix)
    {

        // Classes that prohibit files ignore the suffix silently, so no event, undo entry or
        // change log is produced.
        if (mdfGetClass().mdfProhibitsFiles()) {
            return;
        }

        // During an active time slice, a non-shadow object forwards the change to its shadow
        // artifact. The shadow then runs this method itself and passes this branch because it is
        // the shadow.
        if (repository.isTimeSliceActive())
        {
            checkTimeSliceTransaction(true);
            if (!isShadowObject())
            {
                ((MDFObject) getShadowArtifact(this, true)).mdfSetNameUniquenessSuffix(newNameUniquenessSuffix);
                return;
            }
        }

        if (!mdfContextAttributesChangable("nameUniquenessSuffix"))
        {
            return;
        }

        if (!hasWriteAccess("nameUniquenessSuffix"))
        {
            return;
        }

        // The suffix lives in a volatile map on the outermost package rather than in a field. It
        // is keyed by the time-slice reference object, so shadow and reference share one entry.
        MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
        MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
        String oldNameUniquenessSuffix = (String) nameUniquenessSuffixMap.get(referenceObjectForTimeSlice);

        // Setting an equal value (including null to null) returns before
        // operationStarted4Attribute, so nothing is logged or fired.
        if (ObjectUtils.equalsSafely(oldNameUniquenessSuffix, newNameUniquenessSuffix)) {
            return;
        }

        // The start of the operation is recorded before the map is changed, and the old value is
        // passed to it.
        operationStarted4Attribute("nameUniquenessSuffix", oldNameUniquenessSuffix, newNameUniquenessSuffix);
        try
        {
            // A null suffix removes the map entry instead of storing null, so an absent entry and
            // a null suffix read the same.
            if (newNameUniquenessSuffix == null)
            {
                nameUniquenessSuffixMap.remove(referenceObjectForTimeSlice);
            }
            else {
                nameUniquenessSuffixMap.put(referenceObjectForTimeSlice, newNameUniquenessSuffix);
            }
            if (needUndo())
            {
                logPropertySet(_nameUniquenessSuffixSetMethod, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (needContainerSync()) {
                syncAttributeChange(referenceObjectForTimeSlice, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (mdfNeedChangeLog())
            {
                mdfChangeLogAttributeChange(referenceObjectForTimeSlice, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationTime", "systime");
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            }
            if (needEvent()) {
                firePropertySet("nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldNameUniquenessSuffix, newNameUniquenessSuffix);
            }
        }
        finally
        {
            // operationFinished runs even when a step above throws, which keeps every
            // operationStarted4Attribute call paired.
            operationFinished();
        }
    }

    @Override
    public void mdfSetValue(String attributeName, Object value)
    {
        // Working directories and the suffix are handled here, and all other names go to the
        // superclass.
        if ("personalWorkingDirectory".equals(attributeName))
        {
            mdfSetPersonalWorkingDirectory((String)value);
        }
        else if ("globalWorkingDirectory".equals(attributeName))
        {
            mdfSetGlobalWorkingDirectory((String)value);
        }
        else if ("nameUniquenessSuffix".equals(attributeName))
        {
            mdfSetNameUniquenessSuffix((String)value);
        }
        else
        {
            super.mdfSetValue(attributeName, value);
        }
    }

    @Override
    public Class<?> mdfGetFeatureType(String attributeName)
    {
        if ("nameUniquenessSuffix".equals(attributeName))
        {
            return String.class;
        }
        else if ("globalWorkingDirectory".equals(attributeName)) {
            return String.class;
        }
        else if ("personalWorkingDirectory".equals(attributeName)) {
            return String.class;
        }
        else {
            return super.mdfGetFeatureType(attributeName);
        }
    }

    @Override
    public Object mdfGetValue(final String attributeName)
    {
        if ("personalWorkingDirectory".equals(attributeName))
        {
            return mdfGetPersonalWorkingDirectory();
        }
        if ("globalWorkingDirectory".equals(attributeName))
        {
            return mdfGetGlobalWorkingDirectory();
        }
        if ("nameUniquenessSuffix".equals(attributeName))
        {
            return mdfGetNameUniquenessSuffix();
        }
        else
        {
            return super.mdfGetValue(attributeName);
        }
    }

    /**
     * valueSource is not passed on, and every setter receives the last-modification tag.
     */
    private void internalMDFSetAutoValueLastModification(String attributeName, String valueSource)
    {
        for (IMDFAutoValueSetter setter : repository.getAutoValueSetters())
        {
            setter.setAutoValue(this, attributeName, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
        }
    }

    protected void mdfAutoValueIdChanged(String attributeName, long newId)
    {
        for (IMDFAutoValueSetter setter : repository.getAutoValueSetters())
        {
            setter.autoValueChanged(this, attributeName, MDFTag.AUTO_VALUE_ID, newId);
        }
    }

    @Override
    public boolean mdfIsAutoValueFeature(String attributeName)
    {
        return false;
    }

    @Override
    public boolean mdfHasChildren()
    {
        return false;
    }

    @Override
    public boolean mdfHasChildren(String relationName)
    {
        return false;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelations()
    {
        Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, relations);
        return relations;
    }

    /**
     * Asks the container type of this object's container whether a context
     * copy is created while cloning.
     */
    public boolean needsContextCopyWhileCloning(final CloneEnvironment cloneEnvironment)
    {
        final MContainer container = mdfGetMDFContainer();
        if (container != null) {
            final MContainerType containerType = container.mdfGetContainerType();
            if (containerType != null) {
                return containerType.createContextCopyWhileCloning(this, null, null);
            }
        }
        return false;
    }

    /**
     * Walks up the composite chain from object. It returns false as soon as an object or any of
     * its composites is already a key in _originalToClone, and true when none is, including for a
     * null object.
     */
    protected boolean isPartOfCloneEnvironment(final CloneEnvironment cloneEnvironment, final MDFObject object)
    {
        MDFObject current = object;
        while (current != null)
        {
            if (cloneEnvironment._originalToClone.containsKey(current))
            {
                return false;
            }
            current = current.refImmediateComposite();
        }
        return true;
    }

    @Override
    public Set<String> mdfGetRequiresSharedLockRelations()
    {
        Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, relations);
        return relations;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelationsOtherSide()
    {
        final Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, relations);
        return relations;
    }

    public Set<String> mdfGetUseRightOfOppositeRole()
    {
        final Set<String> relations = new HashSet<String>();
        internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, relations);
        return relations;
    }

    /**
     * @return true, if the relation with the given relation name and value object has to be handled like the ContainerType of this object this object is contained in.
     */
    protected boolean isRelationHandledLikeTypeOfForCloneAndSync(final Object relationedObject, final String relationName)
    {
        MContainer container = mdfGetMDFContainer();
        if (container != null)
        {
            MContainerType containerType = container.mdfGetContainerType();
            if (containerType != null) {
                if (relationedObject instanceof MDFObject) {
                    return containerType.isRelationIsHandledLikeTypeOf(this, relationName, (MDFObject)relationedObject);
                }
            }
        }
        return false;
    }

    @Override
    public boolean mdfCanBeContextFreezingPoint()
    {
        return false;
    }

    @Override
    public boolean mdfIsContextFreezingPoint()
    {
        // Only a model root is a context freezing point, and mdfSetContextFreezingPoint always
        // throws.
        return mdfIsModelRoot();
    }

    @Override
    public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
        // The message names the artifact's UUID, which identifies the object the call was made on.
        throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + getUUID());
    }

    @Override
    public boolean mdfIsContextFreezingPointAttribute(final String attributeName)
    {
        return false;
    }

    @Override
    public MDFClass mdfGetClass()
    {
        return (MDFClass) refGetClass();
    }

    @Override
    public String mdfGetFeatureOfContextNameAttribute()
    {
        return null;
    }

    @Override
    public String mdfGetContextName()
    {
        return null;
    }

    @Override
    public String mdfGetName()
    {
        return refGetElementName();
    }

    /**
     * Determines the ownership of this artifact from its ownership defining
     * artifact.
     *
     * @return the ownership of the ownership defining artifact, or
     *         ARTIFACT_HAS_NO_OWNERSHIP if there is none
     */
    @Override
    public MDFOwnershipEnum getOwnershipRecursive()
    {
        // Returns ARTIFACT_HAS_NO_OWNERSHIP when there is no ownership defining artifact.
        return getOwnershipRecursive(getOwnershipDefiningArtifact());
    }

    public static MDFOwnershipEnum getOwnershipRecursive(MDFObject artifact)
    {
        MDFOwnershipEnum ownership = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
        if (artifact != null) {
            ownership = artifact.mdfGetArtifactOwnership();
        }
        return ownership;
    }

    @Override
    public MDFObject getOwnershipDefiningArtifact()
    {
        return OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());
    }

    @Override
    public boolean isInOwnershipScope()
    {
        if (getOwnershipDefiningArtifact() == null)
        {
            return false;
        }
        return true;
    }

    private IDetailedOwnershipEvaluator getOwnershipEvaluator()
    {
        return mdfGetOutermostPackage().getOwnershipEvaluator();
    }

    @Override
    public boolean mdfArtifactIsChangeableBecauseOfOwnership()
    {
        return mdfArtifactIsChangeableBecauseOfOwnership(null);
    }

    @Override
    public boolean mdfArtifactIsChangeableBecauseOfOwnership(final String attributeName)
    {
        final MDFOutermostPackageImpl repo = repository;
        if (repo.isCheckAccess() && (repo.getOwnershipEvaluator() != null) && !refIsRemoved())
        {
            final MDFOwnershipEnum ownership = getOwnershipRecursive(OwnershipUtilMdf.getOwnershipDefiningArtifact(this));
            final AttributeOwnershipValidationInfo info = new AttributeOwnershipValidationInfo(this, attributeName, ownership);
            return new OwnershipEvaluator(info).evaluate();
        }
        return true;
    }

    private void mdfCheckOwnerShip4Relation(MDFObjectImpl sourceArtifact, String featureName, Object refTarget, Object sourceNewValue)
    {
        // Both the old target and the new value are checked, so the ownership rules apply to the
        // relation being removed as well as the one being added.
        if (!repository.isCheckAccess() || (repository.getOwnershipEvaluator() == null)) {
            return;
        }

        checkRelationOwnership(sourceArtifact, refTarget, featureName);
        checkRelationOwnership(sourceArtifact, sourceNewValue, featureName);
    }

    private void checkRelationOwnership(MDFObjectImpl sourceArtifact, Object refTarget, String featureName)
    {
        if (!(refTarget instanceof MDFObject)) {
            return;
        }

        if (repository.getOwnershipEvaluator() == null)
        {
            return;
        }

        MDFObject refTargetA = (MDFObject) refTarget;
        // Ownership is checked only when the evaluator reports that one end of the relation is in
        // sync.
        if (!repository.getOwnershipEvaluator().isOneEndIsInSync(sourceArtifact, refTargetA))
        {
            return;
        }
        if (!mdfArtifactIsChangeableBecauseOfOwnership(featureName)) {
            mdfReportMissingOwnership(refTargetA, featureName);
        }
    }

    protected void mdfReportMissingOwnership(MDFObject refTargetA, String featureName)
    {
        MDFObject ownerShipDefiningArtifact = refTargetA.getOwnershipDefiningArtifact();
        // With no ownership defining artifact, the target itself is reported.
        if (ownerShipDefiningArtifact == null) {
            Log.warning("Ownership defining artifact not found for: " + refTargetA.getUUID(), new Object[0]);
            ownerShipDefiningArtifact = refTargetA;
        }

        // In ignore mode the missing ownership is only recorded and the change goes on, whereas
        // otherwise it throws.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
        {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
                    MDFObjectWrapper.wrap(ownerShipDefiningArtifact), ModifiableState.OWNERSHIP);
        }
        else
        {
            throw new MDFOwnershipViolationException(
                    MessageFormat.format("This application has not the ownership of the mdfObject with uuid {0}", refTargetA.getUUID()), refTargetA);
        }
    }

    @Override
    public MDFOwnershipEnum mdfGetArtifactOwnership()
    {
        return getOwnership();
    }

    /**
     * The ownership this artifact itself carries; a repository object keeps no ownership of its
     * own, so this is ARTIFACT_HAS_NO_OWNERSHIP unless a subclass knows better.
     */
    protected MDFOwnershipEnum getOwnership()
    {
        return MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
    }

    protected String getStringValue(final Object value)
    {
        return MDFObjectUtil.getStringValue(value);
    }

    /**
     * Makes a multi-valued feature hold exactly the given values, in their order; the values are
     * copied first, so they may come from the feature itself.
     */
    protected void collectionSetting(final Collection target, final Collection values)
    {
        final List copy = new ArrayList(values);
        target.clear();
        target.addAll(copy);
    }

    @Override
    public void mdfGetAttributes(final Map<String, String> attributes)
    {
        // With quick attribute access the three values are read directly. Otherwise they come from
        // the XMI writer, and a SAXException is only logged, which leaves the map possibly
        // unfilled.
        if (mdfGetOutermostPackage().hasQuickAttributeAccess())
        {
            attributes.put("ru.jallezo.mdf.ext.MDFObject.globalWorkingDirectory", getGlobalWorkingDirectory());
            attributes.put("ru.jallezo.mdf.ext.MDFObject.personalWorkingDirectory", getPersonalWorkingDirectory());
            attributes.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
        }
        else
        {
            try
            {
                XMI11WriterSAX2 writer = (XMI11WriterSAX2)mdfGetOutermostPackage().getBridge().getXMIWriter();
                attributes.putAll(writer.getAttributes(this));
            }
            catch (SAXException exception)
            {
                Log.logException("", exception, new Object[0]);
            }
        }
    }

    protected void logArtifactReused()
    {
        // The reused artifact is recorded before checkReuseAllowed runs, so it stays recorded even
        // if that check throws.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            repository._ignoreCheckInStatedAndLocksResult.addReusedArtefact(this);
        }
        checkReuseAllowed();
    }

    /**
     * Throws {@link MDFReuseRelativeRevisionNotAllowedException} if someone tries to reuse a
     * relative revision in a database type which does not support it.
     */
    private void checkReuseAllowed() {
        IMDFModelAccess db = repository.getDB();
        // Without a database there is nothing to check against, so reuse is allowed.
        if (db == null) {
            return;
        }
        if (ComposedUUIDUtilMDF.isRelativeRevision(this)) {
            if (!db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed()) {
                throw MDFReuseRelativeRevisionNotAllowedException.buildException(this);
            }
        }
    }

    @Override
    public void logArtifactReusedOnReplace()
    {
        logArtifactReused();
    }

    @Deprecated
    protected void writeArtifact(final ObjectOutputStream stream, final MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException
    {
        // This false is the marker that readArtifact reads first; when it is true the reader
        // consumes one extra UTF string.
        stream.writeBoolean(false);
        // The suffix block is present only when the repository supports suffixes, and readArtifact
        // tests the same condition. Both sides must agree or the following ints are misread.
        if (repository.mdfSupportsNameUniquenessSuffix()) {
            String nameUniquenessSuffix = mdfGetNameUniquenessSuffix();
            if (nameUniquenessSuffix != null) {
                stream.writeBoolean(true);
                stream.writeUTF(nameUniquenessSuffix);
            }
            else {
                stream.writeBoolean(false);
            }
        }
        // The reader checks the same hasReusableContainerSupport condition, and within the block
        // it expects the fields in this order: container ID, contained size, root flag, then an
        // optional parent ID. _mdfContainer must be non-null here.
        if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
            stream.writeInt(serializationEnvironment.getContainerID(_mdfContainer));
            stream.writeInt(_mdfContainer.mdfGetContainedSize());
            stream.writeBoolean(_mdfContainer.mdfGetRoot() == this);
            if (_mdfContainer.mdfGetParentContainer() != null)
            {
                stream.writeBoolean(true);
                stream.writeInt(serializationEnvironment.getContainerID(_mdfContainer.mdfGetParentContainer()));
            }
            else
            {
                stream.writeBoolean(false);
            }
        }

        if (serializationEnvironment.isSaveOnlyDefaultStatusFlags())
        {
            // When only default status flags are saved, a fixed value is written in place of this
            // object's own flags.
            stream.writeInt(96);
        }
        else {
            int objectFlagsToWrite = getObjectStatusFlags();

            // The provider overrides only the invisible reuse bit, and every other status bit is
            // written unchanged.
            if (serializationEnvironment.getSerializationObjectFlagProvider() != null) {
                // 2097152 is the invisible reuse flag
                if (serializationEnvironment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(this)) {
                    objectFlagsToWrite = ObjectFlagUtil.setFlag(objectFlagsToWrite, 2097152);
                } else {
                    objectFlagsToWrite = ObjectFlagUtil.clearFlag(objectFlagsToWrite, 2097152);
                }
            }

            stream.writeInt(objectFlagsToWrite);
        }
    }

    protected void writeAttributes(IMDFModelSerializationWriter writer) throws IOException
    {
        writer.writeStringAttribute(mdfGetGlobalWorkingDirectory());

        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            writer.writeStringAttribute(mdfGetNameUniquenessSuffix());
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            writer.writeMDFContainer(_mdfContainer, this);
        }
        writer.writeObjectStatusFlags(this, _objectStatusFlags);
    }

    @Deprecated
    protected void writeRelations(ObjectOutputStream writer, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException
    {
        if (_mdfElementOwner != null)
        {
            writer.writeBoolean(true);

            // An owner that is not part of this serialization is written as a reference made of
            // proxy type, UUID and XMI ID. An owner that is part of it is written as its numeric
            // object ID. readRelations reads back the same two shapes.
            if (!serializationEnvironment.containsObjectID(_mdfElementOwner))
            {
                MDFObject obj = (MDFObject) _mdfElementOwner;
                writer.writeBoolean(true);
                writer.writeShort(serializationEnvironment.getProxyTypeProvider().getProxyType(obj));
                writer.writeUTF(obj.getUUID());
                writer.writeUTF(obj.getXMIID());
            }
            else
            {
                writer.writeBoolean(false);
                writer.writeInt(serializationEnvironment.getObjectID(_mdfElementOwner));
            }
            // This requires _mdfElementOwnerRelationInfo to be non-null whenever an owner is set.
            writer.writeUTF(_mdfElementOwnerRelationInfo.getName());
        }
        else
        {
            writer.writeBoolean(false);
        }
    }

    protected void writeRelations(IMDFModelSerializationWriter writer) throws IOException
    {
        writer.writeParentRelation(_mdfElementOwner, _mdfElementOwnerRelationInfo);
    }

    protected void readAttributes(IMDFModelSerializationReader reader) throws IOException
    {
        // The global working directory is read only to advance the reader, and its value is
        // discarded.
        reader.readStringAttribute();

        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            String nameUniquenessSuffix = reader.readStringAttribute();
            // A null suffix leaves the map without an entry, the same as in
            // mdfSetNameUniquenessSuffix.
            if (nameUniquenessSuffix != null)
            {
                MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
                nameUniquenessSuffixMap.put(this, nameUniquenessSuffix);
            }
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            reader.readMDFContainer(this);
        }
        // A model root registers its time-slice reference object with the repository, not
        // necessarily this object.
        if (mdfIsModelRoot())
        {
            repository.addRoot(getReferenceObjectForTimeSlice(this));
        }

        // The reader receives the current flags and its result replaces them.
        _objectStatusFlags = reader.readObjectStatusFlags(_objectStatusFlags);
    }

    @Deprecated
    protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // writeArtifact always writes false here, so the extra UTF string is only present in
        // streams from other writers.
        boolean lightObject = stream.readBoolean();
        if (lightObject)
        {
            stream.readUTF();
        }
        if (repository.mdfSupportsNameUniquenessSuffix())
        {
            if (stream.readBoolean())
            {
                MDFVolatileMap nameUniquenessSuffixMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
                nameUniquenessSuffixMap.put(this, stream.readUTF());
            }
        }
        if (mdfGetOutermostPackage().hasReusableContainerSupport())
        {
            _mdfContainer = serializationEnvironment.getContainerForID(stream.readInt());
            ((MContainerImpl)_mdfContainer).ensureContainedSetCreated(stream.readInt());
            if (stream.readBoolean())
            {
                final Class<? extends MDFObject> interfaceClass = mdfGetInterfaceClass().asSubclass(MDFObject.class);
                ((MContainerImpl)_mdfContainer).mdfSetRootType(interfaceClass);
                _mdfContainer.mdfSetRoot(this);
                ((MContainerImpl)_mdfContainer.mdfGetContainerType()).mdfSetRootType(_mdfContainer.mdfGetRootType());
            }
            ((MContainerImpl)_mdfContainer).unsynchronizedUnsafeAddContainedElement(this);
            if (stream.readBoolean())
            {
                final MContainer parentContainer = serializationEnvironment.getContainerForID(stream.readInt());
                _mdfContainer.mdfSetParentContainer(parentContainer);
            }
        }
        if (mdfIsModelRoot())
        {
            repository.addRoot(getReferenceObjectForTimeSlice(this));
        }

        final int frozenFlags = serializationEnvironment.getObjectFlagsToIgnore();
        // A zero mask means no bit is kept, so the stored flags replace the current ones as a
        // whole.
        if (frozenFlags == 0)
        {
            internalSetObjectStatusFlags(stream.readInt());
        }
        else
        {
            final int newFlags = stream.readInt();
            // Bits set in frozenFlags keep their current in-memory value and all other bits come
            // from the stream. For example, with current 0x0F, frozen 0x03 and stream 0xF0, the
            // result is 0x03 | 0xF0 = 0xF3.
            internalSetObjectStatusFlags((getObjectStatusFlags() & frozenFlags) | (newFlags & (~frozenFlags)));
        }

        if (serializationEnvironment.isMergeModel())
        {
            serializationEnvironment.registerObjectAndGenerateID(this);
        }
    }

    protected void readRelations(IMDFModelSerializationReader reader) throws IOException
    {
        reader.readParentRelation(this);
    }

    @Deprecated
    protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream reader) throws IOException
    {
        if (reader.readBoolean())
        {
            if (reader.readBoolean())
            {
                final short vmCode = reader.readShort();
                final String containerUUID = reader.readUTF();
                final String containerXMIID = reader.readUTF();
                // No proxy is built when an object with this XMI ID is already loaded. In that
                // case _mdfElementOwner stays as it was, but the relation name is still read
                // below, which keeps the stream aligned.
                if (repository.getLoadedXMIID2MDFObject().get(containerXMIID) == null)
                {
                    _mdfElementOwner = MDFOutermostPackageImpl.buildProxy(vmCode, containerUUID, containerXMIID, repository);
                }
            }
            else
            {
                _mdfElementOwner = serializationEnvironment.getObjectForID(reader.readInt());
            }
            // The relation name is always read when an owner is present, whichever branch above
            // was taken.
            _mdfElementOwnerRelationInfo = mdfGetClass().mdfGetRelationInfo(reader.readUTF());

            // The event is fired only for a real owner object, so it is skipped when the owner
            // could not be resolved.
            if (_mdfElementOwner instanceof MDFObject)
            {
                // -1 is passed as the final argument of fireRelationCreated.
                serializationEnvironment.fireRelationCreated(_mdfElementOwnerRelationInfo._featureName, getXMIID(), ((MDFObject)_mdfElementOwner).getXMIID(), -1);

            }
        }
    }

  @Deprecated
  public Set<String> mdfGetAttributesWithMarkers() {
    return null;
  }

  @Deprecated
  @SuppressWarnings("unchecked")
  protected void internalWriteMultiRelation(Collection<?> multiRelation, ObjectOutputStream out,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    if (multiRelation != null) {
      Collection<Object> objectsToSerialize = null;
      if (repository.isVisibleObjectsFilterActive()) {
        objectsToSerialize = (Collection<Object>) multiRelation;
      }
      else {
        objectsToSerialize = ((MDFListImpl) multiRelation).internalGetList();
      }
      out.writeBoolean(true);
      out.writeInt(objectsToSerialize.size());
      for (Object o : objectsToSerialize) {
        if (o instanceof AbstractMDFObjectProxy) {
          AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) o;
          out.writeBoolean(true);
          out.writeShort(proxy.getSerializationIdentifier());
          out.writeUTF(proxy.getUuid());
          out.writeUTF(proxy.getXmiid());
        }
        else {
          boolean isNewObject = !env.containsObjectID(o);
          if (isNewObject) {
            MDFObject object = (MDFObject) o;
            out.writeBoolean(true);
            out.writeShort(env.getProxyTypeProvider().getProxyType(object));
            out.writeUTF(object.getUUID());
            out.writeUTF(object.getXMIID());
          }
          else {
            out.writeBoolean(false);
            out.writeInt(env.getObjectID(o));
          }
        }
      }
    }
    else {
      out.writeBoolean(false);
    }
  }

  @Deprecated
  protected void internalWriteSingleRelation(Object singleRelation, ObjectOutputStream out,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    Object toBeSerialized = null;
    if (repository.isVisibleObjectsFilterActive()) {
      if (singleRelation != null && isObjectVisible(singleRelation)) {
        toBeSerialized = singleRelation;
      }
    }
    else {
      toBeSerialized = singleRelation;
    }
    if (toBeSerialized != null) {
      out.writeBoolean(true);
      if (toBeSerialized instanceof AbstractMDFObjectProxy) {
        AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) toBeSerialized;
        out.writeBoolean(true);
        out.writeShort(proxy.getSerializationIdentifier());
        out.writeUTF(proxy.getUuid());
        out.writeUTF(proxy.getXmiid());
      }
      else {
        if (!env.containsObjectID(toBeSerialized)) {
          MDFObject object = (MDFObject) toBeSerialized;

          out.writeBoolean(true);
          out.writeShort(env.getProxyTypeProvider().getProxyType(object));
          out.writeUTF(object.getUUID());
          out.writeUTF(object.getXMIID());
        }
        else {
          out.writeBoolean(false);
          out.writeInt(env.getObjectID(toBeSerialized));
        }
      }
    }
    else {
      out.writeBoolean(false);
    }
  }

  /**
   * Reads the wire format of internalWriteMultiRelation: a non-null flag, a count, then per entry
   * either a new-entry flag with proxy type, UUID and XMI id, or a false flag with an environment
   * object ID.
   */
  protected MDFRestrictedFeatureListWrapper internalReadMultiRelation(boolean isComposite, int featureId, String displayName, int featureType,
      String descriptorString, boolean isOrdered, boolean isUnique, ObjectInputStream in,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean multiRelationIsNotNull = in.readBoolean();
    if (multiRelationIsNotNull) {
      int multiRelationSize = in.readInt();
      // A stored count of zero yields null, the same result as a stored null relation, so an empty
      // list and a missing list read back alike.
      if (multiRelationSize > 0) {
        if (env.isMergeModel()) {
          MDFRestrictedFeatureListWrapper multiRelation = mergeMultipleRelations(in, displayName, env, multiRelationSize);
          return multiRelation;
        }
        else {
          IModificationCountProvidable delegate = null;
          // Small relations get a plain unmanaged list; at or above SWITCH_THRESHOLD the list is
          // wrapped in a cached variant, so both paths must keep the same add semantics.
          if (multiRelationSize < MDFListImpl.SWITCH_THRESHOLD) {
            delegate = new MDFUnmanagedArrayList<Object>(multiRelationSize);
          }
          else {
            delegate = new MDFUnmanagedCachedArrayList<Object>(new MDFUnmanagedArrayList<Object>(multiRelationSize));
          }

          MDFRestrictedFeatureListWrapper multiRelation = new MDFRestrictedFeatureListWrapper(this, isComposite, featureId, displayName,
              featureType, descriptorString, isOrdered, isUnique, delegate);
          for (int i = 0; i < multiRelationSize; i++) {
            Object mdfObject;
            boolean isNewEntry = in.readBoolean();
            if (isNewEntry) {
              short proxyType = in.readShort();
              String uuid = in.readUTF();
              String xmiid = in.readUTF();
              mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
            }
            else {
              mdfObject = env.getObjectForID(in.readInt());
            }

            // Entries go straight into the delegate, not through the wrapper, so no change
            // notifications fire while reading; updateProxyFlags keeps the wrapper's proxy
            // bookkeeping in step.
            delegate.add(mdfObject);
            multiRelation.updateProxyFlags(mdfObject);
          }
          return multiRelation;
        }
      }
    }
    return null;
  }

  /**
   * Merges stored entries into the relation already present on this object instead of replacing
   * it, firing a relation-created event for each entry actually added.
   */
  @SuppressWarnings("unchecked")
  protected MDFRestrictedFeatureListWrapper mergeMultipleRelations(ObjectInputStream in, String displayName,
      MDFOutermostPackageImpl.SerializationEnvironment env, int multiRelationSize) throws IOException {
    MDFRestrictedFeatureListWrapper multiRelation = (MDFRestrictedFeatureListWrapper) mdfGetValue(displayName);
    multiRelation.setDetached(false);
    // A relation without an owning object has its delegate cleared first, so the merge starts from
    // an empty list there.
    if (!multiRelation.hasMDFObject()) {
      if (multiRelation.getDelegate() != null) {
        multiRelation.getDelegate().clear();
      }
    }

    // Captured once before the loop: when the list started empty, entries can be added by index
    // without a duplicate check.
    boolean wasEmpty = multiRelation.internalGetList().isEmpty();
    for (int i = 0; i < multiRelationSize; i++) {
      Object mdfoToProxy;
      String xmiid;
      boolean found = false;
      boolean isNewEntry = in.readBoolean();
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();

        xmiid = in.readUTF();
        // An object already loaded under this XMI id wins over an existing proxy, and a new proxy
        // is built only when neither exists.
        mdfoToProxy = repository.getLoadedXMIID2MDFObject().get(xmiid);
        if (mdfoToProxy == null) {
          mdfoToProxy = repository.getProxy(xmiid);
          if (mdfoToProxy == null) {
            mdfoToProxy = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
          }
          multiRelation.setHasProxies(true);
        }
        else {
          found = true;
        }
      }
      else {
        mdfoToProxy = env.getObjectForID(in.readInt());
        xmiid = ((MDFObject) mdfoToProxy).getXMIID();
      }
      // Loaded objects go through the managed add with a contains check; proxies and
      // environment-referenced objects use the internal list so their index i is kept.
      if (found) {
        if (!multiRelation.contains(mdfoToProxy)) {
          multiRelation.updateProxyFlags(mdfoToProxy);
          multiRelation.add(mdfoToProxy);
          env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
        }
      }
      else {
        // Here i is the position in the stored stream, so inserting by index relies on the list
        // growing in the same order as the stream is read.
        if (wasEmpty) {
          multiRelation.updateProxyFlags(mdfoToProxy);
          multiRelation.internalAddToUnmanagedList(mdfoToProxy, i);
          env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
        }
        else {
          if (!multiRelation.internalGetList().contains(mdfoToProxy)) {
            multiRelation.updateProxyFlags(mdfoToProxy);
            multiRelation.internalAdd(mdfoToProxy, i, false);
            env.fireRelationCreated(displayName, getXMIID(), xmiid, i);
          }
        }
      }
    }
    return multiRelation;
  }

  @Deprecated
  protected Object internalReadSingleRelation(ObjectInputStream in, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean singleRelationIsNotNull = in.readBoolean();
    if (singleRelationIsNotNull) {
      boolean isNewEntry = in.readBoolean();
      Object mdfObject;
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();
        String xmiid = in.readUTF();
        mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
      }
      else {
        mdfObject = env.getObjectForID(in.readInt());
      }
      return mdfObject;
    }
    return null;
  }

  @Deprecated
  @SuppressWarnings({ "rawtypes", "unchecked" })
  protected Object internalReadSingleRelation(ObjectInputStream in, String displayName, String descriptorString,
      MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
    boolean singleRelationIsNotNull = in.readBoolean();
    if (singleRelationIsNotNull) {
      boolean isNewEntry = in.readBoolean();
      Object mdfObject;
      if (isNewEntry) {
        short proxyType = in.readShort();
        String uuid = in.readUTF();
        String xmiid = in.readUTF();
        // Unlike the two-argument overload, this one also writes the inverse end: a loaded target
        // gets this object added to its list feature or set as its single feature.
        MDFObject currentPackageLookupResult = repository.getLoadedXMIID2MDFObject().get(xmiid);
        if (currentPackageLookupResult == null) {
          mdfObject = repository.getProxy(xmiid);
          if (mdfObject == null) {
            mdfObject = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, repository);
            // The event fires only when a new proxy is built; reusing a proxy from the repository
            // fires nothing.
            env.fireRelationCreated(displayName, xmiid, getXMIID(), -1);
          }
        }
        else {
          mdfObject = currentPackageLookupResult;
          Object oldValue = currentPackageLookupResult.mdfGetValue(descriptorString);
          // A list-valued opposite end is only extended when this object is missing, so rereading
          // the same stream adds no duplicate.
          if (oldValue instanceof MDFFeatureListImpl) {
            MDFFeatureListImpl list = (MDFFeatureListImpl) oldValue;
            if (!list.contains(this)) {
              list.add(this);
              env.fireRelationCreated(descriptorString, xmiid, getXMIID(), -1);
            }
          }
          else {
            currentPackageLookupResult.mdfSetValue(descriptorString, this);
            env.fireRelationCreated(descriptorString, xmiid, getXMIID(), -1);
          }
        }
      }
      else {
        mdfObject = env.getObjectForID(in.readInt());
        String xmiid;
        if (mdfObject instanceof AbstractMDFObjectProxy) {
          xmiid = ((AbstractMDFObjectProxy) mdfObject).getXmiid();
        }
        else {
          MDFObject mdfObjectResult = (MDFObject) mdfObject;
          xmiid = mdfObjectResult.getXMIID();
        }
        env.fireRelationCreated(displayName, getXMIID(), xmiid, -1);
      }
      return mdfObject;
    }
    return null;
  }

  /**
   * Format: a boolean flag, then either a serialized String object or a writeUTF string. writeUTF
   * limits its encoded form to 65535 bytes, so the 20000-character threshold keeps room for
   * characters up to three bytes each (60000 bytes).
   */
  @Deprecated
  protected static void internalWriteString(String text, ObjectOutputStream out) throws IOException {
    // long strings exceed the limit of writeUTF and are written as objects
    if (text.length() > 20000) {
      out.writeBoolean(true);
      out.writeObject(text);
    }
    else {
      out.writeBoolean(false);
      out.writeUTF(text);
    }
  }

  @Deprecated
  protected static String internalReadString(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String result;
    boolean isLongString = in.readBoolean();
    if (isLongString) {
      result = (String) in.readObject();
    }
    else {
      result = in.readUTF();
    }
    // Interned so that equal strings read from many objects share one instance.
    return result.intern();
  }

  @Deprecated
  protected static void internalWriteMDFRichText(MDFRichText mdfRichText, ObjectOutputStream out) throws IOException {
    // Each optional field is preceded by a short marker, 0 for absent and 1 for present;
    // internalReadMDFRichText checks for exactly 1, so both sides must keep this order.
    out.writeUTF(mdfRichText._uuid);
    if (mdfRichText._checkSum == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeUTF(mdfRichText._checkSum);
    }
    if (mdfRichText._fileId == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeUTF(mdfRichText._fileId);
    }
    out.writeBoolean(mdfRichText._plainTextCompressed);
    out.writeInt(mdfRichText._plainTextUncompressedLength);
    if (mdfRichText._plainTextBytes == null) {
      out.writeShort(0);
    }
    else {
      out.writeShort(1);
      out.writeInt(mdfRichText._plainTextBytes.length);
      out.write(mdfRichText._plainTextBytes);
    }
  }

  protected static MDFRichText internalReadMDFRichText(ObjectInputStream in) throws IOException {
    MDFRichText mdfRichText = new MDFRichText();
    mdfRichText._uuid = in.readUTF().intern();
    if (in.readShort() == 1) {
      mdfRichText._checkSum = in.readUTF().intern();
    }
    if (in.readShort() == 1) {
      mdfRichText._fileId = in.readUTF().intern();
    }
    mdfRichText._plainTextCompressed = in.readBoolean();
    mdfRichText._plainTextUncompressedLength = in.readInt();
    if (in.readShort() == 1) {
      // The byte array is sized from the stored length before reading, so a negative value throws
      // here.
      int memoryLength = in.readInt();
      byte[] memoryFile = new byte[memoryLength];
      in.readFully(memoryFile, 0, memoryLength);
      mdfRichText._plainTextBytes = memoryFile;
    }
    return mdfRichText;
  }

  /**
   * Only acts with reusable-container support on an object not scheduled for removal. A
   * checked-out object with invisible reuse fails at once; otherwise a type change that is a reuse
   * of the old type clears a recorded lost type, and any other change records newType as lost.
   */
  protected void evaluateChangeOfType(MDFObject oldType, Object newType) {
    if (repository.isInTrustedModelChange()) {
      return;
    }
    if (repository.hasReusableContainerSupport() && !isScheduledForRemove()) {
      if (mdfIsCheckedOut()) {
        if (MDFObjectUtil.hasInvisibleReuse(this)) {
          throw new InvisibleReuseException(this);
        }
      }
      else {
        if (oldType != null) {
          if (newType instanceof MDFObject) {
            if (MDFObjectUtil.isReuse(oldType, (MDFObject) newType)) {
              repository.unregisterLostTypeForInstance(this, (MDFObject) newType);
              return;
            }
          }
          else {
            // When the new type is not an MDFObject, the types recorded as lost during this
            // operation are searched for a reuse of the old type.
            List<?> lostTypes = (List<?>) repository._instancesWithLostTypesDuringOperation.get(MDFObjectWrapper.wrap(this));
            if (lostTypes != null) {
              for (Object entry : lostTypes) {
                MDFObjectWrapper wrapper = (MDFObjectWrapper) entry;
                if (wrapper != null && MDFObjectUtil.isReuse(oldType, wrapper.getArtifact())) {
                  repository.unregisterLostTypeForInstance(this, wrapper.getArtifact());
                  return;
                }
              }
            }
          }
        }
        // The cast succeeds for null as well as MDFObject, but a non-null value of another type
        // throws ClassCastException here.
        repository.registerLostTypeForInstance(this, (MDFObject) newType);
      }
    }
  }

  /**
   * Sets the UUID and, when a revision incrementor or a changed branch is given, swaps the
   * container type for a new revision branch, removing the old one from the reusable containers
   * first.
   */
  protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> containerType, CloneEnvironment environment,
      String uuid) {
    MContainerType<?> result = containerType;
    if (containerType != null) {
      containerType.setUUID(uuid);
      if (environment._revisionIncrementor != null) {
        containerType.mdfGetOutermostPackage().removeReusableContainer(containerType);
        result = containerType.mdfCreateNewRevisionBranch(environment._revisionIncrementor.incrementRevision(containerType.mdfGetRevision()),
            environment._branchCreator == null ? containerType.mdfGetBranch()
                : environment._branchCreator.createBranch(uuid, containerType.mdfGetBranch(), environment.isReuse(this)));
      }
      else if (environment._branchCreator != null) {
        String newBranch = environment._branchCreator.createBranch(uuid, containerType.mdfGetBranch(), environment.isReuse(this));
        // Null-safe inequality: a new branch is only created when the resulting branch differs
        // from the current one.
        if (newBranch != null ? !newBranch.equals(containerType.mdfGetBranch()) : containerType.mdfGetBranch() != null) {
          containerType.mdfGetOutermostPackage().removeReusableContainer(containerType);
          // A reuse keeps its revision; a copy that is not a reuse restarts its revision at "0" on
          // the new branch.
          result = containerType.mdfCreateNewRevisionBranch(environment.isReuse(this) ? containerType.mdfGetRevision() : "0", newBranch);
        }
      }
    }
    return result;
  }

  public Object businesshookMDFGetAdditionalData() {
    return null;
  }

  public void businesshookMDFSetAdditionalData(Object additionalData) {
  }

  @Override
  protected void notifyFlagSet(int flag, boolean oldValue, boolean newValue) {
    if (oldValue != newValue) {
      mdfChangeLogObjectFlagChange(this, flag, oldValue, newValue);
    }
    super.notifyFlagSet(flag, oldValue, newValue);
  }

  public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType() {
    return ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).getDomainMetaClassType(mdfGetQualifiedType());
  }

  protected boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType sourceType,
      IMDFMetamodelMetadata.DomainMetaClassType targetType) {
    return sourceType == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL
        && targetType == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
  }

  /**
   * With time slices active, a non-shadow object asks its shadow artifact. The read lock taken
   * here is released before that delegation or, if there is no shadow, in the finally block below,
   * which also runs when no lock was taken.
   */
  protected boolean isCurrentParentRole(String roleName) {
    if (repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(false);
      if (!isShadowObject()) {
        aquireTimeSliceReadLock();
        MDFObjectImpl shadowArtifact = getShadowArtifact(this, false);
        if (shadowArtifact != null) {
          releaseTimeSliceReadLock();
          return shadowArtifact.isCurrentParentRole(roleName);
        }
      }
    }
    try {
      return _mdfElementOwnerRelationInfo != null && _mdfElementOwnerRelationInfo.getName().equals(roleName);
    }
    finally {
      releaseTimeSliceReadLock();
    }
  }

  /**
   * Under delayed checkout an unchecked-out object may still be changed when the repository
   * ignores checkin state; the missing CHECKED_OUT state is then recorded unless such changes are
   * also ignored in storage.
   */
  protected boolean mdfCheckCheckoutStateForAttributeChange() {
    if (isScheduledForRemove()) {
      return true;
    }
    if (!mdfGetOutermostPackage().isDelayedCheckout()) {
      return mdfIsCheckedOut();
    }
    if (!mdfIsCheckedOut()) {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
        if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
          repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
        }
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public MDFObject getVersionedArtifact() {
    return mdfGetMDFContainer().mdfGetRoot();
  }

  @Override
  public boolean mdfIsNewestRevision() {
    IMDFModelAccess db = repository.getDB();
    if (db != null) {
      if (mdfIsRemoved()) {
        return false;
      }
      return db.isLatestRevision(this);
    }
    return isNewestRevision();
  }

  /**
   * Every instance typed by the given type must end up at least shared-locked if checked out, or
   * locked otherwise; only the missing state is recorded as required.
   */
  private void checkTypeOfRelations(MDFObject type) {
    for (MDFObject instance : MDFObjectUtil.collectTypeOfInstances(type)) {
      if (ModifiableUtils.isCheckedOut(instance)) {
        if (!ModifiableUtils.isLockedOrSharedLocked(instance)) {
          repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(instance),
              ModifiableState.SHARED_LOCKED);
        }
      }
      else if (!ModifiableUtils.isLocked(instance)) {
        repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(instance), ModifiableState.LOCKED);
      }
    }
  }

  /**
   * The old value is unregistered before the new one is registered, so setting the same value
   * again leaves it registered.
   */
  protected void mdfLinkedValueChanged(String linkKind, String featureName, Object oldValue, Object newValue) {
    if (oldValue != null) {
      repository.unregisterLinkedValue(linkKind, featureName, oldValue);
    }
    if (newValue != null) {
      repository.registerLinkedValue(linkKind, featureName, newValue, this);
    }
  }

  /**
   * Stricter than isObjectVisible: any MDFObjectProxy counts as inaccessible, and a non-MDFObject
   * reaching the rights check throws ClassCastException.
   */
  protected boolean isObjectAccessible(Object object) {
    if (object instanceof MDFObjectProxy) {
      return false;
    }
    if (isNotVisibleProxy(object)) {
      return false;
    }
    if (!isInScopeOrBoundary(object)) {
      return false;
    }
    if (repository.isRightsManagementActive() && !((MDFObject) object).hasReadAccess()) {
      return false;
    }
    return true;
  }

  protected boolean isObjectVisible(Object object) {
    if (isNotVisibleProxy(object)) {
      return false;
    }
    if (!isInScopeOrBoundary(object)) {
      return false;
    }
    if (repository.isRightsManagementActive() && object instanceof MDFObject && !((MDFObject) object).hasReadAccess()) {
      return false;
    }
    return true;
  }

  /**
   * Returns true for a no-read-access proxy whether or not rights management is active; the
   * refusal event fires only when it is.
   */
  protected boolean isNotVisibleProxy(Object object) {
    if (object instanceof MDFNoReadAccessProxy) {
      if (repository.isRightsManagementActive()) {
        fireRefuseActionObjectAccess((AbstractMDFObjectProxy) object);
      }
      return true;
    }
    return false;
  }

  public static Collection<String> getVolatileAttributeNames() {

    return currentVolatileAttributes;
  }

  /**
   * Counts a 16-byte header plus six pointers, the two identifier strings, and the container only
   * on a container root, since non-root objects hold no container; the sum is then padded.
   */
  public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic statisticDataKeeper) {
    // entries from the class MDFObjectImpl itself
    long sizeOfThis = 16L
        + ((MDFSizeCalculationUtil.OBJECT_POINTER_SIZE) * // 6 pointers
        (6));

    if (_uuid != null) {
      sizeOfThis += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
    }
    if (_xmiId != null) {
      sizeOfThis += MDFSizeCalculationUtil.calculateSizeOfString(_xmiId);
    }

    if (mdfIsMDFContainerRoot() && _mdfContainer != null) {
      sizeOfThis += _mdfContainer.calcualateMemoryUsage();
    }
    sizeOfThis = MDFSizeCalculationUtil.addPadding(sizeOfThis);
    return sizeOfThis;
  }

  public long getEstimatedMemoryUsage() {
    return 0;
  }

  @Deprecated
  protected void notifyMarkerServices(String featureName, String... markers) {
    for (String marker : markers) {
      mdfSetMarkerAttributeValue(marker, featureName, true);
    }
  }

  protected void mdfInternalSetMarkerAttributeForTag(String featureName, MarkerAttributeTag tag) {
    // Skipped during undo or redo, when setting is disabled for the tag's marker, or for an object
    // being removed; the value set is the inverse of the tag's initial value.
    if (!(repository.getUndoManager() != null && (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))
        && repository.isMarkerAttributeSettingEnabled(tag.getMarker()) && !isScheduledForRemove()) {
      // Both guards close in reverse order even on failure, and checked throwables are passed on
      // through rethrow.
      try (MDFOutermostPackageImpl.MDFAutoCloseable settingGuard = repository.execWithMarkerAttributeSetting()) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable changeDocGuard = repository.execWithChangeDocumentationDisabled()) {
          mdfSetMarkerAttributeValue(tag.getMarker(), featureName, !tag.getInitialValue());
        }
      }
      catch (Throwable e) {
        throw rethrow(e);
      }
    }
  }

  @Override
  public boolean mdfIsMarkedAsChanged(String featureName) {
    return hasHiddenChildrenChanged();
  }

  @Override
  public boolean mdfGetMarkerAttributeValue(String marker, String featureName) {
    throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
  }

  @Override
  public void mdfSetMarkerAttributeValue(String marker, String featureName, boolean value) {
  }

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
                new ClonesToOriginalMap(this);

        /**
         * Mapping of the original objects to the new clones
         */
        public Map<MDFObjectImpl, MDFObjectImpl> _originalToClone =
                new OriginalToCloneMap(this);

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
                new RootOfCloneToCloneMap(this);

        /**
         * End classifiers of the external relations per cloned object
         */
        public Map<MDFObject, Set<String>> _allExternalRelations =
                new ExternalRelationsMap(this);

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
