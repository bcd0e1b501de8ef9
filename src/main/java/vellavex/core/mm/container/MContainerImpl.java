/*
 * Holds one root model object of a declared type, a set of contained model objects, a set of child
 * containers and a parent link, and routes access to all of them through a time-slice shadow
 * mechanism. When the outermost package has an active time slice and this object is not a shadow,
 * readers check the transaction, take the time-slice read lock and delegate to an existing shadow
 * if one is found. Writers check the transaction and delegate to the shadow returned when creation
 * is requested. createShadow builds such a shadow with modification-logging copies of both sets,
 * and commit later copies a shadow's state back onto this object. Model-change synchronization
 * through sync is gated by a nesting counter, an on/off flag and the package setting.
 */
package vellavex.core.mm.container;

import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import almeRel.TimeSliceLockedObject;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.ModificationLoggingSet;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSizeCalculationUtil;
import ru.jallezo.mdf.impl._MDFInternalUtil;

/**
 * The read-lock calls used by the getters come from TimeSliceLockedObject; T_RootType is the
 * declared type of the root and must be given again to castTo.
 */
public abstract class MContainerImpl<T_RootType extends MDFObject> extends TimeSliceLockedObject
implements MContainer<T_RootType>, IShadowableObject
{
	
	/**
	 * Returned by getUUID, reset to null by clone and overwritten from the shadow in commit.
	 */
	protected String _uuid;
	private Class<T_RootType> rootType;
	private T_RootType root;
	/**
	 * Created lazily, so null stands for an empty set; in a shadow it may be a
	 * ModificationLoggingSet instead of a plain HashSet.
	 */
	private Collection<MDFObject> containedElements;
    /**
     * Kept in step with each child's _parentContainer by mdfSetParentContainer, addChildInternal
     * and removeChildInternal; null until the first child is added.
     */
    private Collection<MContainer<?>> childContainers;
    private MContainer<?> _parentContainer;
	private String _name;
	/**
	 * Almost every method dereferences this, and the constructor casts the given package to
	 * MDFOutermostPackageImpl, so another implementation fails at construction.
	 */
	protected MDFOutermostPackageImpl _outermostPackage;
	/**
	 * Counts nested runWithoutSynchronization calls; sync is skipped and commit throws while it is
	 * above zero.
	 */
	protected int _synchronizationDisabledCount;
	/**
	 * Unlike the counter this is a plain flag, so a single activateSynchronization undoes any
	 * number of earlier deactivateSynchronization calls.
	 */
	private boolean synchronizationEnabled;
	
	/** Track shadow objects */
	private boolean shadow=false;
	
	/**
	 * A container created while a time slice is active is marked as a shadow at once and
	 * registered as a new artifact, so its own methods then act directly on its fields instead of
	 * redirecting.
	 */
	protected MContainerImpl(Class<T_RootType> rootType, MDFOutermostPackage mdfop)
	{
		super();
		this.rootType = rootType;
		_outermostPackage = (MDFOutermostPackageImpl) mdfop;
		_synchronizationDisabledCount = 0;
		synchronizationEnabled = true;
		if (_outermostPackage.isTimeSliceActive())
		{
			setShadowObject(true);
			_MDFInternalUtil.registerNewArtifactForTimeSlice(this, _outermostPackage);
		}
	}
	
	public void deactivateSynchronization()
	{
		synchronizationEnabled = false;
	}
	
	public void activateSynchronization()
	{
		synchronizationEnabled = true;
	}
	
	/**
	 * Passes this container and its container type to the change only when none of the three
	 * disabling conditions holds.
	 */
	public void sync(AbstractMDFModelChange<MContainer<?>> change)
	{
		if (!synchronizationDisabled())
		{
			change.accept(this, (MContainerTypeImpl) mdfGetContainerType());
		}
	}
	
	public boolean synchronizationDisabled()
	{
		// Synchronization is off if any nested suspension is running, if it was switched off by
		// deactivateSynchronization, or if the package does not sync containers.
		if (_synchronizationDisabledCount > 0 || !synchronizationEnabled || !_outermostPackage.isSyncContainers()) return true;
		return false;
	}
	
	@Override
	public <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(Class<T_DestinationRootType> c)
	{
		// Requires exact class equality, so a subtype or supertype of the root type is rejected;
		// when it passes, the same instance is returned with a new static type.
		if (!c.equals(mdfGetRootType())) throw new ClassCastException("generic container can only be casted to " + mdfGetRootType().getName() + " and not " + c.getName());
		return (MContainer<T_DestinationRootType>) this;
	}
	
	@Override
	public synchronized Collection<MDFObject> mdfGetContained()
	{
		// Read pattern shared by the getters: check the transaction without write intent, take the
		// read lock, and look for a shadow without creating one. If a shadow exists the lock is
		// released before delegating, so the finally block below is never reached on that path;
		// otherwise the lock stays held while the local field is read.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfGetContained();
			}
		}
		try {
			// Gives a read-only view of the live set rather than a copy, and an empty list when no
			// set was ever created.
			return containedElements == null ? Collections.<MDFObject>emptyList() : Collections.unmodifiableCollection(containedElements);
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}
	

	
	@Override
	public T_RootType mdfGetRoot()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return (T_RootType) shadow.mdfGetRoot();
			}
		}
		try {
			return root;
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
		
	}
	
	@Override
	public Class<T_RootType> mdfGetRootType()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return (Class<T_RootType>) shadow.mdfGetRootType();
			}
		}
		try {
			return rootType;
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}
	
	public <T_NewRootType extends MDFObject> void mdfSetRootType(Class<T_NewRootType> rootType)
	{
		// Write pattern: the transaction is checked with write intent and the shadow is fetched
		// with creation requested, so the change lands on the shadow and reaches this object only
		// through commit.
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfSetRootType(rootType);
			return;
		}
		this.rootType = (Class<T_RootType>) rootType;
	}
	
	public <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> switchRoot(Class<T_DestinationRootType> rootType, T_DestinationRootType root)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.switchRoot(rootType, root);
		}
		// Returns this same instance typed for the new root type, after replacing both the root
		// type and the root.
		this.root = null;
		this.rootType = (Class<T_RootType>) rootType;
		this.root = (T_RootType) root;
		return (MContainer<T_DestinationRootType>) this;
	}
	
	@Override
	public void mdfSetRoot(MDFObject root)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfSetRoot(root);
			return;
		}
		try
		{
			this.root = (T_RootType) root;
		}
		catch (ClassCastException e)
		{
			
			// Logs the root's qualified type, this container's UUID and the declared root type
			// name before rethrowing.
			Log.errorMessage("root: {0} (uuid: {1}), rootType: {2}", new Object[] { root.mdfGetQualifiedType(), getUUID(), rootType.getName() });
			throw e;
		}
		if (_outermostPackage == null)
			_outermostPackage = (MDFOutermostPackageImpl) root.mdfGetOutermostPackage();
	}
	
	@Override
	public synchronized boolean mdfAddContainedElement(MDFObject object)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfAddContainedElement(object);
		}
		// The set is created on first add; add returns false when the object is already contained.
		if (containedElements == null)
		{
			containedElements = new HashSet<MDFObject>();
		}
		return containedElements.add(object);
	}
	
	/**
	 * Bypasses the monitor, the time-slice redirection and lazy creation, so the caller must first
	 * create the set, for example with ensureContainedSetCreated.
	 */
	public boolean unsynchronizedUnsafeAddContainedElement(MDFObject object)
	{
		return containedElements.add(object);
	}
	
	public void ensureContainedSetCreated(int initialCapacity)
	{
		// Pre-sizes the set for bulk loading; it has no effect once a set exists.
		if (containedElements == null) containedElements = new HashSet<MDFObject>(initialCapacity);
	}
	
	@Override
	public synchronized boolean mdfAddAllToContainedElement(Collection<? extends MDFObject> collection)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfAddAllToContainedElement(collection);
		}
		// Lets shadows get a modification-logging set when they shadow an existing container, so
		// commit can replay the changes.
		ensureContainedSet();
		return containedElements.addAll(collection);
	}
	
	@Override
	public synchronized boolean mdfRemoveAllFromContainedElement(Collection<? extends MDFObject> collection)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfRemoveAllFromContainedElement(collection);
		}
		ensureContainedSet();
		return containedElements.removeAll(collection);
	}
	
	@Override
	public synchronized void mdfRemoveAllContainedElement()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			shadow.mdfRemoveAllContainedElement();
			return;
		}
		ensureContainedSet();
		// Besides emptying the set, this also clears the root.
		this.root = null;
		containedElements.clear();
	}
	
	/**
	 * Behaves the same as mdfRemoveAllFromContainedElement, including the shadow redirection.
	 */
	public synchronized boolean mdfRemoveContainedElement(Collection<? extends MDFObject> collection) {
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfRemoveContainedElement(collection);
		}
		ensureContainedSet();
		return containedElements.removeAll(collection);
	}
	
	@Override
	public synchronized boolean mdfRemoveContainedElement(MDFObject object)
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
			return shadow.mdfRemoveContainedElement(object);
		}
		// With no set yet nothing can be removed, so the method returns false without creating
		// one.
		if (containedElements != null) {
			ensureContainedSet();
			return containedElements.remove(object);
		}
		return false;
	}
	
	@Override
	public synchronized int mdfGetContainedSize()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.mdfGetContainedSize();
			}
		}
		try {
			// A container whose set was never created reports size 0.
			return containedElements==null
			? 0
			: containedElements.size();
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}
	
	@Override
	public String mdfGetName()
	{
		// Name access is not routed through a shadow, although commit overwrites _name with the
		// shadow's value.
		return _name;
	}
	
	@Override
	public void mdfSetName(String newName)
	{
		_name = newName;
	}
	
	@Override
	public MDFOutermostPackage mdfGetOutermostPackage()
	{
		return _outermostPackage;
	}
	
	public synchronized void runWithoutSynchronization(Runnable runnable)
	{
		// The counter is raised under this object's monitor and lowered in finally, so suspension
		// ends even if the runnable throws; the monitor is reentrant, so nested calls from the
		// same thread work.
		_synchronizationDisabledCount++;
		try
		{
			runnable.run();
		}
		finally
		{
			_synchronizationDisabledCount--;
		}
	}
	
	public String getXMIID()
	{
		return null;
	}
	
	@Override
	@Deprecated
	public MDFContainerKnowledge mdfGetContainerKnowledge()
	{
		return null;
	}
	
	@Override
	@Deprecated
	public void mdfSetContainerKnowledge(MDFContainerKnowledge containerKnowledge)
	{
	}
	
	@Override
	public String getUUID()
	{
		// The transaction check runs for shadows too, but the lock and the redirection apply only
		// to the non-shadow object.
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			if (!isShadowObject()) {
				aquireTimeSliceReadLock();
				MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
				if (shadow != null) {
					releaseTimeSliceReadLock();
					return shadow.getUUID();
				}
			}
		}
		try {
			return _uuid;
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}
	
	@Override
	public void setUUID(String newUUID)
	{
		if (_outermostPackage.isTimeSliceActive()) {
			_outermostPackage.checkTimeSliceTransaction(true);
			if (!isShadowObject()) {
				MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
				shadow.setUUID(newUUID);
				return;
			}
		}
		_uuid = newUUID;
	}
	
	@Override
	public MContainer<T_RootType> clone()
	{
		try
		{
			// castTo with this container's own root type returns its argument, so helper is the
			// clone itself; the clone then gets an empty contained set and loses its root and
			// UUID.
			MContainerImpl<T_RootType> clone = (MContainerImpl) super.clone();
			MContainerImpl helper = (MContainerImpl) clone.castTo(rootType);
			clone.containedElements = new HashSet<MDFObject>();
			clone.root = null;
			clone._uuid = null;
			return helper;
		}
		catch (CloneNotSupportedException ex)
		{
			// Failure is logged with the container name and reported as null rather than thrown.
			Log.logException("error while cloning container {0}", ex, new Object[] { mdfGetName() });
			return null;
		}
	}
	
	@Override
	public String toString()
	{
		if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
			_outermostPackage.checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
			if (shadow != null) {
				releaseTimeSliceReadLock();
				return shadow.toString();
			}
		}
		try {
			// Builds a text such as "Foo:u1/123 {Bar:u2/456, Bar:u3/789}": the simple name of the
			// first interface, the UUID when set, the identity hash code, then each contained
			// element in set iteration order.
			StringBuilder buffer = new StringBuilder();
			buffer.append(getClass().getInterfaces()[0].getSimpleName());
			buffer.append(getUUID() != null ? (":" + getUUID()) : "");
			buffer.append("/");
			buffer.append(System.identityHashCode(this));
			if (containedElements != null && containedElements.size() > 0)
			{
				buffer.append(" {");
				Iterator<MDFObject> iter = containedElements.iterator();
				// The first entry is written before the loop so that the separators only go
				// between entries.
				MDFObject entry = iter.next();
				buffer.append(entry.mdfGetInterfaceClass().getSimpleName()).append(":").append(entry.getUUID());
				buffer.append("/");
				buffer.append(System.identityHashCode(entry));
				while (iter.hasNext())
				{
					entry = iter.next();
					buffer.append(", ").append(entry.mdfGetInterfaceClass().getSimpleName()).append(":");
					buffer.append(entry.getUUID()).append("/").append(System.identityHashCode(entry));
				}
				buffer.append("}");
			}
			return buffer.toString();
		}
		finally {
			if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
				releaseTimeSliceReadLock();
			}
		}
	}
	
	/**
	 * Unlike the other mutators this is not synchronized; it only sets the child's parent field
	 * and does not detach the child from an earlier parent's set, which mdfSetParentContainer
	 * does.
	 */
	@Override
    public boolean mdfAddChildContainer(MContainer<?> containerChild)
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                return shadow.mdfAddChildContainer(containerChild);
            }
        }
        ensureChildContainerSet();
        if (childContainers.add(containerChild)) {
            ((MContainerImpl<?>) containerChild).assignParentContainer(getReferenceObjectForTimeSlice(this));
            return true;
        }
        return false;
    }
	
	@Override
    public boolean mdfRemoveChildContainer(MContainer<?> containerChild)
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                return shadow.mdfRemoveChildContainer(containerChild);
            }
        }
        // Returns false early so removal from a container without children does not create a set.
        if (childContainers == null) {
            return false;
        }
        ensureChildContainerSet();
        if (childContainers.remove(containerChild)) {
            ((MContainerImpl<?>) containerChild).assignParentContainer(null);
            return true;
        }
        return false;
    }

    @Override
    public Collection<MContainer<?>> mdfGetChildContainer()
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.mdfGetChildContainer();
            }
        }
        try {
            // Same view semantics as mdfGetContained, with an empty set for a container without
            // children.
            return childContainers == null ? Collections.<MContainer<?>>emptySet() : Collections.unmodifiableCollection(childContainers);
        }
        finally {
            if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }
    
    @Override
    public void mdfSetParentContainer(MContainer<?> newParent)
	{
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            shadow.mdfSetParentContainer(newParent);
            return;
        }
        // Compares by identity; the old parent drops this container, then the new one adds it, and
        // both parent calls redirect to the parents' own shadows during a time slice.
        if (_parentContainer != newParent) {
            
            MContainerImpl referenceObject = getReferenceObjectForTimeSlice(this);
            if (_parentContainer != null) ((MContainerImpl) _parentContainer).removeChildInternal(referenceObject);
            _parentContainer = newParent;
            if (_parentContainer != null) ((MContainerImpl) _parentContainer).addChildInternal(referenceObject);
        }
	}
    
    /**
     * Writes only the parent field; the caller keeps the parent's child set consistent.
     */
    private void assignParentContainer(MContainerImpl<?> containerParent)
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            shadow.assignParentContainer(containerParent);
            return;
        }
        _parentContainer = containerParent;
    }
    
    /**
     * Called by a parent-to-be from mdfSetParentContainer; keeps the parent's child set matching
     * the child's parent field.
     */
    private void addChildInternal(MContainerImpl<?> containerChild)
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                shadow.addChildInternal(containerChild);
                return;
            }
        }
        ensureChildContainerSet();
        childContainers.add(containerChild);
    }
    
    private void removeChildInternal(MContainerImpl<?> containerChild)
    {
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(true);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, true);
            if (shadow != null) {
                shadow.removeChildInternal(containerChild);
                return;
            }
        }
        // Skips the removal entirely when the parent never had children.
        if (childContainers != null) {
            ensureChildContainerSet();
            childContainers.remove(containerChild);
        }
    }

    @Override
	public MContainer<?> mdfGetParentContainer()
	{
        // Unlike the other getters this redirects without taking the read lock.
        if (_outermostPackage.isTimeSliceActive() && !isShadowObject()) {
            _outermostPackage.checkTimeSliceTransaction(false);
            MContainerImpl shadow = (MContainerImpl) _outermostPackage.getShadowArtifact(this, false);
            if (shadow != null) {
                return shadow.mdfGetParentContainer();
            }
        }
        return _parentContainer;
	}
	
	public abstract void mdfInternalRemoveContainer();
	
	@Override
	public MDFObject mdfGetElementByTypeUUID(String suffix)
	{
		// Looks the element up first under the UUID composed with false and then under the one
		// composed with true; null means neither is known to the package.
		String uuid = MDFObjectUtil.composeUUID(this, false, suffix);
		MDFObject element = _outermostPackage.getElementByUUID(uuid);
		if (element == null)
		{
			uuid = MDFObjectUtil.composeUUID(this, true, suffix);
			element = _outermostPackage.getElementByUUID(uuid);
		}
		return element;
	}
	
	@Deprecated
	public void mdfSetModelRootContainer(boolean isModelRootContainer)
	{
	}
	
	@Override
	public int mdfGetLocalReuseSequence()
	{
		// No local reuse sequence is kept, so this always reports -1 and the setter below ignores
		// its argument.
		return -1;
	}
	
	@Override
	public void mdfSetLocalReuseSequence(int localReuseSequence)
	{
	}
	
	@Override
	public long calcualateMemoryUsage()
	{
		// Estimated footprint: with no UUID, name or sets the sum is six pointer sizes plus 2 plus
		// 8; strings and hash sets are added only when present.
		long byteCount = 0;
		
		// _uuid
		byteCount += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
		if (_uuid != null)
		{
			byteCount += MDFSizeCalculationUtil.calculateSizeOfString(_uuid);
		}
		
		// _name
		byteCount += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
		if (_name != null)
		{
			byteCount += MDFSizeCalculationUtil.calculateSizeOfString(_name);
		}
		
		// rootType, root, _outermostPackage, _parentContainer
		byteCount += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE * 4;
		
		// synchronizationEnabled = 1, shadow = 1
		byteCount += 2;
		
		// _synchronizationDisabledCount
		byteCount += 8;
		
		// containedElements
		if (containedElements != null)
		{
			byteCount += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet) containedElements);
		}
		
		// childContainer
		if (childContainers != null)
		{
			byteCount += MDFSizeCalculationUtil.calculateSizeOfHashSet((HashSet) childContainers);
		}
		
		return byteCount;
	}
	
	@Override
	public boolean isShadowObject()
	{
		return shadow;
	}
	
	@Override
	public void setShadowObject(boolean isShadow)
	{
		shadow = isShadow;
	}
	
	@Override
	public void commit(IShadowableObject shadow)
	{
		// A commit while synchronization is suspended would run inside runWithoutSynchronization,
		// so it is refused with an exception.
		if (_synchronizationDisabledCount > 0) {
			throw new MDFRuntimeException("Synchronization is disabled for container " + getUUID()
					+ " - commit not allowed");
		}
		// Called on the original with its shadow; sets are merged first, then the plain fields are
		// copied.
		MContainerImpl shadowContainer = (MContainerImpl) shadow;
		// apply contained elements
		if (shadowContainer.containedElements instanceof ModificationLoggingSet) {
			ModificationLoggingSet<MDFObject> shadowSet = (ModificationLoggingSet<MDFObject>) shadowContainer.containedElements;
			// If the shadow set was made from this object's current set, or both are null as with
			// a set first created inside the shadow, the shadow's wrapped set simply replaces it;
			// otherwise the logged changes are replayed onto the current set. A shadow set that is
			// a plain HashSet is not copied back.
			if (this.containedElements == shadowSet.getOriginal()) {
				// wrapped collection is new shadow object, just use it as the new object 
				this.containedElements = shadowSet.getWrappedCollection();
			}
			else {
				// apply modifications to collection created upon shadow creation
				shadowSet.applyModifications((Set) this.containedElements);
			}
		}
		
		// apply child containers
		if (shadowContainer.childContainers instanceof ModificationLoggingSet) {
			ModificationLoggingSet<MContainer<?>> shadowSet = (ModificationLoggingSet<MContainer<?>>) shadowContainer.childContainers;
			if (this.childContainers == shadowSet.getOriginal()) {
				// wrapped collection is new shadow object, just use it as the new object 
				this.childContainers = shadowSet.getWrappedCollection();
			}
			else {
				// apply modifications to collection created upon shadow creation
				shadowSet.applyModifications((Set) this.childContainers);
			}
		}
		
		// apply other properties
		this.root = (T_RootType) shadowContainer.root;
		// These fields are copied as they are, so a value cleared in the shadow is cleared here
		// too.
		this.rootType = shadowContainer.rootType;
		this._parentContainer = shadowContainer._parentContainer;
		this._name = shadowContainer._name;
		this._uuid = shadowContainer._uuid;
	}
	
	@Override
	public IShadowableObject createShadow()
	{
		try {
			// The shadow starts as a clone sharing every field; each non-null set is then replaced
			// by a ModificationLoggingSet around a fresh copy.
			MContainerImpl shadowContainer = (MContainerImpl) super.clone();
			// clone contained elements
			if (shadowContainer.containedElements!=null) {
				// When shadowing a shadow, the copy is taken from the wrapped set and the earlier
				// original is kept, so commit still compares against the set the original object
				// holds.
				if (this.isShadowObject()) {
					// handle using modification logging set
					HashSet wrappedSet = (HashSet) ((ModificationLoggingSet<MDFObject>) this.containedElements).getWrappedCollection();
					shadowContainer.containedElements = new ModificationLoggingSet<MDFObject>((HashSet) wrappedSet.clone(), ((ModificationLoggingSet<MDFObject>) this.containedElements).getOriginal());
				}
				else {
					// create modification logging set as wrapper around cloned set
					shadowContainer.containedElements = new ModificationLoggingSet<MDFObject>((HashSet<MDFObject>) ((HashSet) this.containedElements).clone(), (HashSet<MDFObject>) this.containedElements);
				}
			}
			
			// clone child containers
			if (shadowContainer.childContainers!=null) {
				// Same handling as for the contained elements, applied to the child containers.
				if (this.isShadowObject()) {
					// handle using modification logging set
					HashSet wrappedSet = (HashSet) ((ModificationLoggingSet<MContainer<?>>) this.childContainers).getWrappedCollection();
					shadowContainer.childContainers = new ModificationLoggingSet<MContainer<?>>((HashSet) wrappedSet.clone(), ((ModificationLoggingSet<MContainer<?>>) this.childContainers).getOriginal());
				}
				else {
					// create modification logging set as wrapper around cloned set
					shadowContainer.childContainers = new ModificationLoggingSet<MContainer<?>>((HashSet<MContainer<?>>) ((HashSet) this.childContainers).clone(), (HashSet<MContainer<?>>) this.childContainers);
				}
			}
			
			return shadowContainer;
		} catch (CloneNotSupportedException e) {
			// Cloning failure is turned into an unchecked MDFRuntimeException.
			throw new MDFRuntimeException(e);
		}
	}
	
	/**
	 * Chooses the set type on first use: plain HashSet for a normal object or for a shadow with no
	 * original, and a ModificationLoggingSet with a null original for a shadow of an existing
	 * container. Example: an original with no set gets a shadow whose set is created here; at
	 * commit the original's null set equals the recorded null original, so the wrapped set is
	 * adopted.
	 */
	private void ensureContainedSet() {
		if (containedElements == null) {
			if (this.isShadowObject()) {
				// shadow object: check if this object was already instantiated in a prior transaction or not - if not, no need to apply modification logging
				if (_outermostPackage.getOriginalForShadow(this) == null) {
					// most likely new object, just use normal hash set without modification logging
					this.containedElements = new HashSet<MDFObject>();
				}
				else {
					// this is a new shadow of an existing object - container existed in a prior transaction - create modification logging set
					this.containedElements = new ModificationLoggingSet<MDFObject>(new HashSet<MDFObject>(), null);
				}
			}
			else {
				// no shadow - use standard hash set
				this.containedElements = new HashSet<MDFObject>();
			}
		}
	}
	
	/**
	 * Same choice as ensureContainedSet, applied to the child container set.
	 */
	private void ensureChildContainerSet() {
		if (childContainers == null) {
			if (this.isShadowObject()) {
				// shadow object: check if this object was already instantiated in a prior transaction or not - if not, no need to apply modification logging
				if (_outermostPackage.getOriginalForShadow(this) == null) {
					// most likely new object, just use normal hash set without modification logging
					this.childContainers = new HashSet<MContainer<?>>();
				}
				else {
					// this is a new shadow of an existing object - container existed in a prior transaction - create modification logging set
					this.childContainers = new ModificationLoggingSet<MContainer<?>>(new HashSet<MContainer<?>>(), null);
				}
			}
			else {
				// no shadow - use standard hash set
				this.childContainers = new HashSet<MContainer<?>>();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected <T> T getReferenceObjectForTimeSlice(T object) {
		T reference = object;
		if (_outermostPackage.isTimeSliceActive()) {
			// set internal reference for time slice processing
			if (object instanceof MContainerImpl && ((MContainerImpl) object).isShadowObject()) {
				T original = (T) _outermostPackage.getOriginalForShadow((IShadowableObject) object);
				if (original != null) {
					reference = original;
				}
			}
		}
		return reference;
	}

	/**
	 * True under the same condition the methods above test inline before taking the read lock.
	 */
	protected boolean needsTimeSliceLock() {
		return _outermostPackage.isTimeSliceActive() && !isShadowObject();
	}
}
