package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;
import almeRel.ObjectFlagUtil;
import almeRel.TimeSliceLockedObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Root of all objects of the runtime: model objects, class proxies, packages and associations.
 * Holds the repository the object belongs to and the object status flags. Flag changes are undone
 * through the repository's undo manager and reported to its flag change listeners.
 */
public abstract class MDFBaseObjectImpl extends TimeSliceLockedObject implements MDFBaseObject, CheckedOutInDatabaseState
{
	// Bits of the object status flags. A bit keeps its meaning in the serialized model, in delta
	// models and in the access caches.
	private static final int LOCKED = 1;
	private static final int CHANGED = 2;
	private static final int DISABLED_CHECK_ACCESS = 4;
	private static final int CHECKED_OUT = 32;
	private static final int NEWEST_REVISION = 64;
	private static final int IN_SCOPE = 128;
	private static final int IN_SCOPE_BOUNDARY = 256;
	private static final int SCHEDULED_FOR_REMOVE = 512;
	private static final int CHECKED_OUT_IN_DATABASE = 1024;
	private static final int SHARED_OBJECT = 2048;
	private static final int OUT_OF_SCOPE_NAVIGABLE = 4096;
	private static final int RECREATED_LOCALLY = 8192;
	private static final int REMOVED = 16384;
	private static final int SHARED_LOCKED = 131072;
	private static final int HAS_REUSE = 1048576;
	private static final int INVISIBLE_REUSE = 2097152;
	private static final int HIDDEN_CHILDREN_CHANGED = 67108864;

	/**
	 * A new object is checked out and of the newest revision.
	 */
	private static final int DEFAULT_STATUS_FLAGS = CHECKED_OUT | NEWEST_REVISION;

	/**
	 * The repository the object belongs to; an outermost package created without one is its own
	 * repository.
	 */
	protected final MDFOutermostPackageImpl repository;

	/**
	 * A new object starts with CHECKED_OUT | NEWEST_REVISION, i.e. 32 + 64 = 96.
	 */
	protected int _objectStatusFlags = DEFAULT_STATUS_FLAGS;

	/**
	 * Transient: a deserialized object is never marked as a shadow.
	 */
	private transient boolean _isShadowObject = false;

	protected MDFBaseObjectImpl()
	{
		// Any other object created this way has a null repository, and every method that delegates
		// to it throws NullPointerException.
		if (this instanceof MDFOutermostPackageImpl) {
			repository = (MDFOutermostPackageImpl) this;
		} else {
			repository = null;
		}
	}

	protected MDFBaseObjectImpl(MDFOutermostPackageImpl mdfOutermostPackage)
	{
		repository = mdfOutermostPackage;
	}

	@Override
	public MDFOutermostPackage mdfGetOutermostPackage()
	{
		return repository;
	}

	/**
	 * True if the meta object is the model element with the given qualified name, e.g.
	 * ("Model", "MultiplicityType", "lower") for the field lower of the struct Model::MultiplicityType.
	 */
	public static boolean checkQualifiedName(RefObject metaObject, String... qualifiedName)
	{
		if (!(metaObject instanceof ModelElement)) {
			return false;
		}
		ModelElement element = (ModelElement) metaObject;
		// Names are matched from the last one, which must be the element itself, up through its
		// containers.
		for (int i = qualifiedName.length - 1; i >= 0; i--) {
			if ((element == null) || !qualifiedName[i].equals(element.getName())) {
				return false;
			}
			element = element.getContainer();
		}
		// The chain must end exactly here; a further container means no match. An empty name list
		// always gives false.
		return element == null;
	}

	/**
	 * Fixed-arity forms of mdfGetMethod for zero, one and two parameter types.
	 */
	protected static Method mdfGetMethod0(Class<?> clazz, String name)
	{
		return mdfGetMethod(clazz, name);
	}

	protected static Method mdfGetMethod1(Class<?> clazz, String name, Class<?> parameterType)
	{
		return mdfGetMethod(clazz, name, parameterType);
	}

	protected static Method mdfGetMethod2(Class<?> clazz, String name, Class<?> parameterType1, Class<?> parameterType2)
	{
		return mdfGetMethod(clazz, name, parameterType1, parameterType2);
	}

	/**
	 * Looks the method up in the class and its superclasses, whatever its visibility, so undo and
	 * redo can invoke it later.
	 */
	private static Method mdfGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
	{
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				// getDeclaredMethod ignores inherited methods, hence the walk up the superclasses.
				// Interfaces are not searched.
				Method method = current.getDeclaredMethod(name, parameterTypes);
				// Lets non-public methods be invoked later through reflection.
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the method with exactly these parameter
		// types.
		throw new MDFRuntimeException("method " + name + " not found in " + clazz.getName());
	}

	/**
	 * Throws the throwable unchanged, checked or not, without declaring it; the return type only
	 * lets callers write "throw rethrow(t)".
	 */
	protected static RuntimeException rethrow(Throwable throwable)
	{
		// throwUnchecked always throws; this method never returns normally.
		throw MDFBaseObjectImpl.<RuntimeException>throwUnchecked(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T_Throwable extends Throwable> T_Throwable throwUnchecked(Throwable throwable) throws T_Throwable
	{
		// The cast is erased at runtime, so it never fails and a checked throwable passes through
		// undeclared.
		throw (T_Throwable) throwable;
	}

	// ********************* NLS names

	/**
	 * A model element of a metamodel is looked up in the NLS texts of its repository under its
	 * qualified name, e.g. "Shop.Item.name"; any other object gives the NLS name of its meta object.
	 */
	@Override
	public String refNLSName()
	{
		if (this instanceof ModelElement) {
			// The element's own name is the fallback text when the repository has no entry for the
			// key.
			return repository.refNLSName(getNLSKey((ModelElement) this), ((ModelElement) this).getName());
		}
		RefObject metaObject = refMetaObject();
		// Null when there is no meta object.
		return (metaObject != null) ? metaObject.refNLSName() : null;
	}

	/**
	 * NLS text of a sub key of this element, e.g. of a literal of an enumeration type.
	 */
	@Override
	public String refNLSName(String subKey)
	{
		if (this instanceof ModelElement) {
			// The sub key itself is the fallback text.
			return repository.refNLSName(getNLSKey((ModelElement) this) + '.' + subKey, subKey);
		}
		RefObject metaObject = refMetaObject();
		return (metaObject != null) ? metaObject.refNLSName(subKey) : null;
	}

	@Override
	public String refNLSName(RefEnum labelKind)
	{
		// The literal's toString() is used as the sub key.
		return refNLSName(labelKind.toString());
	}

	@Override
	public String refNLSName(RefEnum labelKind, DirectionEnum direction)
	{
		return refNLSName(labelKind.toString(), direction);
	}

	@Override
	public String refNLSName(String subKey, DirectionEnum direction)
	{
		return refNLSName(subKey + DirectionEnum.DIRECTION_SEPARATOR + direction);
	}

	private static String getNLSKey(ModelElement element)
	{
		// Container names are put in front one by one: name in Item in Shop gives
		// "Shop.Item.name".
		StringBuilder key = new StringBuilder(element.getName());
		for (Namespace container = element.getContainer(); container != null; container = container.getContainer()) {
			key.insert(0, '.').insert(0, container.getName());
		}
		return key.toString();
	}

	/**
	 * Same convention as the MOF implementation: the runtime identifies objects by UUID and XMI id
	 * instead.
	 */
	@Override
	public String refMofId()
	{
		// Always throws; runtime objects provide no MOF id.
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	/**
	 * Verification is not supported, as for packages, classes and associations.
	 */
	@Override
	public Collection refVerify(boolean deep)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	// ********************* status flags

	@Override
	public int getObjectStatusFlags()
	{
		// isFlag reads through this getter, so an override changes every is* result.
		return _objectStatusFlags;
	}

	/**
	 * Replaces all flags without undo and notification.
	 */
	protected void internalSetObjectStatusFlags(int statusFlags)
	{
		_objectStatusFlags = statusFlags;
	}

	/**
	 * Sets or clears the bit and returns its former value.
	 */
	protected boolean handleFlagSet(int flag, boolean value)
	{
		// The flag is expected to be one of the single-bit constants above. No undo entry is
		// recorded and no listener is told.
		boolean oldValue = ObjectFlagUtil.hasFlag(_objectStatusFlags, flag);
		_objectStatusFlags = value ? ObjectFlagUtil.setFlag(_objectStatusFlags, flag) : ObjectFlagUtil.clearFlag(_objectStatusFlags, flag);
		return oldValue;
	}

	/**
	 * Tells the repository's flag change listeners about a changed flag.
	 */
	protected void notifyFlagSet(int flag, boolean oldValue, boolean newValue)
	{
		// Listeners hear only of real changes.
		if (oldValue != newValue) {
			repository.notifyGMDObjectFlagChanged(this, flag, newValue, oldValue);
		}
	}

	/**
	 * Sets the flag and notifies the listeners, without an undo entry.
	 */
	public void handleFlagSetAndNotifyListener(int flag, boolean value)
	{
		boolean oldValue = handleFlagSet(flag, value);
		notifyFlagSet(flag, oldValue, value);
	}

	/**
	 * Sets the flag, records the change for undo and notifies the listeners.
	 */
	@Override
	public void setFlag(int flag, boolean value)
	{
		boolean oldValue = handleFlagSet(flag, value);
		// The undo entry is enlisted on every call, even when the bit did not change; listeners
		// run after it and see the new flags.
		enlistObjectStatusFlagUndo(flag, oldValue, value);
		notifyFlagSet(flag, oldValue, value);
	}

	/**
	 * Replaces all flags; every bit that changes is recorded for undo and reported like a single
	 * {@link #setFlag(int, boolean)}.
	 */
	@Override
	public void setFlags(int flags)
	{
		int oldFlags = getObjectStatusFlags();
		// All bits are written first, so listeners of the first changed bit already see the final
		// flags.
		internalSetObjectStatusFlags(flags);
		// Example: old 0b0110 and new 0b0011 give changed 0b0101, so bits 1 and 4 are reported, in
		// that order.
		int changed = oldFlags ^ flags;
		// Shifting past 1 << 31 yields 0, which ends the loop after all 32 bits, the sign bit
		// included.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((changed & bit) != 0) {
				boolean newValue = (flags & bit) != 0;
				// A changed bit has flipped, so its old value is the negation of the new one.
				enlistObjectStatusFlagUndo(bit, !newValue, newValue);
				notifyFlagSet(bit, !newValue, newValue);
			}
		}
	}

	protected void enlistObjectStatusFlagUndo(int flag, boolean before, boolean after)
	{
		repository.enlistObjectStatusFlagUndo(this, flag, before, after);
	}

	private boolean isFlag(int flag)
	{
		return ObjectFlagUtil.hasFlag(getObjectStatusFlags(), flag);
	}

	@Override
	public boolean isLocked()
	{
		return isFlag(LOCKED);
	}

	@Override
	public void setLockStatus(boolean value)
	{
		setFlag(LOCKED, value);
	}

	@Override
	public void setChanged(boolean value)
	{
		setFlag(CHANGED, value);
	}

	@Override
	public void setDisabledCheckAccessStatus(boolean value)
	{
		setFlag(DISABLED_CHECK_ACCESS, value);
	}

	@Override
	public boolean isCheckedout()
	{
		return isFlag(CHECKED_OUT);
	}

	@Override
	public void setCheckoutStatus(boolean value)
	{
		setFlag(CHECKED_OUT, value);
	}

	@Override
	public boolean isNewestRevision()
	{
		return isFlag(NEWEST_REVISION);
	}

	@Override
	public void setNewestRevisionStatus(boolean value)
	{
		setFlag(NEWEST_REVISION, value);
	}

	@Override
	public boolean isInScope()
	{
		return isFlag(IN_SCOPE);
	}

	@Override
	public void setInScope(boolean value)
	{
		setFlag(IN_SCOPE, value);
	}

	@Override
	public boolean isInScopeBoundary()
	{
		return isFlag(IN_SCOPE_BOUNDARY);
	}

	@Override
	public void setInScopeBoundary(boolean value)
	{
		setFlag(IN_SCOPE_BOUNDARY, value);
	}

	@Override
	public boolean isScheduledForRemove()
	{
		return isFlag(SCHEDULED_FOR_REMOVE);
	}

	@Override
	public void setScheduledForRemove(boolean value)
	{
		setFlag(SCHEDULED_FOR_REMOVE, value);
	}

	@Override
	public boolean isCheckedoutInDatabase()
	{
		return isFlag(CHECKED_OUT_IN_DATABASE);
	}

	@Override
	public void setDBCheckoutStatus(boolean value)
	{
		setFlag(CHECKED_OUT_IN_DATABASE, value);
	}

	@Override
	public void setSharedObject(boolean value)
	{
		setFlag(SHARED_OBJECT, value);
	}

	@Override
	public boolean isOutOfScopeNavigable()
	{
		return isFlag(OUT_OF_SCOPE_NAVIGABLE);
	}

	@Override
	public void setOutOfScopeNavigable(boolean value)
	{
		setFlag(OUT_OF_SCOPE_NAVIGABLE, value);
	}

	@Override
	public boolean isRecreatedLocally()
	{
		return isFlag(RECREATED_LOCALLY);
	}

	@Override
	public void setRecreatedLocallyStatus(boolean value)
	{
		setFlag(RECREATED_LOCALLY, value);
	}

	public boolean isRemoved()
	{
		return isFlag(REMOVED);
	}

	/**
	 * Removal is undone and reported by the removal itself, so the flag is only set.
	 */
	public void setRemoved(boolean value)
	{
		handleFlagSet(REMOVED, value);
	}

	@Override
	public boolean isSharedLocked()
	{
		return isFlag(SHARED_LOCKED);
	}

	@Override
	public void setSharedLockStatus(boolean value)
	{
		setFlag(SHARED_LOCKED, value);
	}

	@Override
	public boolean hasReuse()
	{
		return isFlag(HAS_REUSE);
	}

	@Override
	public void setHasReuse(boolean value)
	{
		setFlag(HAS_REUSE, value);
	}

	@Override
	public boolean hasInvisibleReuse()
	{
		return isFlag(INVISIBLE_REUSE);
	}

	@Override
	public void setInvisibleReuse(boolean value)
	{
		setFlag(INVISIBLE_REUSE, value);
	}

	@Override
	public boolean hasHiddenChildrenChanged()
	{
		return isFlag(HIDDEN_CHILDREN_CHANGED);
	}

	@Override
	public void setHiddenChildrenChanged(boolean value)
	{
		setFlag(HIDDEN_CHILDREN_CHANGED, value);
	}

	/**
	 * A shadow is the copy of an object that a time slice changes until it commits.
	 */
	public boolean isShadowArtifact()
	{
		return _isShadowObject;
	}

	public void setShadowArtifact(boolean value)
	{
		_isShadowObject = value;
	}

	/**
	 * Objects other than model objects are never read under the time-slice lock.
	 */
	@Override
	protected boolean needsTimeSliceLock()
	{
		return false;
	}

	// ********************* access caches of the repository

	protected boolean hasReadAccessCached()
	{
		return repository.hasReadAccessCached(this);
	}

	protected boolean hasReadAccessCached(String feature)
	{
		return repository.hasReadAccessCached(this, feature);
	}

	protected void setReadAccessCache(boolean hasRead)
	{
		repository.setReadAccessCached(this, hasRead);
	}

	protected void setReadAccessCached(boolean hasRead, String feature)
	{
		repository.setReadAccessCached(this, hasRead, feature);
	}

	protected boolean hasWriteAccessCached()
	{
		return repository.hasWriteAccessCached(this);
	}

	protected boolean hasWriteAccessCached(String feature)
	{
		return repository.hasWriteAccessCached(this, feature);
	}

	protected void setWriteAccessCached(boolean hasWrite)
	{
		repository.setWriteAccessCached(this, hasWrite);
	}

	protected void setWriteAccessCached(boolean hasWrite, String feature)
	{
		repository.setWriteAccessCached(this, hasWrite, feature);
	}

	protected boolean hasExplicitWriteAccessCached(String feature)
	{
		return repository.hasExplicitWriteAccessCached(this, feature);
	}

	protected void setExplicitWriteAccessCached(boolean hasWrite, String feature)
	{
		repository.setExplicitWriteAccessCached(this, hasWrite, feature);
	}

	protected boolean hasWriteAccessIfNoLockedCached(String feature)
	{
		return repository.hasWriteAccessIfNoLockedCached(this, feature);
	}

	protected void setWriteAccessIfNoLockedCached(boolean hasWrite, String feature)
	{
		repository.setWriteAccessIfNoLockedCached(this, hasWrite, feature);
	}
}
