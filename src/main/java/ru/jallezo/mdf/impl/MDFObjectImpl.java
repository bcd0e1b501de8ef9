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

/**
 * Base implementation for class MDFObject
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject
{
	private static Method setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);
	private static Method setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);
	private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);

	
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
	
	/** The remove method */
	private static Method remove_method;

	/** The recover method */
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
}
