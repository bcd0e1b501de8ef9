package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
		ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

    private String _newXmiidPrefix = "a";

    public int _operationDepthCount = 0;

    public boolean _isRightsManagementInitiallyEnabled = false;

    private boolean _isRightsManagementDisabledForAllThreads = false;

	private long _xmiIdAllocCounter = 0;

	private IXMIIDGenerator _idMasterRepository = null;

    private long _temporaryXmiIdAllocCounter = 0;

    private String _modelName;
    private String _versionName;

    private IMDFModelBridge<?, ?, ?> _modelBridge;

    /**
     * Each of these flags is per thread, and each thread starts from the default given here.
     */
    private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(Boolean.TRUE);

    private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(Boolean.FALSE);

    private final ThreadLocal<Boolean> _assureCheckAccess = new BooleanThreadLocal(Boolean.FALSE);

    private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(Boolean.TRUE);


    private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(
            (MDFOutermostPackage) this);

    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess();

    private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();

    private ResourceBundle _bundle;

    private Map<String, String> _additionalMetamodelNLS;

    private boolean _notYetTriedToLoadBundle = true;

    private final HashMap<String, String> _nlsMap = new HashMap<String, String>();

    private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();

    protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();

    private MDFOutermostPackage _metaRepository = null;

    private IMDFObjectCreator _mdfObjectCreator;

    private IMDFMetamodelMetadata _metaData;

    @Override
    public final String generateXmiId() {
		// When a master repository is set, it issues every id and this repository's counter is
		// left untouched.
		if (null != _idMasterRepository) {
			return _idMasterRepository.generateXmiId();
		}
		
		return runAuthorityManagementDisabled(new ICallable<String, RuntimeException>() {
			@Override
			public String call() {
				String newXmiId = getMdfScopeHandler().runScopeDisabled(
						new ICallable<String, RuntimeException>() {
							@Override
							public String call() {
								// second pass restarts the counter at 0 after it overflowed
								for (int pass = 0; pass < 2; pass++) {
									// The loop runs while the counter is non-negative, so the
									// increment past Long.MAX_VALUE, which wraps to a negative
									// value, ends the scan. The first wrap resets to 0 for one
									// more pass, and a second wrap throws.
									while (_xmiIdAllocCounter >= 0L) {
										// Ids already present in the XMI-id map are skipped, not
										// reused. For example, with the counter at 5 and "a5"
										// taken but "a6" free, this returns "a6" and leaves the
										// counter at 7.
										String newXmiId = _newXmiidPrefix + _xmiIdAllocCounter;
										if (!getXMIID2MDFObject().containsKey(newXmiId)) {
											_xmiIdAllocCounter++;
											// The counter now points one past the id just handed
											// out, and that value is what gets reported as the
											// next free number.
											updateNextFreeNumericID(_xmiIdAllocCounter);
											return newXmiId;
										}
										_xmiIdAllocCounter++;
									}
									if (pass == 0) {
										_xmiIdAllocCounter = 0;
									}
								}
								throw new IllegalStateException("too many objects in the repository");
							}
						});
				return newXmiId;
			}
		});
    }

	/**
	 * The "s" prefix keeps these ids apart from the "a" ids made by generateXmiId. The XMI-id map
	 * is not consulted, so the first id is "s0".
	 */
	@Override
	public final String generateTemporaryXmiId() {
		StringBuilder index = new StringBuilder("s");
		index.append(_temporaryXmiIdAllocCounter++);
		return index.toString();
	}


    @Override
    public String refNLSName(String key, String ifNotFound) {
        String result = _nlsMap.get(key);
        if (result != null) {
            return result;
        }

        // The resource bundle load is tried only once, whether or not it succeeds. _modelName must
        // already be set, normally by setModelAndVersionName, or toLowerCase fails.
        if (_bundle == null && _notYetTriedToLoadBundle) {
            INLSResolver resolver = new OSGiNLSResolver();
            String bundleName = _modelName.toLowerCase();

            _bundle = resolver.getResourceBundle(bundleName, _versionName);
            if (_bundle == null) {
                Log.warning("ResourceBundle not found! {0} {1}", bundleName,
                		_versionName);
            } else {
                _additionalMetamodelNLS = MetamodelNLSMetadataServiceHelper
                        .getAdditionalMetamodelNLSMetadata(new MetamodelIdentifier(
                                bundleName));
            }

            _notYetTriedToLoadBundle = false;
        }

        if (_bundle != null) {
            try {
            	// An entry in the additional metamodel NLS data takes precedence over the bundle
            	// entry for the same key.
            	if (_additionalMetamodelNLS != null) {
            		result = _additionalMetamodelNLS.get(key);
            	}
            	if (result == null) {
            		result = _bundle.getString(key);
            	}
                _nlsMap.put(key, result);
                return result;
            } catch (Exception e) {
                Log.warning("Resource file entry not found: {0} {1}", key, e);
            }
        }

        // A missing entry is cached as well, so later calls return at once without another
        // warning. For example, an ifNotFound of "Name" yields "[Name]".
        result = '[' + ifNotFound + ']';
        _nlsMap.put(key, result);
        return result;
    }

    @Override
    public boolean isCheckAccess() {
        // Checking stays on unless both per-thread flags are false, so _assureCheckAccess forces
        // checks even after setCheckAccess(false).
        if (!_checkAccesses.get().booleanValue()
                && !_assureCheckAccess.get().booleanValue()) {
            return false;
        }
        return true;
    }

    @Override
    public void setCheckAccess(boolean checkAccess) {
        _checkAccesses.set(checkAccess ? Boolean.TRUE : Boolean.FALSE);

    }

    @Override
    public boolean isAutomaticallyPropagateCheckinFromParent() {
        return _automaticallyPropagateCheckinFromParent.get().booleanValue();
    }

    @Override
    public void setAutomaticallyPropagateCheckinFromParent(boolean value) {
        _automaticallyPropagateCheckinFromParent.set(value? 
        		Boolean.TRUE: Boolean.FALSE);
    }

    public void setCheckLockState(boolean value) {
        _checkLockState.set(value ? Boolean.TRUE : Boolean.FALSE);
    }

    public boolean isCheckLockState() {
        return _checkLockState.get().booleanValue();
    }

    @Override
    public IMDFModelAccess<?, ?> getDB() {
    	return _database;
    }
    
    @Override
    public void setDatabase(IMDFModelAccess<?, ?> db) {
        // Setting the same instance again has no effect.
        if (db == _database) {
            return;
        }
        _database = db;
    }

    public MDFBaseObject createMetaObject(Class<?> mmClass) {
         throw new RuntimeException(
                "This package is not outermost extent");
    }

    /**
     * A meta object is created on first request and cached per class. In this class
     * createMetaObject throws, so a subclass must override it.
     */
    @Override
    public MDFBaseObject getMetaObject_2(Class<?> mmClass) {
        MDFBaseObject result = internalGetMetaObject(mmClass);
        if (result == null) {
            result = createMetaObject(mmClass);
            _metaObjects.put(mmClass, result);
        }
        
        return result;
    }
    
    public MDFBaseObject internalGetMetaObject(Class<?> mmClass) {
    	return _metaObjects.get(mmClass);
    }

    @Override
    public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
            Class<? extends RefClass> proxyMetaObjectClass) {
    	
    	// The interface class is cached per proxy class, and the create method it falls back to
    	// throws unless overridden.
    	Class<? extends MDFObject> result = 
    		_metaObjectProxyClass2InterfaceClass.get(proxyMetaObjectClass);

    	if (result == null) {
        	result = createInterfaceClassForMetaObjectProxyClass(proxyMetaObjectClass);
        	_metaObjectProxyClass2InterfaceClass.put(proxyMetaObjectClass, result);
        	return result;
        }
        return result;
    	
    }

    protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(
            Class<? extends RefClass> mmClass) {
        throw new RuntimeException(
                "This package is not outermost extent");
    }

	@Override
	public RefObject getMofMetaObject(Class<?> mmClass) {
		return (RefObject) getMetaObject_2(mmClass).refMetaObject();
	}

    @Override
    public void setMetaModel(MDFOutermostPackage mmRepository) {
        // The metamodel can be set only once, and later calls are ignored whatever they pass. A
        // null argument throws only while no metamodel is set.
        if (_metaRepository != null) {
            return;
        }
        if (mmRepository == null) {
            throw new NullPointerException();
        } else {
        	_metaRepository = mmRepository;
        	// The metamodel repository takes its model and version name from this package, and its
        	// refNLSName later uses them to find the resource bundle.
        	mmRepository.setModelAndVersionName((MDFOutermostPackage)this);
        }
    }

    @Override
    public MDFOutermostPackage getMetaModel() {
        return _metaRepository;
    }
    
	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1) {
		// Only root objects are searched, matched on their "name" value. The result is null when
		// no metamodel is set.
		if (null != _metaRepository) {
			Iterator iter = ((Collection)_metaRepository.getRoots()).iterator();
			while (iter.hasNext()) {
				MDFObject mdfObj = (MDFObject) iter.next();
				if ((mdfObj instanceof RefObject)
						&& (args1.equals(
								((MDFObjectImpl)mdfObj).mdfGetValue("name"))))
				{
					return (RefObject) mdfObj;
				}
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2) {
		// The fixed-arity overloads dereference each intermediate result, so an unmatched path
		// element fails there. The array overload returns null instead.
		RefObject parentContainer = getMofMetaObject(args1);
		Collection<?> containerContent =
			(Collection<?>)
			((MDFObjectImpl) parentContainer).mdfGetValue("contents");
		return lookup(containerContent, args2);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2,
			String args3) {
		RefObject parentContainer = getMofMetaObject(args1, args2);
		Collection<?> containerContent = 
			(Collection<?>)
			((MDFObjectImpl) parentContainer).mdfGetValue("contents");
		return lookup(containerContent, args3);
	}
	
	@Override
	public final RefObject getMofMetaObject(String args1, String args2,
				String args3, String args4) {
			RefObject res = getMofMetaObject(args1, args2, args3);
			Collection<?> containerContent = 
				(Collection<?>)
				((MDFObjectImpl) res).mdfGetValue("contents");
			return lookup(containerContent, args4);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2,
			String args3, String args4, String args5) {
		RefObject parentContainer = getMofMetaObject(args1, args2,
				args3, args4);
		Collection<?> containerContent = (Collection<?>)
				((MDFObjectImpl) parentContainer).mdfGetValue(
						"contents");
		return lookup(containerContent, args5);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2,
			String args3, String args4, String args5, String args6) {
		RefObject parentContainer = getMofMetaObject(args1, args2,
				args3, args4, args5);
		Collection<?> containerContent = (Collection<?>)
			((MDFObjectImpl) parentContainer).mdfGetValue("contents");
		return (RefObject) lookup(containerContent, args6);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2,
			String args3, String args4, String args5, String args6, String args7) {
		RefObject parentContainer = getMofMetaObject(args1, args2,
				args3, args4, args5, args6);
		Collection<?> containerContent = (Collection<?>)
			((MDFObjectImpl) parentContainer).mdfGetValue("contents");
		return (RefObject) lookup(containerContent, args7);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String[] args) {
		// An empty path yields null.
		if (args.length > 0) {
			RefObject foundContainer = getMofMetaObject(args[0]);
			for (int i = 1; i < args.length; ++i) {
				Collection<?> c = (Collection<?>)
					((MDFObjectImpl) foundContainer).mdfGetValue("contents");
				foundContainer = lookup(c, args[i]);
				if (foundContainer == null) {
					return null;
				}
			}
			return foundContainer;
		}
		return null;
	}

    /**
     * MofContainer instances are skipped here, and lookupContainer matches only those.
     */
    public static RefObject lookup(Collection<?> c, String id) {
        for (Object o : c) {
            if (!(o instanceof MofContainer) && (o instanceof RefObject)) {
                if (id.equals(((MDFObjectImpl) o).mdfGetValue("name"))) {
                    return (RefObject) o;
                }
            }
        }
        return null;
    }

    public static MofContainer lookupContainer(Collection<?> c, String id) {
        for (Object o : c) {
            if (o instanceof MofContainer) {
                if (id.equals(((MDFObjectImpl) o).mdfGetValue("name"))) {
                	return (MofContainer) o;
                }
            }
        }
        return null;
    }

    public RefBaseObject getMetaObject(RefObject o) {
    	throw new RuntimeException(
                "This package is not outermost extent");
    }

    @Override
    public MDFObject create(Class<?> mmClass) {
        throw new RuntimeException(
                "This package is not outermost extent");
    }

    @Override
    public IMDFObjectCreator getMDFObjectCreator() {
        if (_mdfObjectCreator == null) {
            // The re-check under the lock keeps the creator from being fetched and bound twice.
            // setOutermost is called before the field is assigned.
            synchronized (this) {
                if (_mdfObjectCreator != null) {
                    return _mdfObjectCreator;
                }
                IMDFObjectCreator objectCreator = _metaData.getMDFObjectCreator();
                objectCreator.setOutermost(this);
                this._mdfObjectCreator = objectCreator;
                return objectCreator;
            }
        }
        return _mdfObjectCreator;
    }

    public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
        return _metaData;
    }

    public Class<?> getClassClass(RefObject obj) {
    	throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelJavaPkgPrefix() {
        return "vellavex.mm";
    }

    @Override
    public String mdfGetMetaModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }
    
    @Override
    public String mdfGetModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }


    @Override
    public String mdfGetModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }


    @Override
    public String mdfGetMofName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Every part except the hash code comes from methods that throw in this class, so a subclass
     * must override them.
     */
    public String getMetaModelInfo() {
        return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(),
                Integer.valueOf(((Object) this).hashCode()), mdfGetModelName(), mdfGetModelVersion(),
                mdfGetMetaModelName(), mdfGetMetaModelVersion());
    }

	@Override
	@SuppressWarnings("unchecked")
	public MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> mdfObjInterface) {
		MDFClass mdfClass = null;

		ClassLoader ldr = mdfObjInterface.getClassLoader();
		
		try {
			Class<?> mdfProxyClass = null;
			// The proxy class is named after the interface with "Class" appended, for example
			// "x.Foo" becomes "x.FooClass", and is loaded from the interface's own class loader.
			mdfProxyClass = ldr.loadClass((mdfObjInterface.getName()+"Class"));

			mdfClass = (MDFClass)getMetaObject_2(mdfProxyClass);

		} catch (ClassNotFoundException e) {
			throw new MDFRuntimeException("Cannot find proxy class" +
					" for the given interface class.");
		}

		return mdfClass;
	}

	@Override
	public final MDFObject replaceObject(final MDFObject object_,
			final Class<?> fromSubType_, final Class< ?> toClass_) {
		// While access checking is on, both the object and its immediate composite must be checked
		// out before it can be replaced.
		if (isCheckAccess()
				&& (!object_.mdfIsCheckedOut() || (object_.refImmediateComposite() != null && !object_
						.refImmediateComposite().mdfIsCheckedOut()))) {
			throw new GIllegalModelAccessException(
					"Element is not allowed to change, because it is checked in.",
					object_);
		}
		// fromSubType_ must be a supertype of both the current interface and the target class,
		// because only the data of that type is carried over.
		if (!fromSubType_.isAssignableFrom(object_.mdfGetInterfaceClass())) {
			throw new IllegalArgumentException(object_.mdfGetInterfaceClass()
					.getName()
					+ " does not support " + fromSubType_.getName());
		}
		if (!fromSubType_.isAssignableFrom(toClass_)) {
			throw new IllegalArgumentException(toClass_.getName()
					+ " does not support " + fromSubType_.getName());
		}
		MDFObjectImpl owner_l = (MDFObjectImpl) object_.refImmediateComposite();
		if (owner_l != null) {
			String attributeName_l = object_.mdfGetImmediateCompositeAttribute();
			Class<?> ownerCollectionType_l = owner_l.mdfGetFeatureType(attributeName_l);
			// For a collection feature, the owner's element type, not the collection type, must
			// accept fromSubType_.
			if (Collection.class.isAssignableFrom(ownerCollectionType_l)) {
				ownerCollectionType_l = (Class<?>) owner_l.mdfGetFeatureElementType(attributeName_l);
			}
			if (!ownerCollectionType_l.isAssignableFrom(fromSubType_)) {
				throw new IllegalArgumentException("ownership would be broken as "
						+ ownerCollectionType_l.getName() + " is not superclass of "
						+ fromSubType_.getName());
			}
		}

		try {
			return runDisabledSyncContainers(new Callable<MDFObject>() {

				@Override
				public MDFObject call() throws Exception {
					return replaceReUsesOfObject();
				}

				private MDFObject replaceReUsesOfObject() throws Exception {
					// Every re-use of the object is replaced, and the method returns the
					// replacement of object_ itself.
					Set<MDFObject> reUse_l = MDFObjectUtil.getReUsesOfObject(object_);
					MDFObject result_l = null;

					for (MDFObject object : reUse_l) {
						MDFObject newObject = internalReplaceSingleObject(object, fromSubType_, toClass_);
						if (object == object_)
							result_l = newObject;
					}
					return result_l;
				}

			});
		} catch (Exception e) {
			Log.logException("error while replacing object {0} from type {1} to {2}", 
					e, object_, fromSubType_, toClass_);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			return null;
		}
	}

	private MDFObject internalReplaceSingleObject(MDFObject object_, Class<?> fromSubType_, Class<?> toClass_) {
		MDFObjectImpl newObject = (MDFObjectImpl) create(toClass_);
		newObject.setUUID(UUIDFactory.createUUID());
		newObject.mdfReplaceData(object_, fromSubType_);

		MDFObjectImpl owner_l = (MDFObjectImpl) object_.refImmediateComposite();
		String attributeName_l = null;
		int index_l = -1;
		boolean bUpdateNeeded_l = false;

		if (owner_l != null) {
			attributeName_l = object_.mdfGetImmediateCompositeAttribute();
			Class<?> ownerCollectionType_l = (Class<?>) owner_l.mdfGetFeatureType(attributeName_l);

			// Only collection-valued owner features are detached now and refilled later. A
			// single-valued feature is simply overwritten with mdfSetValue at the end.
			if (Collection.class.isAssignableFrom(ownerCollectionType_l)) {
				bUpdateNeeded_l = true;
				if (List.class.isAssignableFrom(ownerCollectionType_l)) {
					List<MDFObject> listAttribute_l = (List<MDFObject>) owner_l
							.mdfGetValue(attributeName_l);
					// The list position is remembered so the replacement goes back into the same
					// slot rather than being appended.
					index_l = listAttribute_l.indexOf(object_);
					listAttribute_l.remove(index_l);
				} else {
					owner_l.mdfRemoveValue(attributeName_l, object_);
				}
			}
		}

		// The xmi id and type UUID are read and the metainfos are copied before the delete,
		// because the old object is gone afterwards. The replacement then takes over that xmi id
		// and that UUID value in place of the fresh UUID it was given.
		MDFObjectImpl objectImpl = (MDFObjectImpl) object_;
		String xmiID = objectImpl.mdfGenXmiId();
		String uuid = objectImpl.mdfGetTypeUUID();
		MDFObjectUtil.copyAllPossibleMetainfos(newObject, object_);
		object_.mdfDeleteInContext();
		newObject.mdfInternalSetXmiId(xmiID);
		newObject.mdfInternalSetUUID(uuid);

		if (owner_l != null && attributeName_l != null) {
			if (bUpdateNeeded_l) {
				if (index_l > -1) {
					((List<MDFObject>) owner_l.mdfGetValue(attributeName_l)).add(index_l, newObject);
				} else {
					owner_l.mdfAddValue(attributeName_l, newObject);
				}
			} else {
				owner_l.mdfSetValue(attributeName_l, newObject);
			}
		}
		return newObject;
	}

    @Override
    public void setModelAndVersionName(MDFOutermostPackage mmRepository) {
        _modelName = mmRepository.mdfGetModelName();
        _versionName = mmRepository.mdfGetModelVersion();
    }

    @Override
    public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
        return (IMDFModelBridge<T_Object, T_Attribute, T_Relation>) _modelBridge;
    }

    @Override
    public <T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge) {
        _modelBridge = bridge;
    }

    
    @Override
    public MDFVolatileMap getVolatileAttributeMap(String attributeUUID) {
        MDFVolatileMap map = _volatileMaps.get(attributeUUID);
        if (map == null) {
        	map = createVolatileMap(attributeUUID);
        }

        return map;
    }

    /**
     * The map is looked up again under the lock, so concurrent first requests for one UUID end up
     * sharing a single map.
     */
    private synchronized MDFVolatileMap createVolatileMap(String attributeUUID) {
        MDFVolatileMap map = _volatileMaps.get(attributeUUID);
        if (map == null) {
        	map = new MDFVolatileMapImpl(this.repository, attributeUUID);
        	_volatileMaps.put(attributeUUID, map);
        }
        return map;
    }

	/**
	 * Unlike getVolatileAttributeMap, this returns null for an unknown UUID and creates nothing.
	 */
	public MDFVolatileMap checkVolatileAttributeMap(String attributeUUID) {
		MDFVolatileMap map = _volatileMaps.get(attributeUUID);
		return map;
	}

    /**
     * This is the live map, not a copy.
     */
    public Map<String, MDFVolatileMap> getVolatileMaps() {
    	return _volatileMaps;
    }

    public int resetOperationCount(MDFUndoManager undoManager_) {

        // Only the repository's own undo manager may reset the count.
        if(undoManager_ != getUndoManager()) {
            throw new IllegalArgumentException("rejected undo-manager to reset operation count");
        } 

        int oldOperationCount = _operationDepthCount;
        _operationDepthCount = 0;

        notifyDeltaOperationCountReset();

        // Signalling waiting threads requires holding the lock. If another thread holds it, the
        // signal is skipped with a warning, although the count has already been set to 0.
        if (_repositoryLock._lock.hasQueuedThreads() == true) {
            if (_repositoryLock._lock.isHeldByCurrentThread() == true) {
                _repositoryLock.signalOperationCountIs0();
            } else if (_repositoryLock._lock.tryLock() == true) {
                 _repositoryLock.signalOperationCountIs0();
                 _repositoryLock._lock.unlock();
            } else {
                Log.warning(Messages.getString("MDFOutermostPackageImpl.warning.CannotObtainLockForReset"));            
            }
        }
        // For example, a depth of 3 returns 3 and leaves the count at 0.
        return oldOperationCount;
    }

    public boolean hasOpenOperation() {
        if (this._operationDepthCount  > 0) {
            return true;
        } else {
            return false;
        }
    }

	public int getOperationCount() {
		return _operationDepthCount;
	}

    @Override
    public boolean isRightsManagementActive() {
        // The global switch overrides everything. Otherwise, rights management is active only if
        // it was enabled initially and the current thread's flag is true.
        if (_isRightsManagementDisabledForAllThreads) {
            return false;
        }
        if (_isRightsManagementInitiallyEnabled) {
            return getIsRightsManagementActiveThreadLocal().get().booleanValue();
        }
        return false;
    }

    public void setRightsManagementInitiallyEnabled(boolean value) {
        this._isRightsManagementInitiallyEnabled = value;
    }

    public boolean isRightsManagementInitiallyEnabled() {
        return this._isRightsManagementInitiallyEnabled;
    }
}
