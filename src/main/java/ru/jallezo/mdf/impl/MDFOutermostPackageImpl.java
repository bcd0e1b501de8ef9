package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import javax.jmi.reflect.RefClass;

import almeRel.FilteredMap;
import almeRel.NullProgressMonitor2;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage,
		IModelSequenceProvider {

	/**
	 * Thread local holding the per-thread {@link IAccessCacheProvider}, created lazily by the outermost package.
	 */
	final class AccessCacheProviderLocal extends ThreadLocal {
		/**
		 * This is an inner, non-static class, so each outermost package has its own per-thread
		 * provider. A thread gets its provider on its first get, and that provider is reused until
		 * the thread local is set or removed.
		 */
		private AccessCacheProviderLocal() {
		}

		protected IAccessCacheProvider createAccessCacheProvider() {
			// The outer package decides how the initial provider is built; this class only defers
			// the call until a thread first asks.
			return MDFOutermostPackageImpl.this.createInitialAccessCacheProvider();
		}

		@Override
		protected Object initialValue() {
			return createAccessCacheProvider();
		}
	}

	/**
	 * Boolean thread local starting with a fixed initial value in every thread.
	 */
	static final class BooleanThreadLocal extends ThreadLocal<Boolean> {
		private final Boolean defaultValue;

		/**
		 * Every thread that has not set a value sees defaultValue. The same Boolean instance is
		 * returned to all such threads.
		 */
		public BooleanThreadLocal(Boolean defaultValue) {
			this.defaultValue = defaultValue;
		}

		@Override
		protected Boolean initialValue() {
			return defaultValue;
		}
	}

	/**
	 * Collects artifacts that require a branch while it is installed as
	 * _ignoreDisabledReuseByBranching. After close, the collection is null.
	 * getArtifactsRequiringBranch then returns null and putArtifactRequiringBranch throws
	 * NullPointerException, so the instance must not be used once closed.
	 */
	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet();

		@Override
		public void close() {
			// Resetting the package field ends the ignore mode for the whole package, not only for
			// this object's collection.
			MDFOutermostPackageImpl.this._ignoreDisabledReuseByBranching = null;
			artifactsRequiringBranch = null;
		}

		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return artifactsRequiringBranch;
		}

		@Override
		public void putArtifactRequiringBranch(MDFObject object) {
			artifactsRequiringBranch.add(object);
		}
	}

	/**
	 * This is a per-thread counter that starts at 0 in each thread. Increments in one thread are
	 * never visible to another.
	 */
	static final class StructuredSyncCheckCounter extends ThreadLocal<Integer> {
		private StructuredSyncCheckCounter() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	/**
	 * This is a per-thread counter that starts at 0 in each thread, separate from the structured
	 * sync check counter.
	 */
	static final class SyncContainersCounter extends ThreadLocal<Integer> {
		private SyncContainersCounter() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	private String _newXmiidPrefix = "a";

	private static final int MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS = 10;

	public static final String NAME_UNIQUENESS_SUFFIX_MAP = "nameUniquenessSuffixMap";

	private XMI11WriterSAX2 _xmiWriter;
	private XMI11ReaderSAX2 _xmiReader;

	private Set<IMDFNameProvider> _mdfNameProviders;

	private MDFUndoManager _undoManager = null;
	protected EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;
	public int _operationDepthCount = 0;

	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<>();

	
	/**
	 * Roots are held in a time-slice sensitive set over a plain HashSet, so the set's view depends
	 * on this package as its time-slice provider.
	 */
	private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>( this, new HashSet<MDFObject>() );
	private final Object _rootsSync = new Object();

	/**
	 * Last-parent information is kept per object in a time-slice sensitive map, keyed by MDFObject
	 * with LastParentInfo values.
	 */
	private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>( this,
			new TimeSliceHashMap<>( this, MDFObject.class, LastParentInfo.class ) );
	private final Object _tempLastParentObjectSyncer = new Object();

	private int _temporaryMaxRootCount = 0;

	private ArrayList<MDFFeatureEvent> _events = new ArrayList<>();

	/**
	 * The UUID and XMI-ID maps each get their own FilteredMap and access filter. Flags set on one
	 * therefore do not affect lookups in the other.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap( this,
			new FilteredMap<>( String.class, Object.class, new MDFObjectAccessFilter( this ), this ) );
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap( this,
			new FilteredMap<>( String.class, Object.class, new MDFObjectAccessFilter( this ), this ) );

	/**
	 * Initial value of the per-thread rights management flag, see {@link #_isRightsManagementActive}.
	 */
	public boolean _isRightsManagementInitiallyEnabled = false;
	/**
	 * Per-thread flag whether rights management is active. Created lazily with the initial value of
	 * {@link MDFOutermostPackageImpl#_isRightsManagementInitiallyEnabled}.
	 */

	private ThreadLocal<Boolean> _isRightsManagementActive;

	private boolean _isRightsManagementDisabledForAllThreads = false;

	private List<Runnable> _pendingFeatureEventFlushes = new ArrayList<Runnable>();
	private ReentrantLock _fullReadOnlyLock = new ReentrantLock();

	/**
	 * Per-thread state of dynamic load, enabled by default.
	 */
	private final ThreadLocal<Boolean> _dynamicLoadEnabledThreadLocal = new BooleanThreadLocal(true);
	private boolean _dynamicLoadEnabled = true;
	private boolean _valid = true;
	private boolean _duringDynamicReload;
	private boolean _duringDynamicUnload;
	private Object _extendedMoveSync = new Object();
	private Object _changeDocumentationSync = new Object();

	private Thread _oldThread = null;

	private MDFMemoryHighWatermark _memoryHighWatermark = null;

	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

	private Map<String, MDFClass> _className2Proxy = new HashMap<>();

	private MDFOutermostPackageStates _outermostPackageStates = new MDFOutermostPackageStates();

	private final ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new BooleanThreadLocal(true);
	private final ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new BooleanThreadLocal(true);

	private ThreadLocal<Boolean> _isMergeOfRichTextDataBasesEnabled = new BooleanThreadLocal(true);

	/**
	 * Every thread starts outside an ensured context until it sets this flag itself.
	 */
	private ThreadLocal<Boolean> _isRunningWithEnsuredContext = new BooleanThreadLocal(false);

	private long _xmiIdAllocCounter = 0;

	private IXMIIDGenerator _idMasterRepository = null;

	private long _temporaryXmiIdAllocCounter = 0;

	private String _modelName;

	private String _versionName;

	private IMDFModelBridge<?, ?, ?> _modelBridge;

	private Map<String, String> _branchesUuid2name = new HashMap<>();
	
	/**
	 * UUIDs of replaced artifacts mapped to their replacements.
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
	
	/**
	 * Replacements mapped back to the UUIDs of the replaced artifacts.
	 */
	private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _checkAccesses = new BooleanThreadLocal(true);

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(false);
	@SuppressWarnings("serial")
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();
	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _assureCheckAccess = new BooleanThreadLocal(false);

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _checkLockState = new BooleanThreadLocal(true);

	private final ThreadLocal<Boolean> _readOnly = new BooleanThreadLocal(false);

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(false);

	private boolean _fullReadOnly = false;

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _visibleObjectsFilterActive = new BooleanThreadLocal(false);

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(true);
	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(false);

	@SuppressWarnings("serial")
	private final ThreadLocal<Integer> _syncContainers = new SyncContainersCounter();

	@SuppressWarnings("serial")
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheckCounter();

	@SuppressWarnings("serial")
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(false);

	@SuppressWarnings("serial")
	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();

	private Thread _transactionThread = null;
	private String _transactionUUID = null;

	private int _transactionRecursionCount = 0;

	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<>();

	private Map<String, TObjectByteMap<MDFObject>> _lazyByteFeatures;
	private Map<String, TObjectShortMap<MDFObject>> _lazyShortFeatures;
	private Map<String, TObjectIntMap<MDFObject>> _lazyIntFeatures;
	private Map<String, TObjectLongMap<MDFObject>> _lazyLongFeatures;
	private Map<String, TObjectFloatMap<MDFObject>> _lazyFloatFeatures;
	private Map<String, TObjectDoubleMap<MDFObject>> _lazyDoubleFeatures;
	private Map<String, Map<MDFObject, Object>> _lazyObjectFeatures;
	private Map<String, Map<MDFObject, Object>> _lazyTo1Features;
	private Map<String, Map<MDFObject, List>> _lazyToManyFeatures;


	private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

	private Set<MDFObject> _newlyCreatedArtifacts = null;

	private NullProgressMonitor2 defaultNullProgressMonitor;

	private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;

	private Boolean _richtextDBActivity = null;

	private boolean _disableUUIDs = false;

	private final Object _containerTypesSync = new Object();

	/**
	 * Container types are keyed by a String in a time-slice sensitive map, like the container
	 * instances below.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>( this,
			new TimeSliceHashMap<>( this, String.class, MContainerType.class ) );

	private boolean _reusableContainerSupport = false;

	private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<>();

	private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();

	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();
	
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();

	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation =
			new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	/**
	 * Enables the thread-local {@link IAccessCacheProvider}, see {@link #_threadLocalAccessCacheProvider}.
	 */
	protected boolean _hasThreadLocalAccessCache = false;

	/**
	 * {@link IAccessCacheProvider} of the current thread.
	 */
	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProviderLocal();

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();


	private Set<MDFObject> _readOnlyArtifacts = new HashSet<>();

	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<>();

	private static long LOG_LONGRUNNING_LISTENER = -1;

	private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";

	private int _objectStatusFlagConsideredForUndo = 2;

	private IMDFScopeHandler _mdfScopeHandler;

	private IDetailedOwnershipEvaluator _ownershipEvaluator = null;

	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

	private List<MDFObject> _syncContextOnlyArtifacts =new ArrayList<MDFObject>();
	private Object _changedFilesLock = new Object();
	private Collection<MDFFile2> _possibleFileChanges =new HashSet<MDFFile2>();
	
	private List<Pair<MDFObject,MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject,MDFObject>>();

	private long _nextFreeNumericID = 1;
	
	
	private Map<String,IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String,IMDFStructuredSyncCheckerArtifactSet>();
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	
	private IDefaultValueHandler _defaultValueHandler = null;

	private Set<IMContainerStructuredSync> _containerStructuredSync;

	private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = new HashSet();

	private Properties _domainMetaClassProperties = null;

	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;

	public static final String ALLOW_FACTORY_SETTING_MODIFICATION = "allowFactorySettingModification";

	private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;

	private Boolean _disableAuthorityInvalidation = false;

	private ThreadLocal<Boolean> _disableAllMarkerSetting = new BooleanThreadLocal(false);
	private ThreadLocal<Boolean> _disableDefaultAttributeMarkerSetting = new BooleanThreadLocal(false);
	private ThreadLocal<Boolean> _disableChangedMarkerSetting = new BooleanThreadLocal(false);

	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();

	private ResourceBundle _bundle;
	private Map<String, String> _additionalMetamodelNLS;
	private boolean _notYetTriedToLoadBundle = true;
	private final HashMap<String, String> _nlsMap = new HashMap<>();

	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<>();
	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();
	private MDFOutermostPackage _metaRepository = null;

	private Object _containerInstancesSync = new Object();
	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>( this,
			new TimeSliceHashMap<>( this, String.class, MContainerInstance.class ) );

	private IMDFObjectCreator _mdfObjectCreator;

	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;
	ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(false);
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(false);
	private final ThreadLocal<Boolean> _movingOfFileOnUuidChangeDisabled = new BooleanThreadLocal(false);

	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	private Object _deltamodelTransactionSync = new Object();

	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();
	private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<>();

	private String _collectingTransactionUUID;

	private File _richTextWorkspaceDirectory;

	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet();

	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

	private boolean _iteratesOverDeltamodelMap;

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;

	private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(false);

	private boolean _temporaryOutermost = false;

	private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(false);

	private static long SERIALVERSION_ID_OUTERMOST = 7L;

	protected Set<String> _nsURIs;

	private IMetamodelIdentifier _metamodelIdentifier;

	private long _allObjectsCountStatic = 0L;

	private IMDFMetamodelMetadata _metaData;

	/**
	 * Controlled by the system property "delayedCheckout", enabled by default.
	 */
	protected static final boolean DELAYED_CHECKOUT = Boolean.valueOf(System.getProperty("delayedCheckout", "true"));

	private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;
	/**
	 * stores all available {@link IMDFAutoValueSetter}
	 */
	private Set<IMDFAutoValueSetter> _autoValueSetters;

	private MDFTimeSliceHandler _timeSliceHandler = null;

	private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

	/**
	 * The property is read once when the class loads, so setting it later has no effect.
	 * Boolean.valueOf yields true only for "true", ignoring case; any other value, or a missing
	 * property, keeps the default value service in use.
	 */
	protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService", "false"));
	private Boolean _singleThreaded = false; // set this to true if you use MDF within a single thread only...

	/**
	 * Only the UUID map is changed; the XMI-ID map has its own MDFObjectAccessFilter instance and
	 * keeps its flags. The casts require the inner map to be a TimeSliceSensitiveMap wrapping a
	 * FilteredMap. Any other structure fails with ClassCastException.
	 */
	public void setUUIDMapConrolFlag(int flag, boolean active) {
		((FilteredMap) ((TimeSliceSensitiveMap) _uuid2element.getInnerMap()).getWrappedCollection()).setControllableFlag(flag,
				active);
	}

	/**
	 * The thread local is created on first use, and it captures
	 * _isRightsManagementInitiallyEnabled at that moment. Changing that field afterwards does not
	 * alter the initial value seen by threads. Threads that already hold a value keep it.
	 */
	private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
		if (_isRightsManagementActive == null) {
			_isRightsManagementActive = new BooleanThreadLocal(_isRightsManagementInitiallyEnabled);
		}
		return _isRightsManagementActive;
	}
	
	/**
	 * Stores a lazy boolean feature; values equal to the default are not kept.
	 */
	@SuppressWarnings("unchecked")
	public void setLazyFeature(String featureName, MDFObject object, boolean value,boolean defaultValue) {
		Object placeholder=null;
		if (_lazyByteFeatures == null) {
			// featureMap not set
			if (value==defaultValue) {
				return;
			}
			// The outer map is keyed by feature name. Each feature gets an independent
			// object-to-byte map, so features never share entries.
			_lazyByteFeatures = new THashMap<String, TObjectByteMap<MDFObject>>();
			TObjectByteMap<MDFObject> byteMap = new TObjectByteHashMap<MDFObject>();
			_lazyByteFeatures.put(featureName, byteMap);
			byteMap.put(object, value ? (byte)1 : (byte)0);
		} else {
			TObjectByteMap<MDFObject> byteMap = _lazyByteFeatures.get(featureName);
			if (byteMap == null) {
				if (value==defaultValue) {
					return;
				}
				// featureMap not set
				byteMap = new TObjectByteHashMap<MDFObject>();
				// This is the first non-default value for this feature; the per-feature map is
				// created only now.
				_lazyByteFeatures.put(featureName, byteMap);
				byteMap.put(object, value ? (byte)1 : (byte)0);
			} else {
				// Removing the entry, rather than storing the default, keeps the map limited to
				// deviations. A later read then falls back on the caller's default. For example,
				// with default false, setting true stores 1 and setting false again removes the
				// entry.
				if (value==defaultValue) {
					byteMap.remove(object);
				} else {
					byteMap.put(object, value ? (byte)1 : (byte)0);
				}	
			}
		}
	}
	
	/**
	 * The defaultValue passed here must match the one used when the value was set. Only values
	 * that differed from that default were stored, so an absent entry returns whatever default
	 * this call supplies. For example, setting false with default false stores nothing, and a
	 * later read with default true then returns true.
	 */
	public boolean getLazyFeature(String featureName, MDFObject object, boolean defaultValue) {
		if (_lazyByteFeatures == null) {
			return defaultValue;
		}
		TObjectByteMap<MDFObject> byteMap = _lazyByteFeatures.get(featureName);
		if (byteMap == null) {
			return defaultValue;
		}
		// entries equal to the default value are not stored
		if (!byteMap.containsKey(object)) {
			return defaultValue;
		}
		// The containsKey check above is needed because a Trove map returns its no-entry value 0
		// for absent keys. Without it, an absent entry would read as false even when defaultValue
		// is true. Any non-zero byte reads as true, though the setter only writes 1 or 0.
		return byteMap.get(object) != 0 ? true : false;
	}

}
