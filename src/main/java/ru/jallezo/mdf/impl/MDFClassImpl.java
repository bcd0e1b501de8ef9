/*
 * Implements the repository-side proxy for one model class. It finds its MOF meta-object lazily,
 * by name, in the contents of its parent package's meta-object. It keeps a live collection of
 * instances of exactly this class, and builds another over this class plus every transitive
 * subtype, optionally loading them from the database first. Read and write rights are checked with
 * an init-once-then-cached pattern: the initialized flags live in the repository, keyed by this
 * class and by attribute name, and are reset by invalidateRightsManagementCache. Many feature-info
 * and serialization methods here return null, return false or throw UnsupportedOperationException.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.GetAllOfTypeRuntimeException;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFClassImpl extends MDFFeaturedImpl implements MDFClass {
	
	/**
	 * Shared descriptors for built-in attributes; this and the constants below differ only in
	 * attribute name and declared value type (String, or Date for the two time attributes).
	 */
	public static final MDFAttributeInfo UUID_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "UUID", null, null, String.class);
	
	public static final MDFAttributeInfo XMIID_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "XMIID", null, null, String.class);
	
	public static final MDFAttributeInfo GLOBAL_WORKING_DIRECTORY_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "globalWorkingDirectory", null, null, String.class);
	
	public static final MDFAttributeInfo NAME_UNIQUENESS_SUFFIX_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "nameUniquenessSuffix", null, null, String.class);
	
	public static final MDFAttributeInfo PERSONAL_WORKING_DIRECTORY_ATTRIBUTE_INFO = new MDFAttributeInfo(0, "personalWorkingDirectory", null, null, String.class);

	public static final MDFAttributeInfo CHECK_SUM_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "checkSum", null, null, String.class);

	public static final MDFAttributeInfo FILE_LAST_MODIFICATION_TIME_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "fileLastModificationTime", null, null, Date.class);

	public static final MDFAttributeInfo FILE_CREATION_TIME_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "fileCreationTime", null, null, Date.class);

	public static final MDFAttributeInfo ORIG_FILE_NAME_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "origFileName", null, null, String.class);

	public static final MDFAttributeInfo FILE_ID_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "fileID", null, null, String.class);

	public static final MDFAttributeInfo FILE_SIZE_ATTRIBUTE_INFO = //
			new MDFAttributeInfo(0, "fileSize", null, null, String.class);

	/**
	 * Shared zero-length arrays, so an empty result can be returned without allocating a new array
	 * each time.
	 */
	protected static final MDFAttributeInfo[] EMPTY_ATTRIBUTE_INFO = new MDFAttributeInfo[0]; 
	protected static final MDFRelationInfo[] EMPTY_RELATION_INFO = new MDFRelationInfo[0]; 
	
	private boolean _isRightsManagementInitialized = false;
	
	public MDFClassImpl(MDFOutermostPackageImpl package_impl) {
		super(package_impl);
	}

	@Override
	public RefObject refMetaObject()
	{
		// The lookup is retried on every call until it succeeds; if the parent package has no
		// meta-object, null is returned and nothing is cached.
		if (metaobject == null)
		{
			RefObject parent_pkg = refImmediatePackage().refMetaObject();
			if (parent_pkg != null)
			{
				// Assumes the package meta-object is an MDFObjectImpl whose "contents" value is a
				// Collection; the match is made on this class's MOF name.
				Collection contents = (Collection)((MDFObjectImpl)parent_pkg).mdfGetValue("contents");
				metaobject = MDFOutermostPackageImpl.lookup(contents, this.mdfGetMofName());
			}
		}
		return metaobject; 
	}

	/**
	 * Cache for refMetaObject; stays null until a lookup succeeds.
	 */
	private RefObject metaobject;
	@Override
	public abstract String mdfGetMofName();
	
	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#mdfGetQualifiedMofName()
	 */
	/**
	 * @return имя класса
	 */
	@Override
	public String mdfGetQualifiedMofName() {
		// No package prefix is added, so the qualified name is the same as the plain MOF name.
		return mdfGetMofName();
	}
	
	
	
	/**
	 * Live collection of instances of exactly this class, created on first use; all access goes
	 * through methods synchronized on this object.
	 */
	protected Collection allOfClass = null;
	
	@Override
	public synchronized Collection refAllOfClass() {
		// Callers get an unmodifiable view; only addToAllClass and removeFromAllClass change its
		// contents, through internalAdd and internalRemove.
		if (allOfClass == null)
			allOfClass = new MDFRestrictedUnmodifiableLiveCol(new ArrayList(), repository);
		return allOfClass;
	}
	
	/** Добавление в allOfClass
	 * @param object
	 */
	public synchronized void addToAllClass(MDFObject object) {
		// Same lazy creation as refAllOfClass, so an add that comes before any read still has a
		// collection to go into.
		if (allOfClass == null)
			allOfClass = new MDFRestrictedUnmodifiableLiveCol(new ArrayList(), repository);
		
		((MDFUnmodifiableLiveCol)allOfClass).internalAdd(object);
	}
	
	public synchronized void removeFromAllClass(MDFObject object) {
		
		// If the collection was never created, there is nothing to remove.
		if (allOfClass != null)
			((MDFUnmodifiableLiveCol)allOfClass).internalRemove(object);
	}

	@Override
	public Collection refVerify(boolean withChildren) {
		
		throw new RuntimeException();
	}
	
	/**
	 * Built on the first call to refAllLoadedOfType and reused after that; nothing in this class
	 * resets it.
	 */
	private Collection allOfType = null;
	
	@Override
	public Collection refAllOfType(IProgressMonitor monitor) {
		// dynamic load all of type
		ensureAllTypesLoaded(monitor);
		
		// collect all types
		return refAllLoadedOfType();
	}

	@Override
	public Collection refAllOfType() {
		// Uses a monitor that reports no progress.
		return refAllOfType(new NullProgressMonitor());
	}

	@Override
	public Collection refAllLoadedOfType() {
		// Example: class A with subtypes B and C, where D is a subtype of C, gives desiredTypes
		// {A, B, C, D}; each is mapped to its class proxy through repository.getMetaObject and
		// wrapped in one MDFAllTypeCollection. Because a HashSet is used, the order of the types
		// is not defined.
		if (allOfType == null) {
			MofClass mofClass = (MofClass)refMetaObject();
			Set desiredTypes = new HashSet();
			desiredTypes.add(mofClass);
			collectSubtypes(mofClass, desiredTypes);
			List objectsOfType = new ArrayList(desiredTypes.size());
			for (Iterator it = desiredTypes.iterator(); it.hasNext(); ) {
				MofClass type = (MofClass)it.next();
				objectsOfType.add(repository.getMetaObject(type));
			}
			allOfType = new MDFAllTypeCollection(objectsOfType);
		}
		return allOfType;
	}

	private void ensureAllTypesLoaded(IProgressMonitor monitor) {
		// With dynamic loading disabled, or with no database, nothing is loaded and refAllOfType
		// returns only what is already in memory.
		if (!repository.isDynamicLoadEnabled()) {
			return;
		}
		IMDFModelAccess db = repository.getDB();
		if (db != null) {
			try {
				db.loadAllOfType(mdfGetInterfaceClass(), monitor);
			} catch (Exception e) {
				// Any loading failure is wrapped in an unchecked exception whose localized message
				// includes this class's NLS name.
				throw new GetAllOfTypeRuntimeException(
						Messages.getString(
								"MDFClassImpl.refAllOfType.exception", refNLSName()), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Depth-first walk over subtypes; because a type is only recursed into when it is newly added,
	 * a type reachable along two paths, such as a diamond hierarchy, is visited once.
	 */
	private void collectSubtypes(GeneralizableElement type, Set result) {
		Collection subtypes = type.getSubtypes();
		for (Iterator it = subtypes.iterator(); it.hasNext(); ) {
			GeneralizableElement subtype = (GeneralizableElement)it.next();
			if (result.add(subtype)) { //if was not inserted before
				collectSubtypes(subtype, result);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#hasReadAccess()
	 */
	/*
	 * (non-Javadoc)
	 * Для того, чтобы сделать какое-либо действие над объектом, 
	 * необходимо вызвать сначала вызвать hasReadAccess.  это нужно 
	 * для того, чтобы в случае если данные по правам не инициализированы, 
	 * провести инициализацию.
	 */
	@Override
	public boolean hasReadAccess() {
		// With rights management off, reading is always allowed and no cache is touched.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		//Один раз изначально инициализируем права, вдальнейшем используем кешированное значение.
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasReadAccessCached();
	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#hasReadAccess(java.lang.String)
	 */
	@Override
	public boolean hasReadAccess(String featureName) {
		// Per-feature variant; the initialized flag is tracked separately for each feature name.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		//Один раз изначально инициализируем права, вдальнейшем используем кешированное значение.
		if (!isAttributeInitialized(featureName)) {
			initCache(featureName);
		}
		return hasReadAccessCached(featureName);
	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#hasWriteAccess(java.lang.String)
	 */
	@Override
	public boolean hasWriteAccess(String attr) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		//Один раз изначально инициализируем права, вдальнейшем используем кешированное значение.
		if (!isAttributeInitialized(attr)) {
			initCache(attr);
		}
		if (hasWriteAccessCached(attr)) {
			return true;
		}
		return false;
		
	}

	@Override
	public boolean hasWriteAccessIfNothingLocked(String attr) {
		// Unlike the other checks, this one returns false when rights management is inactive.
		if (!repository.isRightsManagementActive()) {
			return false;
		}
		//Один раз изначально инициализируем права, вдальнейшем используем кешированное значение.
		if (!isAttributeInitialized(attr)) {
			initCache(attr);
		}
		if (hasWriteAccessIfNoLockedCached(attr)) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#hasWriteAccess()
	 */
	@Override
	public boolean hasWriteAccess() {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		//Один раз изначально инициализируем права, вдальнейшем используем кешированное значение.
		if (!isRightsManagementInitialized()) {
			initCache();
		}
		return hasWriteAccessCached();
	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#invalidateRightsManagementCache()
	 */
	@Override
	public void invalidateRightsManagementCache() {
		 // Only the initialized flags are reset, both the class flag and the per-attribute flags;
		 // the next access check sees them unset and runs initCache again, overwriting the cached
		 // values.
		 setRightsManagementInitialized(false);
		 clearAttributesCache();
	}
	
	private void initCache() {
		// Defaults allow access, so with no authority provider the class is readable and writable.
		boolean readAccess = true;
		boolean writeAccess = true;
		IAuthorityProvider provider = mdfGetOutermostPackage()
				.getAuthorityProvider();
		if (provider != null) {
			// The class's authority value grants read or write only if it belongs to the
			// provider's read or write enum set.
			RefEnum nameAuthority = provider.getMetaClassAuthority(this);
			readAccess = provider.getReadAccessEnumSet().contains(
					nameAuthority);
			writeAccess = provider.getWriteAccessEnumSet().contains(
					nameAuthority);
		}
		setReadAccessCache(readAccess);
		setWriteAccessCached(writeAccess);
		// The flag is set last, after both cached values are stored.
		setRightsManagementInitialized(true);
	}
	
	/**
	 * Инициализация кеша
	 * */
	private void initCache(String attr) {
		IAuthorityProvider provider = mdfGetOutermostPackage()
				.getAuthorityProvider();
		// Defaults deny access: with no provider, read, write and write-without-lock are all
		// false. A provider that returns no authority for the attribute grants read and write, but
		// write-without-lock stays false.
		boolean readAccess = false;
		boolean writeAccess = false;
		boolean writeAccessWithoutLocked = false;
		if (provider != null) {
			RefEnum attrAuthority = provider.getMetaAttributeAuthority(this,
					attr);
			if (attrAuthority == null) {
				readAccess = true;
				writeAccess = true;
			} else {
				readAccess = provider.getReadAccessEnumSet().contains(
						attrAuthority);
				writeAccess = provider.getWriteAccessEnumSet().contains(
						attrAuthority);
				writeAccessWithoutLocked = provider.isWriteWithoutLock(this,
						attr);
			}
		}

		setWriteAccessCached(writeAccess, attr);
		setWriteAccessIfNoLockedCached(writeAccessWithoutLocked, attr);
		setReadAccessCached(readAccess, attr);

		// Marked initialized only after all three cached values have been stored.
		setAttributeInitialized(attr, true);
	}
	
	/**
	 * The initialized flags are stored in the repository keyed by this class, not in fields of
	 * this object.
	 */
	protected boolean isRightsManagementInitialized() {
		return repository.isRightsManagementInitialized(this);
	}

	protected void setRightsManagementInitialized(boolean initialized) {
		repository.setRightsManagementInitialized(this, initialized);
	}

	protected void setAttributeInitialized(String atribStr, boolean initialized) {
		repository.setAttributeInitialized(this, atribStr, initialized);
	}	
	
	protected boolean isAttributeInitialized(String atribStr) {
		return repository.isAttributeInitialized(this, atribStr);
	}
	
	protected void clearAttributesCache() {
		repository.clearAttributesCache(this);
	}

	/**
	 * Relation-name sets supplied from outside; each is null until its setter is called.
	 */
	private Set<String> _cachedTypeOfRelationNames;
	private Set<String> _cachedOppositeTypeOfAndRoleRelationNames;
	
	@Override
	public Set<String> mdfGetCachedTypeOfRelationNames() {
		// Returns the stored set, or null if it was never set.
		return _cachedTypeOfRelationNames == null ? null : _cachedTypeOfRelationNames;
	}

	@Override
	public Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames() {
		return (_cachedOppositeTypeOfAndRoleRelationNames == null) ? null : _cachedOppositeTypeOfAndRoleRelationNames;
	}

	public void mdfSetCachedTypeOfRelationNames(Set<String> names) {
		// Stores an unmodifiable view, so later changes to the passed set still show through; a
		// null argument makes Collections.unmodifiableSet throw NullPointerException.
		_cachedTypeOfRelationNames = Collections.unmodifiableSet(names);
	}

	public void mdfSetCachedOppositeTypeOfRelationNames(Set<String> names) {
		_cachedOppositeTypeOfAndRoleRelationNames = Collections.unmodifiableSet(names);
	}

	@Override
	public MDFRelationInfo mdfGetRelationInfo(String name) {
		// Returns null for every name.
		return null;
	}

	@Deprecated
	public void writeArtifacts(ObjectOutputStream out, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		// None of the read and write serialization methods below is supported; each throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("serialization is not supported");
	}

	@Deprecated
	public void writeRelations(ObjectOutputStream out, MDFOutermostPackageImpl.SerializationEnvironment env) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readArtifacts(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream in, int streamVersion) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readRelations(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream in) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	public void readRelations(MDFOutermostPackageImpl.SerializationEnvironment env, ObjectInputStream in, int streamVersion) throws IOException {
		throw new UnsupportedOperationException("serialization is not supported");
	}

	@Override
	public MDFObject newInstance() {
		// Creation is delegated to the repository, keyed by the instance interface class.
		return repository.create(mdfGetInstanceInterfaceClass());
	}

	/* (non-Javadoc)
	 * @see ru.jallezo.mdf.ext.MDFClass#mdfGetNSUriOfFeature(java.lang.String)
	 */
	@Override
	public String mdfGetNSUriOfFeature(String featureName) {
		throw new UnsupportedOperationException("namespace for feature is not supported");
	}
	
	@Override
	public boolean isPropagateChangeToParent() {
		return false;
	}
	
	@Override
	public MDFAttributeInfo mdfGetAttributeInfo(String name) {
		// Returns null for every name, as does mdfGetFeatureInfo below.
		return null;
	}
	
	@Override
	public MDFFeatureInfo mdfGetFeatureInfo(String name) {
		return null;
	}

	@Override
	public MDFRelationInfo[] mdfGetRelationInfos() {
		throw new UnsupportedOperationException("get all relation infos is not supported");
	}
	
	@Override
	public MDFAttributeInfo[] mdfGetAttributeInfos() {
		throw new UnsupportedOperationException("get all attribute infos is not supported");
	}
	
	protected MDFObjectImpl newInstance(String contextAttribute, String displayName) {
		throw new UnsupportedOperationException();
	}

	protected Object readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// Reads the next object from the stream; I/O and class-resolution exceptions propagate to
		// the caller.
		return in.readObject();
	}
	
	@Override
	public boolean mdfProhibitsFiles() {
		// Files are not prohibited for instances of this class.
		return false;
	}

	public Class<? extends MDFObject> mdfGetInstanceImplType() {
		// Throws here; the message says generated classes must provide it.
		throw new UnsupportedOperationException("method must be implemented by generated classes");
	}
}
