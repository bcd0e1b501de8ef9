package ru.jallezo.mdf.impl;

import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.OSGIServiceUtil;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifiableSet;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import almeRel.NullProgressMonitor2;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * Outermost package of a model: holds the root objects, lazily stored per-object feature values,
 * the event policy, a record of the ten latest refused actions, and the OSGi services it looks up
 * during construction.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider
{

    /**
     * The default event policy is DISABLED.
     */
    protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;


    /**
     * The root objects of this model. This model is the outermost package.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>(this, new HashSet());
    /**
     * Lock for reading _roots in getRoots and getRoot.
     */
    private final Object  _rootsSync = new Object();

    /**
     * Queued feature events; replaced rather than cleared when the event policy becomes DISABLED.
     */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

    /**
     * Each of these maps stays null until a non-default value of its type is first set for any
     * feature key.
     */
    private java.util.Map<String, TObjectByteMap<MDFObject>>                _lazyByteFeatures;
    private java.util.Map<String, TObjectShortMap<MDFObject>>               _lazyShortFeatures;
    private java.util.Map<String, TObjectIntMap<MDFObject>>                 _lazyIntFeatures;
    private java.util.Map<String, TObjectLongMap<MDFObject>>                _lazyLongFeatures;
    private java.util.Map<String, TObjectFloatMap<MDFObject>>               _lazyFloatFeatures;
    private java.util.Map<String, TObjectDoubleMap<MDFObject>>              _lazyDoubleFeatures;
    private java.util.Map<String, Map<MDFObject, Object>>      _lazyObjectFeatures;
    private java.util.Map<String, Map<MDFObject, Object>>      _lazyTo1Features;
    private java.util.Map<String, Map<MDFObject, List>>        _lazyToManyFeatures;

    private NullProgressMonitor2 defaultNullProgressMonitor;

    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<>();

    /**
     * Shared by all instances and reset from the LogMDFListenerLongerThan system property on each
     * construction; -1 while the property is absent.
     */
    private static long LOG_LONGRUNNING_LISTENER = -1L;

    private IMDFScopeHandler _mdfScopeHandler;

    private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
    private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

    /**
     * Null when no MDFActivator was available during construction.
     */
    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

    private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
    private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
    private List<String> _pendingDeltamodelDeregistrations;

    /**
     * Each thread gets its own provider, created on that thread's first get() through
     * createInitialAccessCacheProvider, so overriding that method changes what every new thread
     * receives.
     */
    final class AccessCacheProviderLocal extends ThreadLocal
    {
        private AccessCacheProviderLocal() {
        }

        protected IAccessCacheProvider createAccessCacheProvider()
        {
            return MDFOutermostPackageImpl.this.createInitialAccessCacheProvider();
        }

        @Override
        protected Object initialValue()
        {
            return (createAccessCacheProvider());
        }
    }

    // lazy features --------------------------------------------------------------------------------------------------------

    public void setLazyFeature(String featureKey, MDFObject modelObject, byte aByte, byte aDefaultValue)
    {
        // A value equal to the default is never stored, and setting the default again removes the
        // object's entry. The outer map and a key's inner map are created only for the first
        // non-default value, and an inner map stays in place once created, even when emptied.
        // Example: setting key "k" on o to 5 with default 0 creates both maps holding o→5; setting
        // it back to 0 removes o but leaves the empty map for "k".
        java.util.Map<MDFObject, Byte> map = null;
        if (_lazyByteFeatures == null)
        {
            if (aByte == aDefaultValue)
                return;
            _lazyByteFeatures = new THashMap<>();
            TObjectByteMap<MDFObject> hashMap = new TObjectByteHashMap<>();
            _lazyByteFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aByte);
        } else
        {
            TObjectByteMap<MDFObject> byteMap = _lazyByteFeatures.get(featureKey);
            if (byteMap == null)
            {
                if (aByte == aDefaultValue)
                    return;
                byteMap = new TObjectByteHashMap<MDFObject>();
                _lazyByteFeatures.put(featureKey, byteMap);
                byteMap.put(modelObject, aByte);
            } else
                if (aByte == aDefaultValue)
                    byteMap.remove(modelObject);
                else
                    byteMap.put(modelObject, aByte);
        }
    }

    public byte getLazyFeature(String featureKey, MDFObject modelObject, byte aDefaultValue)
    {
        // The outer map is null until some key of this type has first received a non-default
        // value.
        if (_lazyByteFeatures == null)
            return aDefaultValue;

        TObjectByteMap<MDFObject> map = _lazyByteFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    public void setLazyFeature(String featureKey, MDFObject modelObject, short aShort, short aDefaultValue)
    {
        java.util.Map<MDFObject, Short> map = null;
        if (_lazyShortFeatures == null)
        {
            if (aShort == aDefaultValue)
                return;
            _lazyShortFeatures = new THashMap<>();
            TObjectShortMap<MDFObject> hashMap = new TObjectShortHashMap<>();
            _lazyShortFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aShort);
        } else
        {
            TObjectShortMap<MDFObject> shortMap = _lazyShortFeatures.get(featureKey);
            if (shortMap == null)
            {
                if (aShort == aDefaultValue)
                    return;
                shortMap = new TObjectShortHashMap<MDFObject>();
                _lazyShortFeatures.put(featureKey, shortMap);
                shortMap.put(modelObject, aShort);
            } else
                if (aShort == aDefaultValue)
                    shortMap.remove(modelObject);
                 else
                    shortMap.put(modelObject, aShort);

        }
    }

    public short getLazyFeature(String featureKey, MDFObject modelObject, short aDefaultValue)
    {
        if (_lazyShortFeatures == null)
            return aDefaultValue;

        TObjectShortMap<MDFObject> map = _lazyShortFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    public void setLazyFeature(String featureKey, MDFObject modelObject, int aInt, int aDefaultValue)
    {
        Map<MDFObject, Integer> map = null;
        if (_lazyIntFeatures == null)
        {
            if (aInt == aDefaultValue)
                return;
            _lazyIntFeatures = new THashMap<>();
            TObjectIntMap<MDFObject> hashMap = new TObjectIntHashMap<>();
            _lazyIntFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aInt);
        } else
        {
            TObjectIntMap<MDFObject> intMap = _lazyIntFeatures.get(featureKey);
            if (intMap == null)
            {
                if (aInt == aDefaultValue)
                    return;
                intMap = new TObjectIntHashMap<MDFObject>();
                _lazyIntFeatures.put(featureKey, intMap);
                intMap.put(modelObject, aInt);
            } else
                if (aInt == aDefaultValue)
                    intMap.remove(modelObject);
                 else
                    intMap.put(modelObject, aInt);
            
        }
    }

    public int getLazyFeature(String featureKey, MDFObject modelObject, int aDefaultValue)
    {
        if (_lazyIntFeatures == null)
            return aDefaultValue;

        TObjectIntMap<MDFObject> map = _lazyIntFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    public void setLazyFeature(String featureKey, MDFObject modelObject, long aLong, long aDefaultValue)
    {
        Map<MDFObject, Long> map = null;
        if (_lazyLongFeatures == null)
        {
            if (aLong == aDefaultValue)
                return;
            _lazyLongFeatures = new THashMap<>();
            TObjectLongMap<MDFObject> hashMap = new TObjectLongHashMap<>();
            _lazyLongFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aLong);
        } else
        {
            TObjectLongMap<MDFObject> longMap = _lazyLongFeatures.get(featureKey);
            if (longMap == null)
            {
                if (aLong == aDefaultValue)
                    return;
                longMap = new TObjectLongHashMap<MDFObject>();
                _lazyLongFeatures.put(featureKey, longMap);
                longMap.put(modelObject, aLong);
            }
            else
                if (aLong == aDefaultValue)
                    longMap.remove(modelObject);
                 else
                    longMap.put(modelObject, aLong);
        }
    }

    public long getLazyFeature(String featureKey, MDFObject modelObject, long aDefaultValue)
    {
        if (_lazyLongFeatures == null)
            return aDefaultValue;

        TObjectLongMap<MDFObject> map = _lazyLongFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    /**
     * Comparison uses float ==, so NaN never matches the default and is always stored, while -0.0f
     * matches a 0.0f default and removes the entry.
     */
    public void setLazyFeature(String featureKey, MDFObject modelObject, float aFloat, float aDefaultValue)
    {
        Map<MDFObject, Float> map = null;
        if (_lazyFloatFeatures == null)
        {
            if (aFloat == aDefaultValue)
                return;
            _lazyFloatFeatures = new THashMap<>();
            TObjectFloatMap<MDFObject> hashMap = new TObjectFloatHashMap<>();
            _lazyFloatFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aFloat);
        } else
        {
            TObjectFloatMap<MDFObject> floatMap = _lazyFloatFeatures.get(featureKey);
            if (floatMap == null)
            {
                if (aFloat == aDefaultValue)
                    return;
                floatMap = new TObjectFloatHashMap<MDFObject>();
                _lazyFloatFeatures.put(featureKey, floatMap);
                floatMap.put(modelObject, aFloat);
            } else
                if (aFloat == aDefaultValue)
                    floatMap.remove(modelObject);
                 else
                    floatMap.put(modelObject, aFloat);
            
        }

    }

    public float getLazyFeature(String featureKey, MDFObject modelObject, float aDefaultValue)
    {
        if (_lazyFloatFeatures == null)
            return aDefaultValue;

        TObjectFloatMap<MDFObject> map = _lazyFloatFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    /**
     * As with float, NaN is always stored and -0.0 counts as equal to a 0.0 default.
     */
    public void setLazyFeature(String featureKey, MDFObject modelObject, double aDouble, double aDefaultValue)
    {
        Map<MDFObject, Double> map = null;
        if (_lazyDoubleFeatures == null)
        {
            if (aDouble == aDefaultValue)
                return;
            _lazyDoubleFeatures = new THashMap<>();
            TObjectDoubleMap<MDFObject> hashMap = new TObjectDoubleHashMap<>();
            _lazyDoubleFeatures.put(featureKey, hashMap);
            hashMap.put(modelObject, aDouble);
        } else
        {
            TObjectDoubleMap<MDFObject> doubleMap = _lazyDoubleFeatures.get(featureKey);
            if (doubleMap == null)
            {
                if (aDouble == aDefaultValue)
                    return;
                doubleMap = new TObjectDoubleHashMap<MDFObject>();
                _lazyDoubleFeatures.put(featureKey, doubleMap);
                doubleMap.put(modelObject, aDouble);
            } else
                if (aDouble == aDefaultValue)
                    doubleMap.remove(modelObject);
                 else
                    doubleMap.put(modelObject, aDouble);
            
        }

    }

    public double getLazyFeature(String featureKey, MDFObject modelObject, double aDefaultValue)
    {
        if (_lazyDoubleFeatures == null)
            return aDefaultValue;

        TObjectDoubleMap<MDFObject> map = _lazyDoubleFeatures.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    public void setLazyFeature(String featureKey, MDFObject modelObject, Object anObject,
                               Object aDefaultValue)
    {
        _lazyObjectFeatures = setLazyObjectOrArtifactFeature(_lazyObjectFeatures,featureKey,modelObject,anObject,aDefaultValue);
    }

    /**
     * Object-valued lazy features go into time-slice sensitive maps, while the primitive ones use
     * plain Trove maps. Subclasses can override this to choose the map per feature.
     */
    protected <T_ValueType> Map<MDFObject, T_ValueType> createLazyObjectOrArtifactFeatureMap(final String featureMame)
    {
        return new TimeSliceSensitiveMap<MDFObject,T_ValueType>(this,new TimeSliceHashMap<MDFObject,T_ValueType>(this, MDFObject.class, Object.class));
    }

    /**
     * Shared set logic for the object, to-one and to-many maps. The caller has to store the
     * returned outer map back in its field, because the outer map may be created here. Returns
     * null when no outer map existed and the value is the default, so the field stays unallocated.
     * Values are compared with ==, so an equal but distinct default object is stored rather than
     * treated as the default.
     */
    private <T_ValueType> Map<String, Map<MDFObject, T_ValueType>> setLazyObjectOrArtifactFeature(
            Map<String, Map<MDFObject, T_ValueType>> features, final String featureKey,
            MDFObject modelObject, T_ValueType anObject, T_ValueType aDefaultValue)
    {
        Map<String, Map<MDFObject, T_ValueType>> result = features;
        Map<MDFObject, T_ValueType> map = null;
        if (result == null)
        {
            if (anObject == aDefaultValue)
                return null;

            result = new THashMap<String, Map<MDFObject, T_ValueType>>();
            map = createLazyObjectOrArtifactFeatureMap(featureKey);
            result.put(featureKey, map);
            map.put(modelObject, anObject);
        } else
        {
            map = result.get(featureKey);
            if (map == null)
            {
                if (anObject == aDefaultValue)
                    return result;
                map = createLazyObjectOrArtifactFeatureMap(featureKey);
                result.put(featureKey, map);
                map.put(modelObject, anObject);
            } else
                if (anObject == aDefaultValue)
                    map.remove(modelObject);
                 else
                    map.put(modelObject, anObject);
            
        }
        return result;
    }

    public Object getLazyFeature(String featureKey, MDFObject modelObject, Object aDefaultValue)
    {
        return getLazyObjectOrArtifactFeature(_lazyObjectFeatures,featureKey,modelObject,aDefaultValue);
    }

    private static <T_ValueType> T_ValueType getLazyObjectOrArtifactFeature(
            Map<String, Map<MDFObject, T_ValueType>> features, final String featureKey,
            MDFObject modelObject, T_ValueType aDefaultValue)
    {
        if (features == null)
        {
            return aDefaultValue;
        }

        Map<MDFObject, T_ValueType> map = features.get(featureKey);

        if (map == null)
        {
            return aDefaultValue;
        }

        return map.get(modelObject);
    }

    /**
     * To-one values use null as the default, so setting null drops the entry and never allocates a
     * map.
     */
    public void setLazyFeature(String featureName, MDFObject modelElement, Object anObject)
    {
        _lazyTo1Features =
                setLazyObjectOrArtifactFeature(_lazyTo1Features,featureName,modelElement,anObject,null);
    }

    public Object getLazyFeature(String featureName, MDFObject modelElement)
    {
        return getLazyObjectOrArtifactFeature(_lazyTo1Features,featureName,modelElement,null);
    }

    /**
     * The collection has to be a List; any other Collection fails this cast with a
     * ClassCastException.
     */
    public void attachLazyFeature(String featureName, MDFObject object, Collection aCollection)
    {
        java.util.List<MDFObject> anObject = (List<MDFObject>) aCollection;
        _lazyToManyFeatures =
                setLazyObjectOrArtifactFeature(_lazyToManyFeatures,featureName,object,anObject,null);
    }

    /**
     * Passing null with a null default removes the entry when a map for the feature exists;
     * otherwise nothing is created.
     */
    public void detachLazyFeature(String featureName, MDFObject object)
    {
        _lazyToManyFeatures =
                setLazyObjectOrArtifactFeature(_lazyToManyFeatures,featureName,object,null,null);
    }

    public List getLazyValueOfMultiFeature(String featureName, MDFObject object)
    {
        return getLazyObjectOrArtifactFeature(_lazyToManyFeatures,featureName,object,null);
    }

    /**
     * When nothing is attached, a new wrapper is built on every call and is not stored by this
     * method. modelElem has to be an MDFObjectImpl for the cast to succeed.
     */
    public List getLazyFeature(MDFObject modelElem, boolean unsettable, int lowerBound,
                               String featureKey, int upperBound, String metaClassName,
                               boolean inClosure, boolean ordered)
    {
        List result = getLazyValueOfMultiFeature(featureKey, modelElem);
        if (result == null)
            return new MDFRestrictedFeatureListWrapper((MDFObjectImpl) modelElem, unsettable,
                                                       lowerBound, featureKey, upperBound,
                                                       metaClassName, inClosure, ordered);
        return result;
    }

    /**
     * Used by AccessCacheProviderLocal as the initial value for each thread; this default allows
     * all access.
     */
    public IAccessCacheProvider createInitialAccessCacheProvider()
    {
        return new IAccessCacheProvider.AllowAllAccessCacheProvider();
    }

    public MDFOutermostPackageImpl()
    {
        super();
        initialize();
    }

    public MDFOutermostPackageImpl(final MDFOutermostPackageImpl aSomeOtherPackage)
     {
        super(aSomeOtherPackage);
        initialize();
    }

    /**
     * Runs from both constructors, so anything it calls that a subclass overrides runs before that
     * subclass's field initializers have run.
     */
    private void initialize()
    {
        defaultNullProgressMonitor = new NullProgressMonitor2();
        boolean isMofModel = (this instanceof MOFModelPackageImpl);
        
        initializeOwnershipEvaluator();
        
        _mdfScopeHandler = new MDFClientScopeHandler(this);
        
        _deltamodelMap = new HashMap<String, IModelChangeVisitor<Object>>();
        _pendingDeltamodelDeregistrations = new ArrayList<String>();
        _pendingDeltamodelRegistrations = new HashMap<String, IModelChangeVisitor<Object>>();

        // Every construction rereads the property and overwrites the shared static. It stays -1
        // when the property is unset, and an unparsable value is logged and leaves the previous
        // value in place.
        String property = System.getProperty("LogMDFListenerLongerThan");
        if (property != null) {
            try {
                LOG_LONGRUNNING_LISTENER = Long.parseLong(property);
            }
            catch (NumberFormatException e) {
                final String exceptionMessage =
                    "The value ''{0}'' for the property ''{1}'' has to be Long!";
                Log.logException(exceptionMessage, e,
                    new Object[]{property, "LogMDFListenerLongerThan"});
            }
        }
        
        // Without an MDFActivator the tracker is never created, so modalContextTracker stays null.
        if (MDFActivator.getDefault() != null)
        {
            this.modalContextTracker = new ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer>(MDFActivator.getDefault().getBundle().getBundleContext(), IModalContextSynchronizer.class, null);
            this.modalContextTracker.open();
        }
        
        this.addMDFRefusedActionListener(new IMDFRefusedActionListener()
        {

            // keeps only the 10 most recent refused actions
            private void recordRefusedAction(MDFRefusedActionEvent refusedActionEvent)
            {
                // The list is locked on itself; code reading _lastActionRefusedEvents has to hold
                // the same monitor.
                synchronized (_lastActionRefusedEvents)
                {
                    _lastActionRefusedEvents.add(refusedActionEvent);
                    // Only the ten newest events are kept and the oldest goes first, so an
                    // eleventh event evicts the first one recorded.
                    while (_lastActionRefusedEvents.size() > 10)
                    {
                        _lastActionRefusedEvents.removeFirst();
                    }
                }
            }
            
            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedObjectChange(ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction)
             */
            @Override
            public void refusedObjectChange(MDFRefusedObjectChangeAction refusedObjectChangeAction)
            {
                recordRefusedAction(refusedObjectChangeAction);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedObjectAccess(ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction)
             */
            @Override
            public void refusedObjectAccess(MDFRefusedObjectAccessAction objectAccessAction)
            {
                recordRefusedAction(objectAccessAction);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedMetaClassChange(ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction)
             */
            @Override
            public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction mcc)
            {
                recordRefusedAction(mcc);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedMetaClassAccess(ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction)
             */
            @Override
            public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction mca)
            {
                recordRefusedAction(mca);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedFeatureChange(ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction, ru.jallezo.mdf.ext.event.RefuseReason)
             */
            @Override
            public void refusedFeatureChange(MDFRefusedFeatureChangeAction fca, RefuseReason reason)
            {
                recordRefusedAction(fca);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedFeatureAccess(ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction)
             */
            @Override
            public void refusedFeatureAccess(MDFRefusedFeatureAccessAction fca)
            {
                recordRefusedAction(fca);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedDueReadOnly(ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction)
             */
            @Override
            public void refusedDueReadOnly(MDFRefusedReadOnlyAction readOnly)
            {
                recordRefusedAction(readOnly);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedDueMissingLock(ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction)
             */
            @Override
            public void refusedDueMissingLock(MDFRefusedMissingLockAction missingLock)
            {
                recordRefusedAction(missingLock);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedDueMissingSharedLock(ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction)
             */
            @Override
            public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction missingSharedLock)
            {
                recordRefusedAction(missingSharedLock);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedDueAlreadyDeleted(ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction)
             */
            @Override
            public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction alreadyDeleted)
            {
                recordRefusedAction(alreadyDeleted);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedDueNoDynamicLoadInOffline(ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction)
             */
            @Override
            public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction dynamicLoadInOffline)
            {
                recordRefusedAction(dynamicLoadInOffline);
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedObjectAccess(ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction)
             */
            @Override
            public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction objectProxyAccessAction)
            {
                recordRefusedAction(objectProxyAccessAction);
            }

            @Override
            public boolean monitorCallingThreadOnly()
            {
                return false;
            }

            /* (non-Javadoc)
             * @see ru.jallezo.mdf.ext.event.IMDFRefusedActionListener#refusedCreationAccess(ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction)
             */
            @Override
            public void refusedCreationAccess(MDFRefusedCreationAccessAction creationAccessAction)
            {
                recordRefusedAction(creationAccessAction);
            }

            @Override
            public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction refusedObjectChangeAction)
            {
                recordRefusedAction(refusedObjectChangeAction);
            }

            @Override
            public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction refusedObjectChangeAction)
            {
                recordRefusedAction(refusedObjectChangeAction);
            }
            
        });
    }

    /**
     * The evaluator stays null when there is no meta-model name, no activator, no single matching
     * service, or the service lookup returns null.
     */
    private void initializeOwnershipEvaluator()
    {
    	String metaModelName = this.getMetaModelName();
    	
    	if (metaModelName == null)
    		return;
    	
    	if (MDFActivator.getDefault() != null)
    	{
    		this._ownershipEvaluatorServiceReference = OSGIServiceUtil.getSingleServiceReference(MDFActivator.getDefault().getBundle().getBundleContext(), IDetailedOwnershipEvaluator.class, "metaModelName", metaModelName);
    		
    		if (_ownershipEvaluatorServiceReference != null)
    		{
    			// The service reference stays in its field even when getService returns null.
    			IDetailedOwnershipEvaluator evaluator = (IDetailedOwnershipEvaluator) MDFActivator.getDefault().getBundle().getBundleContext().getService(this._ownershipEvaluatorServiceReference);
    			
    			if (evaluator != null)
    			{
    				this._ownershipEvaluator = evaluator;
    			}
    			
    		}
    		
    	}
    	
    }

    @Override
    public IDetailedOwnershipEvaluator getOwnershipEvaluator()
    {
		return this._ownershipEvaluator;
	}
    
    @Override
    public final void setEventPolicy(MDFOutermostPackage.EVENT_POLICY eventPolicy)
    {
        // Leaving an enabled policy for DISABLED discards queued events by swapping in a new list,
        // so code still holding the old list keeps its contents. Every other transition keeps
        // queued events.
        if ((_eventPolicy != EVENT_POLICY.DISABLED) &&
                (eventPolicy == EVENT_POLICY.DISABLED) &&
                (_events.size() != 0))
        {
            _events = new ArrayList<>();
        }
        _eventPolicy = eventPolicy;
    }

    @Override
    public final MDFOutermostPackage.EVENT_POLICY getEventPolicy()
    {
        return (_eventPolicy);
    }

    @Override
    public final Set<MDFObject> getRoots()
    {
        // The set is built while holding _rootsSync and wrapped read-only; code that changes
        // _roots has to use the same lock for this to see a consistent state.
        synchronized (_rootsSync)
        {
            HashSet hs = new HashSet(_roots);
            return new UnmodifiableSet<MDFObject>(hs);
        }
    }

    @Override
    public final MDFObject getRoot()
    {
        final MDFObject retVal;
        synchronized (_rootsSync)
        {
            // An empty roots set throws as well as several roots; with two roots the message ends
            // in "Size: 2".
            if (_roots.size() != 1)
                throw new MDFRuntimeException("The roots collection of the outermost package does not contain exactly one root element! Size: " + _roots.size());
            retVal = _roots.iterator().next();
        }
        return retVal;
    }

    @Override
    public final MDFObject getElementByUUID(String uUID)
    {
        // With UUIDs disabled the argument is looked up as an XMI id instead.
        if (areUUIDsDisabled())
            return getElementByXmiId(uUID);
        
        return (MDFObject) getUUID2MDFObject().get(uUID);
    }


}
