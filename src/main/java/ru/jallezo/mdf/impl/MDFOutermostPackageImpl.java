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
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.service.OSGIServiceUtil;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.UnmodifiableSet;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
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
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.GProgressMonitor;
import com.elredor.generalStore.utilities.UnmodifableMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import vellavex.mdf.exception.RepositoryLockedException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import javax.jmi.reflect.RefEnum;
import almeRel.CheckedOutInDatabaseState;
import almeRel.ObjectFlagUtil;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import almeRel.ModelMetadataIndex;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mmregistry.MetamodelIdentifier;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.fileaccess.FileUtil;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.mdf.scope.IMDFScopeHandler.MDFScopeState;
import vellavex.utilities.collections.Triple;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import java.util.EnumSet;
import java.util.Map.Entry;
import org.eclipse.core.runtime.IStatus;
import vellavex.authentication.ILogin;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import ru.jallezo.mdf.ext.IShadowableObject;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.modelbridge.BridgeFactoryHelper;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata.DomainMetaClassType;
import vellavex.mmregistry.DefaultMetamodeldataServiceTrackerCustomizer;
import vellavex.mmregistry.IMetamodelMetadata;
import java.util.ListIterator;
import almeRel.MDFObjectStateFlags;
import org.osgi.framework.FrameworkUtil;
import ru.jallezo.mdf.ext.MDFFile;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.scope.MDFScopeConfiguration;
import vellavex.mdf.util.CheckinUtil;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.core.mm.container.MContainer;
import gnu.trove.map.hash.TIntObjectHashMap;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.event.IReadModelListener;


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
        protected Object initialValue()
        {
            return (createAccessCacheProvider());
        }}

	/**
	 * Boolean thread local starting with a fixed initial value in every thread.
	 */
	static final class BooleanThreadLocal extends ThreadLocal<Boolean> {
		private final Boolean defaultValue;

		public BooleanThreadLocal(Boolean defaultValue) {
			super();
			this.defaultValue = defaultValue;
		}

		@Override
		protected Boolean initialValue() {
			return defaultValue;
		}}

	/**
	 * Collects artifacts that require a branch while it is installed as
	 * _ignoreDisabledReuseByBranching. After close, the collection is null.
	 * getArtifactsRequiringBranch then returns null and putArtifactRequiringBranch throws
	 * NullPointerException, so the instance must not be used once closed.
	 */
	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
		
		private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();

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
		public void putArtifactRequiringBranch(MDFObject artifact) {
			artifactsRequiringBranch.add(artifact);
		}}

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

    /**
     * The default event policy is DISABLED.
     */
    protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;
	public int _operationDepthCount = 0;
	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();

	
	/**
	 * Roots are held in a time-slice sensitive set over a plain HashSet, so the set's view depends
	 * on this package as its time-slice provider.
	 */
	private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>( this, new HashSet<MDFObject>() );
	private final Object _rootsSync = new Object();

    private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<MDFObject, LastParentInfo>(this, MDFObject.class,
            LastParentInfo.class));
	private final Object _tempLastParentObjectSyncer = new Object();

	private int _temporaryMaxRootCount = 0;

    /**
     * Queued feature events; replaced rather than cleared when the event policy becomes DISABLED.
     */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();
    /**
     * Lookup maps from UUID and xmi id. Every access goes through MDFObjectAccessFilter, so reads
     * and writes that must bypass it use the authority-disabled helpers.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<String, Object>(
            String.class, Object.class, new MDFObjectAccessFilter(this), this));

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
	 * Dynamic loading needs both the global flag and this per-thread flag to be true.
	 */
	private final ThreadLocal<Boolean> _dynamicLoadEnabledThreadLocal = new BooleanThreadLocal(Boolean.TRUE);
	private boolean _dynamicLoadEnabled = true;
	private boolean _valid = true;
	private boolean _duringDynamicReload = false;
	private boolean _duringDynamicUnload = false;
	private Object _extendedMoveSync = new Object();
	private Object _changeDocumentationSync = new Object();

	private Thread _oldThread = null;

	private MDFMemoryHighWatermark _memoryHighWatermark = null;

	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

    /** Cache for class names -> proxy */
    private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>();

	private MDFOutermostPackageStates _outermostPackageStates = new MDFOutermostPackageStates();

    /**
     * Whether rich text reloading is enabled for the current thread.
     */
    private final ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private final ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private ThreadLocal<Boolean> _isMergeOfRichTextDataBasesEnabled = new BooleanThreadLocal(Boolean.TRUE);

    private ThreadLocal<Boolean> _isRunningWithEnsuredContext = new BooleanThreadLocal(Boolean.FALSE);

	private long _xmiIdAllocCounter = 0;

	private IXMIIDGenerator _idMasterRepository = null;

	private long _temporaryXmiIdAllocCounter = 0;

	private String _modelName;

	private String _versionName;

	private IMDFModelBridge<?, ?, ?> _modelBridge;


	/** maps branchesUUID to branch names */
	private Map<String/*branchUUID*/, String/*branchName*/> _branchesUuid2name = new HashMap<>();

	/**
	 * A context may have several replacements, but each replacement maps back to one context. The
	 * undo action changes both maps together.
	 */
	private AbstractMultiValueMap<String/*contextUUID*/,String/*replacementUUID*/,Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
	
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


    private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(
            this);

	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();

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


	private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

	private Set<MDFObject> _newlyCreatedArtifacts = null;

	private NullProgressMonitor2 defaultNullProgressMonitor;

	/**
	 * Created lazily and set back to null after each batch write.
	 */
	private Map<String/*idrowpk*/, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;

	private Boolean _richtextDBActivity = null;

	private boolean _disableUUIDs = false;

	private final Object _containerTypesSync = new Object();

    /** Cache for container type names -> container types */
    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?>>(
            this, new TimeSliceHashMap<String, MContainerType<?>>(this, String.class, MContainerType.class));

	private boolean _reusableContainerSupport = false;

	private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();
	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();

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
	 * Each thread keeps its own access-cache provider.
	 */
	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProviderLocal();

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
	
	private Set<MDFObject> _readOnlyArtifacts = new HashSet<MDFObject>();
	
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();

    /**
     * Shared by all instances and reset from the LogMDFListenerLongerThan system property on each
     * construction; -1 while the property is absent.
     */
    private static long LOG_LONGRUNNING_LISTENER = -1L;

	private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";

	private int _objectStatusFlagConsideredForUndo = 2;

	private IMDFScopeHandler _mdfScopeHandler;

	private IDetailedOwnershipEvaluator _ownershipEvaluator = null;

	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
	private Object _changedFilesLock = new Object();
    private Collection<MDFFile2> _possibleFileChanges = new HashSet<MDFFile2>();
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

	private long _nextFreeNumericID = 1L;

	/**
	 * Keeps track of artifacts that are to be checked for structured sync
	 */
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	
	private IDefaultValueHandler _defaultValueHandler = null;

	private Set<IMContainerStructuredSync> _containerStructuredSync;

    // all container types registered during an operation. At the end, each of their instances is cast to the root type to find invalid objects created.
    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = new HashSet<>();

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

    private final HashMap<String, String> _nlsMap = new HashMap<String, String>();

    private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();

    protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();
	private MDFOutermostPackage _metaRepository = null;

	private Object _containerInstancesSync = new Object();

    private Map<String, MContainerInstance<?>> _containerInstances = 
        new TimeSliceSensitiveMap<String, MContainerInstance<?>>(this, 
            new TimeSliceHashMap<String, MContainerInstance<?>>(this, String.class, MContainerInstance.class));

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

	/**
	 * Not synchronized; registration and deregistration are not guarded by any lock in this class.
	 */
	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<>();

	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

	private boolean _iteratesOverDeltamodelMap;

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
    
    
    private final ThreadLocal<Boolean> _fileAnalysisDisabled = new BooleanThreadLocal(Boolean.FALSE);

	private boolean _temporaryOutermost = false;
    
    private final ThreadLocal<Boolean> _flushingRichTextsDisabled = new BooleanThreadLocal(Boolean.FALSE);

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
    			IDetailedOwnershipEvaluator evaluator = MDFActivator.getDefault().getBundle().getBundleContext().getService(this._ownershipEvaluatorServiceReference);
    			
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
        
        return getUUID2MDFObject().get(uUID);
    }
	/**
	 * Redeclares close without a checked exception, so try-with-resources blocks around the
	 * exec... modes need no catch clause.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
        @Override
        public void close();}
	@Override
	public final Set<MDFObject> getElementsByUUID(Set<String> uuids) {
		Set<MDFObject> set = new HashSet<MDFObject>();
		// With dynamic loading, ids not yet present are gathered and loaded in one batch, then
		// looked up again. Ids that still resolve to nothing, or that cannot be loaded because
		// there is no load service, are left out, so the set never holds null.
		if (isDynamicLoadEnabled()) {
			Set<MDFObjectProxy> toLoad = new HashSet<MDFObjectProxy>();
			for (String uuid : uuids) {
				MDFObject object = _uuid2element.get(uuid);
				if ((object == null) && (getDB().getDynamicLoadService() != null)) {
					toLoad.add(new MDFObjectProxy(uuid, null));
				} else if (object != null) {
					set.add(object);
				}
			}
			if ((!toLoad.isEmpty()) && (getDB().getDynamicLoadService() != null)) {
				getDB().getDynamicLoadService().loadMDFObjectProxies(null, toLoad.toArray(new MDFObjectProxy[toLoad.size()]));
			}
			for (MDFObjectProxy proxy : toLoad) {
				MDFObject object = _uuid2element.get(proxy.getUuid());
				if (object != null) {
					set.add(object);
				}
			}
			return set;
		}
		for (String uuid : uuids) {
			MDFObject object = _uuid2element.get(uuid);
			if (object != null) {
				set.add(object);
			}
		}
		return set;
	}
	@Override
	public Set<MDFObject> getReusesByUUID(String uuid) {
		// The same id serves as both the container id and the type or object id.
		return getReusesByUUID(uuid, uuid);
	}
	@Override
	public Set<MDFObject> getReusesByUUID(String reusableContainerUUID, String typeOrObjectUUID) {
		Set<MDFObject> reusesByUUID = new HashSet<MDFObject>();
		MContainerType mcont = getReusableContainerByUUID(reusableContainerUUID);
		// An unknown container gives an empty, immutable set.
		if (mcont == null) {
			return Collections.emptySet();
		}
		Collection<MContainerInstance> mdfGetInstances = mcont.mdfGetInstances();
		ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(typeOrObjectUUID);
		for (MContainerInstance mContainerInstance : mdfGetInstances) {
			// Only the object part of the composed id is used to find the element in each
			// container instance.
			MDFObject mdfGetElementByTypeUUID = mContainerInstance.mdfGetElementByTypeUUID(parseComposedUUID.getObjectUUID());
			if (mdfGetElementByTypeUUID != null) {
				reusesByUUID.add(mdfGetElementByTypeUUID);
			}
		}
		return reusesByUUID;
	}
	@Override
	public final MDFObject getElementByXmiId(String xmiId) {
		return getXMIID2MDFObject().get(xmiId);
	}
	@Override
	public final Set<MDFObject> getElementsByXMIID(Set<String> xmiIds) {
		Set<MDFObject> set = new HashSet<>();
		if (isDynamicLoadEnabled()) {
			Set<MDFObjectProxy> toLoad = new HashSet<>();
			for (String xmiId : xmiIds) {
				// Reads only the loaded map. Misses are gathered for one batch load instead of
				// being resolved one by one.
				MDFObject object = _xmiid2element.getLoadedMap().get(xmiId);
				if ((object == null) && (getDB().getDynamicLoadService() != null)) {
					AbstractMDFObjectProxy proxy = getProxy(xmiId);
					// An existing MDFObjectProxy for the id is reused. Otherwise a new proxy keyed
					// only by XMI id is created and marked in scope.
					if (!((proxy instanceof MDFObjectProxy))) {
						proxy = new MDFObjectProxy(null, xmiId);
						proxy.setInScope(true);
					}
					toLoad.add((MDFObjectProxy) proxy);
				} else if (object != null) {
					set.add(object);
				}
			}
			if ((!toLoad.isEmpty()) && (getDB().getDynamicLoadService() != null)) {
				getDB().getDynamicLoadService().loadMDFObjectProxies(null, toLoad.toArray(new MDFObjectProxy[toLoad.size()]));
			}
			for (MDFObjectProxy proxy : toLoad) {
				MDFObject object = _xmiid2element.getLoadedMap().get(proxy.getXmiid());
				if (object != null) {
					set.add(object);
				}
			}
			return set;
		}
		for (String xmiId : xmiIds) {
			MDFObject object = _xmiid2element.get(xmiId);
			if (object != null) {
				set.add(object);
			}
		}
		return set;
	}
	@Override
	public Map<String, MDFObject> getXMIID2MDFObject() {
		return new UnmodifableMap(_xmiid2element);
	}
	@Override
	public Map<String, MDFObject> getUUID2MDFObject() {
		// With UUIDs disabled, the returned map is keyed by XMI id.
		if (areUUIDsDisabled()) {
			return getXMIID2MDFObject();
		}
		return new UnmodifableMap(_uuid2element);
	}
	@Override
	public int getEstimatedSizeOfModel() {
		return this._uuid2element.getEstimatedSize();
	}
	@Override
	public final void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException {
			// Re-adding an equal manager is allowed. Passing null clears the current one.
			if ((undoManager != null) && (_undoManager != null) && (!(undoManager.equals(_undoManager)))) {
				throw new TooManyListenersException("only one undo manager is allowed");
			}
			_undoManager = undoManager;
		}
	@Override
	public final void removeUndoManager(MDFUndoManager undoManager) {
			// Matching is by identity. On a mismatch the current manager is kept and the stack is
			// dumped for diagnosis.
			if (undoManager == _undoManager) {
				_undoManager = null;
			} else {
				Log.errorMessage("unable to remove undo-manager as it does not match the currently assigned one", new Object[0]);
				Thread.dumpStack();
			}
		}
	public final MDFUndoManager getUndoManager() {
			return _undoManager;
		}
	public final void flushEvents(GProgressMonitor monitor) {
			if (_syncContextOnlyListeners != null) {
				// The same swap-and-repeat applies to sync-context artifacts and moves. These
				// listeners run before any queued feature event is delivered.
				while ((!this._syncContextOnlyArtifacts.isEmpty()) || (!this._artifactsMovedInContext.isEmpty())) {
					List<MDFObject> syncs = _syncContextOnlyArtifacts;
					_syncContextOnlyArtifacts = new ArrayList<>();
					List<Pair<MDFObject, MDFObject>> moves = _artifactsMovedInContext;
					_artifactsMovedInContext = new ArrayList<>();
					for (MDFSyncContextOnlyListener listener : _syncContextOnlyListeners) {
						listener.contextOnlySyncOccured(syncs);
						listener.moveInContext(moves);
					}
				}
			}
			// Each pass swaps in a fresh queue before firing. Events that listeners raise while
			// handling a batch land in the new list and go out in the next pass, so the loop ends
			// only when a pass raises no new events.
			while (_events.size() != 0) {
				List<MDFFeatureEvent> tmp = _events;
				_events = new ArrayList<MDFFeatureEvent>();
				int size = tmp.size();
				List summarizableListener;
				MDFUndoManager undoManager = getUndoManager();
				if ((undoManager != null) && ((undoManager.isUndoing()) || (undoManager.isRedoing()))) {
					try (MDFAutoCloseable autoCloseable = execWithFullReadOnlyMode()) {
						// Returns only the summarizable listeners that got neither a count nor the
						// whole list. Only those get each event one at a time through
						// internalFireEvent.
						summarizableListener = fireSummarizedEvents(size, tmp);
					}
				} else {
										summarizableListener = fireSummarizedEvents(size, tmp);
				}
								if ((size > 0)) {
					MDFFeatureEvent event;
					int fireTasks = size;
					int multiplicator = 1;
					// report at most about 100 progress steps
										if ((fireTasks > 100)) {
						multiplicator = fireTasks / 100;
						fireTasks /= multiplicator;
					}
					monitor.beginTask("", fireTasks);
					AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> eventCache = new MultiValueMap();
					int count = 0;
					@SuppressWarnings("unchecked")
					List<MDFFeatureListener> globalListeners = mdfGetFeatureListeners();
					for (Iterator<MDFFeatureEvent> iter = tmp.iterator(); iter.hasNext(); count++) {
						event = iter.next();
						// Undo or redo events are delivered in full read-only mode. Events during
						// a dynamic unload are delivered with dynamic loading switched off.
						if ((event.isCausedByUndo()) || (event.isCausedByRedo())) {
							try (MDFAutoCloseable autoCloseable = execWithFullReadOnlyMode()) {
								internalFireEvent(summarizableListener, event, eventCache, globalListeners);
							}
						} else if (_duringDynamicUnload) {
							try (MDFAutoCloseable autoCloseable = execWithDynamicLoadDisabled()) {
								internalFireEvent(summarizableListener, event, eventCache, globalListeners);
							}
						} else {
							internalFireEvent(summarizableListener, event, eventCache, globalListeners);
						}
												if ((count % multiplicator) == 0) {
							monitor.worked(1);
						}
					}
					// Summarizable element listeners were only collected during the loop. They get
					// their whole share once, after every event in the batch.
					fireSummarizableOnObjectEvents(eventCache);
					monitor.done();
				}
			}
		}
	private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> eventCache) {
			if (!eventCache.keySet().isEmpty()) {
				MDFUndoManager undoManager = getUndoManager();
				if ((undoManager != null) && ((undoManager.isUndoing()) || (undoManager.isRedoing()))) {
					runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {
						@Override
						public Void call() {
							for (MDFSummarizableFeatureListener listener : eventCache.keySet()) {
								MDFOutermostPackageImpl.this.fireSummarizedEvents(listener, eventCache.get(listener));
							}
							return null;
						}
					});
				} else {
					for (MDFSummarizableFeatureListener listener : eventCache.keySet()) {
						fireSummarizedEvents(listener, eventCache.get(listener));
					}
				}
			}
		}
	/**
	 * Order per event: class-level element listeners, then object-level ones, then global
	 * listeners, then the leftover summarizable listeners. Only the element listeners go through
	 * the cache, so a summarizable element listener is deferred, while the others are called at
	 * once.
	 */
	protected void internalFireEvent(List<MDFSummarizableFeatureListener> summarizableListener, MDFFeatureEvent event, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> eventCache, List<MDFFeatureListener> globalListeners) {
			MDFFeatured featured = (MDFFeatured) event.getSource();
			if ((featured instanceof RefObject)) {
				RefClass rc = ((RefObject) featured).refGetClass();
				if ((rc instanceof MDFFeatured)) {
					fireEvent(event, ((MDFFeatured) rc).mdfGetElementListeners(), eventCache);
				}
			}
			fireEvent(event, featured.mdfGetElementListeners(), eventCache);
			fireEvent(event, globalListeners, null);
			fireEvent(event, summarizableListener, null);
		}
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int size, List<MDFFeatureEvent> tmp) {
			List<MDFSummarizableFeatureListener> done = new ArrayList<MDFSummarizableFeatureListener>();
			for (MDFSummarizableFeatureListener listener : getClonedSummarizableListenerList()) {
				try {
					// Above its limit a listener gets only the event count. Otherwise it gets the
					// whole list if it can process lists. Anything a listener throws is logged and
					// the remaining listeners are still informed.
					if (size > listener.getMaximumAllowedSingleEvents()) {
						listener.summarizedEventsOccured(size);
					} else if (listener.supportsProcessingEventLists()) {
						listener.eventsOccured(tmp);
					} else {
						done.add(listener);
					}
				} catch (Throwable t) {
					Log.logException("error while informing listener {0}", t, new Object[] { listener.getClass().getName() });
				}
			}

			return done;
		}
	private void fireSummarizedEvents(MDFSummarizableFeatureListener listener, List<MDFFeatureEvent> elist) {
			int size = elist.size();
			try {
				if (size > listener.getMaximumAllowedSingleEvents()) {
					listener.summarizedEventsOccured(size);
				} else if (listener.supportsProcessingEventLists()) {
					listener.eventsOccured(elist);
				} else {
					for (MDFFeatureEvent event : elist) {
						fireEvent(event, Arrays.asList(new MDFSummarizableFeatureListener[] { listener }), null);
					}
				}
			} catch (Throwable t) {
				Log.logException("error while informing listener {0}", t, new Object[] { listener.getClass().getName() });
			}
		}
	public ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList() {
			synchronized (this) {
					return (ArrayList) _summarizableListener.clone();
			}
		}
	private void fireEvent(final MDFFeatureEvent event, final List<?> list, final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> collectorList) {
			// Reload-caused events are delivered in full read-only mode, whatever list they go to.
			if (event.isCausedByReload()) {
				try (MDFAutoCloseable autoCloseable = execWithFullReadOnlyMode()) {
					internalFireEvent(event, list, collectorList);
				}
			} else {
				internalFireEvent(event, list, collectorList);
			}
		}
	private void internalFireEvent(MDFFeatureEvent event, List<?> list, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> collectorList) {
			if (list == null) {
				return;
			}
			long startTime = -1L;
			for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
				if (LOG_LONGRUNNING_LISTENER != -1L) {
					startTime = System.currentTimeMillis();
				}
				MDFFeatureListener mdfListener = (MDFFeatureListener) iter.next();
				try {
					// With a collector, summarizable listeners are collected and not called here.
					// With a null collector every listener is called directly.
					if ((collectorList != null) && ((mdfListener instanceof MDFSummarizableFeatureListener))) {
						collectorList.put((MDFSummarizableFeatureListener) mdfListener, event);
					} else
						switch (event.getType()) {
						case 1:
							mdfListener.created(event);
							break;
						case 0:
							mdfListener.removed(event);
							break;
						case 2:
						case 5:
						case 6:
						case 7:
						case 8:
						case 10:
							mdfListener.propertyChanged(event);
							break;
						// Any other type is logged and skipped.
						default:
							Log.errorMessage("bad event: " + event.getType(), new Object[0]);
						}
				} catch (Exception e) {
					Log.logException("Exception while fireing propertyChange to listener " + mdfListener, e, new Object[0]);
					e.printStackTrace();
				}
				if (LOG_LONGRUNNING_LISTENER != -1L) {
					long curTime = System.currentTimeMillis();
					long eventTime = curTime - startTime;
					if (eventTime > LOG_LONGRUNNING_LISTENER) {
						Log.printInfoText("The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}", new Object[] { mdfListener, Long.valueOf(eventTime), event });
					}
				}
			}
		}
	@Override
	public final synchronized void addMDFFeatureListener(MDFFeatureListener l) {
			if ((l instanceof MDFSummarizableFeatureListener)) {
				// Duplicates are ignored. This list is changed in place under the instance lock
				// and read only as a clone taken under the same lock.
				if (!_summarizableListener.contains(l)) {
					_summarizableListener.add((MDFSummarizableFeatureListener) l);
				}
			} else if (!_listeners.contains(l)) {
				// The list is replaced, never changed in place, so a reference taken earlier stays
				// unchanged while it is iterated.
				_listeners = new ArrayList(_listeners);
				_listeners.add(l);
			}
		}
	@Override
	public final void addMDFRefusedActionListener(IMDFRefusedActionListener propertyChangeListener) {
			synchronized (_mdfRefusedActionListener) {
				_mdfRefusedActionListener.add(propertyChangeListener);
			}
		}
	@Override
	public final void removeMDFRefusedActionListener(IMDFRefusedActionListener propertyChangeListener) {
			synchronized (_mdfRefusedActionListener) {
				_mdfRefusedActionListener.remove(propertyChangeListener);
			}
		}
	@Override
	public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener propertyChangeListener) {
			synchronized (_mdfRefusedActionListener) {
				return _mdfRefusedActionListener.contains(propertyChangeListener);
			}
		}
	protected void fireRefuseActionAttributeChange(MDFObject source, String attribute, RefuseReason reason) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			// The event object is built only when there is at least one listener. The listeners
			// are called on a copy, so they can add or remove listeners while it is delivered.
			if (listeners.length > 0) {
				MDFRefusedFeatureChangeAction event = new MDFRefusedFeatureChangeAction(source, attribute);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedFeatureChange(event, reason);
				}
			}
		}
	protected void fireRefuseActionAttributeAccess(MDFObject source, String attribute) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			if (listeners.length > 0) {
				MDFRefusedFeatureAccessAction event = new MDFRefusedFeatureAccessAction(source, attribute);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedFeatureAccess(event);
				}
			}
		}
	protected void fireRefuseActionNotLocked(MDFObject source) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			if (listeners.length > 0) {
				MDFRefusedMissingLockAction event = new MDFRefusedMissingLockAction(source);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedDueMissingLock(event);
				}
			}
		}
	protected void fireRefuseActionNotSharedLocked(MDFObject source) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			if (listeners.length > 0) {
				MDFRefusedMissingSharedLockAction event = new MDFRefusedMissingSharedLockAction(source);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedDueMissingSharedLock(event);
				}
			}
		}
	protected void fireRefuseActionReadOnly(MDFObject source) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			if (listeners.length > 0) {
				MDFRefusedReadOnlyAction event = new MDFRefusedReadOnlyAction(source);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedDueReadOnly(event);
				}
			}
		}
	protected void fireRefuseActionReadOnlyAttribute(MDFObject source, String attribute) {
			IMDFRefusedActionListener[] listeners = createListenerCopy();
			if (listeners.length > 0) {
				MDFRefusedReadOnlyAttributeAction event = new MDFRefusedReadOnlyAttributeAction(source, attribute);
				for (IMDFRefusedActionListener listener : listeners) {
					listener.refusedDueToReadOnlyAttribute(event);
				}
			}
		}

    /**
     * Each refusal event is created only if at least one listener is registered, and is then
     * delivered to a snapshot of the listeners.
     */
    protected void fireRefuseActionAlreadyDeleted(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedAlreadyDeletedAction event = new MDFRefusedAlreadyDeletedAction(object);
            for (IMDFRefusedActionListener item : closureList) {
                item.refusedDueAlreadyDeleted(event);
            }
        }
    }

    protected void fireRefuseActionMetaClassAccess(MDFFeatured metaClass) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedMetaClassAccessAction event = new MDFRefusedMetaClassAccessAction(metaClass);
            for (IMDFRefusedActionListener item : closureList) {
                item.refusedMetaClassAccess(event);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectAccessAction event = new MDFRefusedObjectAccessAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectAccess(event);
            }
        }
    }

    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectProxyAccessAction event = new MDFRefusedObjectProxyAccessAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectAccess(event);
            }
        }
    }

    protected void fireRefuseActionMetaClassChange(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedMetaClassChangeAction event = new MDFRefusedMetaClassChangeAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedMetaClassChange(event);
            }
        }
    }

    protected void fireRefuseActionObjectChange(MDFObject object) {

        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedObjectChangeAction event = new MDFRefusedObjectChangeAction(object);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedObjectChange(event);
            }
        }
    }

    protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();

        if (closureList.length > 0) {
            MDFRefusedNoDynamicLoadInOfflineAction event = new MDFRefusedNoDynamicLoadInOfflineAction(object);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueNoDynamicLoadInOffline(event);
            }
        }
    }

    protected void fireRefusedDueToDisabledDynamicLoad(MDFObject object) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();

        if (closureList.length > 0) {
            MDFRefusedDisabledDynamicLoadAction event = new MDFRefusedDisabledDynamicLoadAction(object);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueToDisabledDynamicLoad(event);
            }
        }
    }

    /**
     * Takes a snapshot under the list's monitor, so listeners are called without holding it and
     * may add or remove listeners during dispatch without a ConcurrentModificationException.
     */
    private IMDFRefusedActionListener[] createListenerCopy() {
        IMDFRefusedActionListener[] result;
        synchronized (_mdfRefusedActionListener) {
            result = _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
        }
        return result;
    }

    protected void fireRefuseActionCreationAccess(MDFClass metaClass) {
        IMDFRefusedActionListener[] closureList = createListenerCopy();
        if (closureList.length > 0) {
            MDFRefusedCreationAccessAction event = new MDFRefusedCreationAccessAction(metaClass);
            for (IMDFRefusedActionListener listener : closureList) {
                listener.refusedCreationAccess(event);
            }
        }
    }

    @Override
    public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.add(listener);
        }
    }

    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }

    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

    protected void fireInvalidUndoRedoAction(MDFObject object, IMDFInvalidUndoRedoActionListener.ErrorType errorType) {

        for (IMDFInvalidUndoRedoActionListener listener : createInvalidUndoRedoListenerCopy()) {
            listener.invalidUndoRedoAction(object, errorType);

        }
    }

    private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy() {
        IMDFInvalidUndoRedoActionListener[] result;
        synchronized (_mdfUndoRedoActionListener) {
            result = _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener
                    .size()]);
        }
        return result;
    }

    /**
     * The plain listener list is replaced by a copy before removal, so a list handed out earlier
     * or being iterated is not changed underneath. Summarizable listeners are removed in place.
     */
    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
        if (listener instanceof MDFSummarizableFeatureListener) {
            _summarizableListener.remove(listener);
        } else {
            _listeners = new ArrayList<>(_listeners);
            _listeners.remove(listener);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public RefEnum forNameOld(String packageName, String enumName) {
        // Always throws. Callers must use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    /**
     * Lets callers skip building feature events when nobody listens.
     */
    protected final boolean needEvent() {
        if ((this._listeners.size() > 0) || (this._summarizableListener.size() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * registers the element, so that it can be accessed through it's UUID
     */
    final void enlistElementWithUUID(MDFObject element) {
        // Elements without a UUID are not registered and cannot be found by UUID.
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            addToMapAuthorityDisabled(_uuid2element, uuid, element);
        }
    }

    /**
     * The entry is removed only when it maps to a loaded MDFObject. Other values, such as proxies,
     * stay in the map. The type check runs with authority management disabled so the access filter
     * does not hide the entry.
     */
    final void delistElementWithUUID(MDFObject element) {
        String uuid = element.mdfGetUUID();

        if (uuid != null) {
            try (MDFAutoCloseable closable = execWithAuthorityManagementDisabled()) {
                Object l = _uuid2element.getInnerMap().get(uuid);
                // only remove the entry when it maps to a loaded object
                if (!(l instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_uuid2element, uuid);
        }
    }

    /**
     * If a proxy is already registered under this xmi id, an undo entry for its replacement is
     * enlisted before the loaded instance overwrites the map entry, so undo can bring the proxy
     * back. Instances without an xmi id are not registered.
     */
    final void enlistElementWithXmiId(MDFObjectImpl instance) {
        String xmiId = instance.mdfGenXmiId();
        if (xmiId == null) {
            return;
        }
        AbstractMDFObjectProxy proxy = getProxy(xmiId);
        if (proxy != null) {
            enlistUndoProxyReplaced(proxy);
        }
        addToMapAuthorityDisabled(_xmiid2element, xmiId, instance);
    }

    final void delistElementWithXmiId(MDFObjectImpl instance) {
        if (instance.mdfGenXmiId() != null) {
            String xmiId = instance.mdfGenXmiId();
            try (MDFAutoCloseable closable = execWithAuthorityManagementDisabled()) {
                if (!(_xmiid2element.getInnerMap().get(xmiId) instanceof MDFObject)) {
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_xmiid2element, xmiId);
        }
    }

    /**
     * A removed object keeps its rights cache. Invalidation is also skipped while
     * _disableAuthorityInvalidation is set.
     */
    final void containerChanged(MDFObject changedObject) {
        if (!changedObject.refIsRemoved()) {
            if (!_disableAuthorityInvalidation)
                changedObject.invalidateRightsManagementCache();
        }
    }

    /**
     * Returns an unmodifiable copy, so callers never see later additions or removals.
     */
    public final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        if (_listeners == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(new ArrayList<>(_listeners));
        }
    }

    final void addRoot(MDFObject object) {
        synchronized (_rootsSync) {

            if (_roots.add(object)) {
                _temporaryMaxRootCount += 1;
            }
        }
    }

    /**
     * Removing a root only counts if the object was present. Once the set drops below 8 after the
     * counter reached 8 or more, the roots are copied into a fresh set (only while no time slice
     * is active) and the counter is reset to the current size. For example, with a counter of 20
     * and 7 roots left, the counter becomes 7. Below 8 otherwise, the counter is just decremented.
     */
    final void removeRoot(MDFObject object) {
        synchronized (_rootsSync) {

            if (_roots.remove(object)) {
                if (_roots.size() < 8) {
                    if (_temporaryMaxRootCount >= 8) {
                        if (!isTimeSliceActive()) {
                            Set<MDFObject> heap = new TimeSliceSensitiveSet<>(this, new HashSet<MDFObject>());
                            heap.addAll(_roots);
                            _roots = heap;
                        }
                        _temporaryMaxRootCount = _roots.size();
                    } else {
                        _temporaryMaxRootCount -= 1;
                    }
                }
            }
        }
    }

    /**
     * The last parent and its immediate composite attribute are recorded per contained object. If
     * an entry already exists, an error is logged and the new value still replaces the old one, as
     * Map.put does.
     */
    public void storeLastParentObject(MDFObject contained, MDFFeatured lastParent) {
        synchronized (_tempLastParentObjectSyncer) {
            if (_tempLastParentObject
                    .put(contained, new LastParentInfo(lastParent, contained.mdfGetImmediateCompositeAttribute()))
                    != null) {
                Log.errorMessage("parent already stored!");
            }
        }
    }

    public LastParentInfo getLastParentObject(MDFObject contained) {
        synchronized (_tempLastParentObjectSyncer) {
            return _tempLastParentObject.get(contained);
        }
    }

    public void removeLastParentObject(MDFObject contained) {
        synchronized (_tempLastParentObjectSyncer) {
            _tempLastParentObject.remove(contained);
        }
    }

    final void enlistUndo(MDFFeatured object, Method simpleUndoMethod,
            Object[] undoData, Method simpleRedoMethod, Object[] redoData) {

        // The current access-check and merging settings are captured when the undo entry is
        // created, not when it is replayed.
        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(object, simpleUndoMethod, undoData, simpleRedoMethod, redoData,
                        isCheckAccess(), isMerging()));
    }

    /**
     * Does nothing when no undo manager is present.
     */
    public final void enlistUndo(MDFUndoableAction action) {
        if (getUndoManager() != null) {
            getUndoManager().enlistUndo(action);
        }
    }

    final void enlistUndo(MDFFeatured object, MDFListImpl<?> list, Method simpleUndoMethod, Object[] undoData,
            Method simpleRedoMethod, Object[] redoData) {

        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(list, simpleUndoMethod, undoData, simpleRedoMethod, redoData,
                        isCheckAccess(), isMerging()));
    }

    /**
     * An undo entry is recorded only for an MDFObject, with an undo manager present, while
     * undoable, when the flag actually changed, and only for flags contained in
     * _objectStatusFlagConsideredForUndo.
     */
    final void enlistObjectStatusFlagUndo(final CheckedOutInDatabaseState object, final int statusFlag,
            final boolean before, final boolean after) {
        MDFUndoManager manager = getUndoManager();
        if ((object instanceof MDFObject) && (manager != null) && isUndoable() && (before != after)
                && ObjectFlagUtil.hasFlag(_objectStatusFlagConsideredForUndo, statusFlag)) {
            manager.enlistUndo(new FlagChangeUndoAction(object, statusFlag, before, after, isCheckAccess(), isMerging()));
        }
    }

    final void enlistUndoProxyReplaced(AbstractMDFObjectProxy proxy) {
        MDFUndoManager manager = getUndoManager();
        if (manager != null) {
            manager.enlistUndo(new MDFUndoProxyReplacedInOutermost(this, proxy));
        }
    }

    public void enlistUndoProxyReplaced(MDFFeatured re, String reName, AbstractMDFObjectProxy co, int index) {
        MDFUndoManager manager = getUndoManager();
        if (manager != null) {
            manager.enlistUndo(new MDFUndoProxyReplaced(re, reName, co, index)
            );
        }
    }

    public void enlistUndo(MDFFeatured object, Method simpleUndoMethod, Object[] undoData, Method simpleRedoMethod,
            Object[] redoData, final boolean before, final boolean after) {
        getUndoManager().enlistUndo(
                new MDFUndoableMethodInvocation(object, simpleUndoMethod, undoData, simpleRedoMethod, redoData, before,
                        after, isCheckAccess(), isMerging()));
    }

    /**
     * Meant for try-with-resources, so every operationStarted is matched by operationFinished even
     * when the body throws.
     */
    public final MDFAutoCloseable operation() {
        operationStarted();
        return new MDFAutoCloseable() {
            @Override
            public void close() {
                MDFOutermostPackageImpl.this.operationFinished();
            }
        };
    }

    /**
     * operationStarted and operationFinished must be called in pairs, one
     * variable (_operationDepthCount) maintains the balance
     */
    public final void operationStarted() {
        // Threads other than the transaction thread, a thread carrying the collecting UUID, or the
        // modal-context thread of the lock holder must get the repository lock within 1 second.
        // The lock is released again in the finally block, so it only gates the start of an
        // operation and is never held across it. With _singleThreaded set, no locking happens at
        // all.
        boolean locked = false;
        try {

            if (!_singleThreaded) {
                if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()
                        && !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
                    locked = _repositoryLock._lock.tryLock(1L, TimeUnit.SECONDS);
                    if (!locked) {
                        // If the first wait fails on the sync-exec modal-context thread, its sync
                        // queue is run, and if that returns true the lock is tried once more for
                        // up to 1 second. Any other thread fails after the first second.
                        IModalContextSynchronizer synchronizer = modalContextTracker != null
                                ? modalContextTracker.getService() : null;
                        if (synchronizer != null && synchronizer
                                .isSyncExecModalContextThread(Thread.currentThread())) {
                            // try to execute sync queue
                            if (synchronizer.executeSyncQueue()) {
                                locked = _repositoryLock._lock.tryLock(1L, TimeUnit.SECONDS);
                            }
                        }
                        if (!locked) {
                            // The thread dump is written before the exception so the holder of the
                            // lock can be identified.
                            Log.dumpThreads();
                            throw new RepositoryLockedException(
                                    "Repository was locked more than 1 second. Aborting operationStarted(). "
                                            + "Details: transaction-uuid ="
                                            + _transactionUUID + ", collecting-uuid = "
                                            + _collectingTransactionUUID
                                            + ", threads' uuid = " + _threadUUID.get(), this);
                        }
                    }
                }
                if (_transactionThread != null) {
                    Thread.currentThread();
                }
            }

            // Only the outermost start, when the depth goes from 0 to 1, notifies the delta, takes
            // the memory high watermark and calls the started listeners. Nested starts only raise
            // the count.
            int opDepth = _operationDepthCount;
            _operationDepthCount++;
            if (opDepth == 0) {
                notifyDeltaOperationStarted();

                _memoryHighWatermark = MDFMemoryHighWatermark.getInstance(this);

                if (_operationStartedFinishedListener != null) {
                    for (IMDFOperationStartedFinishedListener listener : _operationStartedFinishedListener) {
                        listener.operationStarted();
                    }
                }

            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as a RepositoryLockedException with the
            // interruption as cause, so callers see one failure type.
            throw new RepositoryLockedException(
                    "Interruption during wait for repository lock. Aborting operationStarted()", this, e);
        } finally {
            if (!_singleThreaded && locked) {
                _repositoryLock._lock.unlock();
            }
        }
    }

    /**
     * Without a model access from getDB() the notification is skipped. The same holds for the
     * finished and reset notifications below.
     */
    protected void notifyDeltaOperationStarted() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationStarted();
    }

    protected void notifyDeltaOperationFinished() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationFinished();
    }

    protected void notifyDeltaOperationCountReset() {
        IMDFModelAccess access = getDB();
        if (access == null) {
            return;
        }
        access.notifyDeltaOperationCountReset();
    }

    public final void operationFinished() {
        operationFinished(defaultNullProgressMonitor);
    }

    /**
     * Throws NullPointerException if _transactionThread is null. The only caller shown reaches
     * this only while _transactionUUID is set.
     */
    private boolean transactingIsCurrentThread() {
        return (_transactionThread.equals(Thread.currentThread()));
    }

    public boolean currentThreadIsRegistered() {
        // A thread counts as registered when its thread-local UUID equals the collecting
        // transaction UUID. With no collecting transaction this is always false.
        if ((_collectingTransactionUUID != null) && _collectingTransactionUUID.equals(_threadUUID.get())) {
            return true;
        }
        return false;
    }

    /**
     * True if a transaction is running and the current thread either is the transaction thread or
     * carries the transaction UUID in its thread-local. Checked under _transactionUUIDsync so the
     * UUID cannot change between the null check and the comparison.
     */
    public boolean currentThreadBelongsToTransactionThread() {
        synchronized (_transactionUUIDsync) {
            if (_transactionUUID != null) {
                if (transactingIsCurrentThread() || _transactionUUID.equals(_threadUUID.get()))
                    return true;
            }
            return false;
        }
    }

	/**
	 * Checks if the given {@link Thread} is the modal context thread of the {@link Thread} that holds the
	 * lock.
	 * 
	 * @param currentThread
	 *        thread to check
	 * @return true if this is an MC Thread
	 */
	public boolean currentThreadIsMCThreadOfHoldingLockThread(Thread currentThread) {
		// With no lock holder there is no modal-context relation to find.
		if (_repositoryLock._lockHoldingThread == null) {
			return false;
		}

		IModalContextSynchronizer instance = modalContextTracker != null ? modalContextTracker.getService() : null;

		if (instance != null) {
			if (instance.isSyncExecModalContextThread(currentThread)
					&& currentThread.equals(_repositoryLock._lockHoldingThread)) {
				return true;
			}

			// Follows the chain of modal-context calling threads recursively until it reaches the
			// lock holder or a thread with no calling thread.
			Thread callingThread = instance.getModalContextCallingThread(currentThread);
			if (callingThread != null) {
				return callingThread.equals(_repositoryLock._lockHoldingThread) ? true
						: currentThreadIsMCThreadOfHoldingLockThread(callingThread);
			}
		}

		return false;
	}

	private String startTransaction(IAdaptable mSession) {
		return startTransaction(mSession, null);
	}

	private String startTransaction(IAdaptable mSession, String deleteRepositoryonstartup) {
		synchronized (_transactionSync) {

			// This only logs. Whether the caller joins the transaction is decided below.
			if (_transactionThread != null
					&& !transactingIsCurrentThread()
					&& !currentThreadIsRegistered()
					&& !currentThreadBelongsToTransactionThread()
					&& !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
				Log.warning(
						"Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",
						_transactionThread, Thread.currentThread().getName(), _transactionSync, getClass()
								.getSimpleName());
			}

			// The first entry records the owner, takes the given id or a fresh UUID, and sets the
			// depth to 1. A thread other than the owner gets null.
			if (_transactionThread == null) {

				_transactionThread = Thread.currentThread();
				synchronized (_transactionUUIDsync) {
					// A non-null second argument is used as the transaction UUID instead of a
					// generated one.
					if (deleteRepositoryonstartup != null) {
						_transactionUUID = deleteRepositoryonstartup;
					} else {
						_transactionUUID = UUIDFactory.createUUID();
					}
				}
				_transactionRecursionCount = 1;
				return _transactionUUID;

			} else if (_transactionThread == Thread.currentThread()) {
				// Re-entry by the owning thread nests and returns the same UUID.
				_transactionRecursionCount++;
				return _transactionUUID;
			} else {
				// transaction running in diff thread
				return null;
			}

		}
	}

	/**
	 * Unlike the warning in startTransaction, modal-context threads of the lock holder count as
	 * different here.
	 */
	private boolean isTransactionRunninginDifferentThread() {

		synchronized (_transactionSync) {

			if (_transactionThread != null
					&& !transactingIsCurrentThread()
					&& !currentThreadIsRegistered()
					&& !currentThreadBelongsToTransactionThread()) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void stopTransaction(IAdaptable mSession) {

		synchronized (_transactionSync) {
			Thread currentThread = _transactionThread != null ? Thread.currentThread() : null;
			// Only the owning thread can unwind. Calls from other threads are ignored.
			if (_transactionThread != null && _transactionThread == Thread.currentThread()) {
				_transactionRecursionCount--;
				if (_transactionRecursionCount == 0) {

					// Clearing the owner and applying pending registrations happen under one lock,
					// so no registration can slip in between.
					synchronized (_deltamodelTransactionSync) {
						_transactionThread = null;
						synchronized (_transactionUUIDsync) {
							_transactionUUID = null;
						}

						// There must not be an iteration over _deltamodelMap,
						// because we now just put some new objects into the
						// map.
						assertNoIterationOverModelChangeVisitorMap();

						// Registrations are applied before deregistrations, so a key both
						// registered and deregistered in one transaction ends up removed, with
						// registered() and then deregistered() called on its visitor.
						_deltamodelMap.putAll(_pendingDeltamodelRegistrations);

						// Visitor callbacks run in full read-only mode, so they cannot change the
						// model while pending maps are being applied.
						try (MDFAutoCloseable closeable = execWithFullReadOnlyMode()) {
							for (IModelChangeVisitor<Object> deltaModelVisitor : _pendingDeltamodelRegistrations
									.values()) {
								deltaModelVisitor.registered(this);
							}
						}
						_pendingDeltamodelRegistrations.clear();

						for (String deltaModelKey : _pendingDeltamodelDeregistrations) {
							IModelChangeVisitor<Object> visitor = _deltamodelMap.remove(deltaModelKey);
							if (visitor != null) {
								visitor.deregistered(this);
							}
						}
						_pendingDeltamodelDeregistrations.clear();
					}
				}
			}
		}

	}

	/**
	 * Fails fast instead of risking a ConcurrentModificationException in the iterating code.
	 */
	private void assertNoIterationOverModelChangeVisitorMap() {
		if (_iteratesOverDeltamodelMap) {
			throw new UnsupportedOperationException(new StringBuilder().append(
					"Change of model-change-visitor-map during iteration. This may lead into ").append(
					ConcurrentModificationException.class.getCanonicalName()).append(". Caller stack-trace:")
					.toString());
		}
	}

	/**
	 * Operation is finalized. The last unnested operation of the package will result in a process of all gathered
	 * events
	 */
	public final void operationFinished(GProgressMonitor gProgMon) {
		// True only if this call acquired the repository lock. It then must unlock in the finally
		// block.
		boolean doUnLock = false;
		try {

			if (!_singleThreaded) {
				// Threads already belonging to the transaction, registered threads, or
				// modal-context threads of the holder proceed without locking. All other threads
				// wait up to 1 second.
				if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()
						&& !currentThreadIsMCThreadOfHoldingLockThread(Thread.currentThread())) {
					doUnLock = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);

					if (!doUnLock) {
						Log.dumpThreads();
						_operationDepthCount--;
						RepositoryLockedException ex = new RepositoryLockedException(
								"Repository was locked more than 1 second. Aborting operationFinished()", this);
						Log.errorMessageWithStacktrace(false, "Locked more than one Second", ex);
					}
				}
			}

			// Depth 0 or less means a finish without a matching start. Depth is reset to 0 and no
			// flush happens.
			if (_operationDepthCount <= 0) {
				String contextId = "<none>";
				if (_database != null && _database.getContext() != null) {
					contextId = _database.getContext().getId();
				}
				Log.errorMessage(
						"Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0. Metamodel : {1} Context Id: {2}",
						_operationDepthCount, _modelBridge.getMetamodelIdentifier(), contextId);
				_operationDepthCount = 0;
			} else {
				// Only the finish that takes the depth from 1 to 0 runs end-of-operation
				// processing. For example, depth 3 becomes 2 and nothing is flushed.
				int newDepths = _operationDepthCount - 1;

				// operation depth is back to 0, let's flush out pending events.
				if (newDepths == 0) {

					// set all attributes, that will be evaluated by an automatic value follower
					processAutoValues();

					// handle instances that lost their types during the operation
					MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> tempInstancesWithLostTypes = _instancesWithLostTypesDuringOperation;
					// The map is swapped out before iterating, so lost types recorded during this
					// handling go to the next operation.
					_instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

					for (final MDFObjectWrapper missingArtefat : tempInstancesWithLostTypes.keySet()) {

						// Without a result collector, a lost type is an error. With one, the
						// instance is recorded as CHECKED_OUT unless storage check-in states are
						// ignored.
						if (repository._ignoreCheckInStatedAndLocksResult == null) {
							throw new GIllegalOppositeObjectAccessException("Object is not checked-out.",
									missingArtefat.getArtifact());
						} else {
							if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
								repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(
										missingArtefat, ModifiableState.CHECKED_OUT);
							}
						}
					}

					analyzeChangedFiles();

					try {
						// Two units of work: flushAndResetMarkerAttributes takes two sub-monitors
						// of 1 each, one per event flush.
						gProgMon.beginTask(2);

						// Structural model checking
						checkForInvalidContainerTypes();

						// Cancellation skips only the structured-sync check. Listeners, events and
						// rich text still run.
						if (!gProgMon.isCanceled()) {
							mdfImmediateCheckStructuredTypeOf();
						}

						if (_operationStartedFinishedListener != null) {
							for (IMDFOperationStartedFinishedListener listener : _operationStartedFinishedListener) {
								listener.operationFinished();
							}
						}

						// event handling
						flushOrDeferEvents(gProgMon);

						// flush out all richtext updates, but only after we process events
						flushBendingRichtextToDB();

					} finally {
						// Depth is forced to 0 even when processing throws, so a failed flush does
						// not leave the model inside an operation.
						gProgMon.done();

						_operationDepthCount = 0;

						// signal that no operation is executed anymore (regardless of the success):

						notifyDeltaOperationFinished();

						if (_memoryHighWatermark != null) {
							// Stop memory monitoring
							_memoryHighWatermark.close();
							_memoryHighWatermark = null;
						}
					}

				} else {
					// just assign the new operation depth
					_operationDepthCount = newDepths;
				}
			}
		} catch (InterruptedException ex) {
			// The interrupt is rethrown as a RepositoryLockedException. The finally block still
			// signals and unlocks.
			RepositoryLockedException rlEx = new RepositoryLockedException(
					"Interruption during wait for repository lock. Abording operationFinished()", this, ex);
			throw rlEx;
		} finally {
			if (_operationDepthCount == 0) {
				// Inform potential waiting thread. This can only be done if
				// the current thread holds the lock. Otherwise we get an
				// illegal monitor state exception
				boolean isHeldByCurrentThread = _repositoryLock._lock.isHeldByCurrentThread();
				if (isHeldByCurrentThread) {
					_repositoryLock.signalOperationCountIs0();
				} else {
					// Tries once without waiting. If this succeeds, doUnLock makes the finally
					// release it below.
					doUnLock = _repositoryLock._lock.tryLock();
					if (doUnLock) {
						_repositoryLock.signalOperationCountIs0();
					} else {
						Log.errorMessage(new StringBuilder().append(
								"Could not get lock and thus not signal potential waiting threads for "
										+ "operation count 0. Lock holding thread is:").append(
								_repositoryLock._lockHoldingThread).toString());
					}

				}

			}

			if (doUnLock) {
				_repositoryLock._lock.unlock();
			}
		}
	}

	private void flushBendingRichtextToDB() {
		// Returning here skips the finally block below, so the marked map and _richtextDBActivity
		// keep their values until a later flush runs.
		if (isFlushingOfBendingRichtextsDisabled()) {
			return;
		}

		try {

			if (_allMarkedRichTextAsDeletionCandidateMap != null) {
				boolean empty = _allMarkedRichTextAsDeletionCandidateMap.isEmpty();
				if (!empty) {
					MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this,
							_allMarkedRichTextAsDeletionCandidateMap);
				}
				// _richtextDBActivity could be null when the model is loaded the
				// first
				// time and no rich text is loaded and no richtexts have changed
				if (_richtextDBActivity != null || !empty) {
					MDFRichTextLocalDataBaseManager.checkPoint(this);
				}
			}
		} catch (SQLException ex) {
			throw new MDFRuntimeException(ex);
		} finally {
			// Runs even when the batch or checkpoint fails. From the next operation on, a
			// checkpoint is taken whenever the map is non-null, even if it is empty.
			_allMarkedRichTextAsDeletionCandidateMap = null;
			_richtextDBActivity = true;
		}
	}

	/**
	 * Flushes out events immediately, or defer them to a later point in time, when the model is used (and an event
	 * queue is present).
	 * 
	 * @param gProgMon
	 *        progress monitor
	 */
	public void flushOrDeferEvents(GProgressMonitor gProgMon) {
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {

			// immediately flush events, if an event queue is present, just
			// enqueue them for later flush out.
			try {

					try ( OSGiServiceUse<IOperationService> opService = new OptionalOSGiServiceUse<IOperationService>(getClass(),
							 IOperationService.class);
									 OSGiServiceUse<IUIEventClamp> uiClamp = new OptionalOSGiServiceUse<IUIEventClamp>(
													 getClass(), IUIEventClamp.class); OSGiServiceUse<IDynamicLoadService> dl = new OptionalOSGiServiceUse<
							IDynamicLoadService>(getClass(), IDynamicLoadService.class)) {
					
													 IOperationService iopService = opService.getService();
													 IUIEventClamp clamp = uiClamp.getService();
													 IDynamicLoadService dyn = dl.getService();

					// All three optional services must be present. Deferral happens only outside
					// an operation, while the clamp processes an event, during dynamic reload, and
					// when called from the UI.
					if (clamp != null && iopService != null && dyn != null) {
						// check first, if we are currently in an appropriate operation, then check, 
						// if a ui-clamp is processing events and dynamic-load is in progress.
						if (!iopService.isOperationRunning(this) && clamp.isProcessingEvent()
								&& _duringDynamicReload && dyn.isCalledFromUI()) {
							// model is in processing of model events and dynamic load is in progress:
							// do not flush events immediately but hand-over to UI-clamp.
							clamp.enqueue(this);
							// Returning also skips the marker reset in
							// flushAndResetMarkerAttributes. The clamp gets this package so it can
							// flush later.
							return;
						}
					}
				}
			} catch (final Exception ex) {
				// A failure while looking up the services is logged, and events are then flushed
				// immediately.
				Log.logException("Could not execute Services", ex);
			}
		}
		flushAndResetMarkerAttributes(gProgMon);
	}

	/**
	 * Flushes out events immediately.
	 * 
	 * @param gProgMon
	 *        progress monitor
	 */
	public void flushAndResetMarkerAttributes(GProgressMonitor gProgMon) {

		// Events are flushed before new-artifact markers are reset, so listeners still see new
		// artifacts as new. The second flush sends events caused by the reset itself, in read-only
		// mode. Under any other policy only the markers are reset and events stay queued.
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {

			flushEvents(gProgMon.createSubProgressMonitor(1));

		}
		//
		// mark all new artifacts as "not new" after operation finished
		//
		resetMarkerAttributesForNewArtifacts();

		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {
			try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode();) {
				flushEvents(gProgMon.createSubProgressMonitor(1));
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf() {
		return mdfImmediateCheckStructuredTypeOf((ErrorRelevantArtifacts) null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(boolean clear) {
		return mdfImmediateCheckStructuredTypeOf((ErrorRelevantArtifacts) null, clear);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(
			ErrorRelevantArtifacts errorRelevantArtifacts) {
		return mdfImmediateCheckStructuredTypeOf(errorRelevantArtifacts, true);
	}

	private IResultStatus<ModelMetadataIndex> mdfImmediateCheckStructuredTypeOf(
			ErrorRelevantArtifacts errorRelevantArtifacts, boolean clear) {

		// Returns an empty status when nothing is checked.
		MultiResultStatus indexStatus = MultiResultStatus.create("", null);

		if (isStructuredSyncChecking()) {
			if (!_structuredSyncArtifactsToCheck.isEmpty()) {
				// Historic versions are not checked, and their queued artifact sets stay queued.
				if (getDB() == null || !getDB().isHistoricVersion()) {
					ensureStructuredSyncServices();

					Map<String, IMDFStructuredSyncCheckerArtifactSet> toCheck = _structuredSyncArtifactsToCheck;
					// With clear false, the queue is kept so the same sets can be checked again.
					if (clear) {
						_structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
					}

					for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> e : toCheck.entrySet()) {

						IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(e.getKey());

						// Artifact sets with no checker for their key are skipped. With clear true
						// they are dropped.
						if (checker != null) {
							IResultStatus<ModelMetadataIndex> resultStatus = checker.checkArtifactSet(e.getValue(),
									errorRelevantArtifacts, getOutermostPackageStates().locked);

							if (resultStatus != null) {
								indexStatus.add(resultStatus);
							}
						}
					}

				}
			}
		}

		return indexStatus;
	}

	/**
	 * Registers a feature event to the model. Will enhance the feature event with transactional information.
	 * 
	 * @param modelChangeEvent
	 *        Event to register
	 */
	final void scheduleEvent(MDFFeatureEvent modelChangeEvent) {

		// Undo, redo, merge, reload and unload state is stamped at scheduling time, because it may
		// have changed by the time events are flushed.
		if (_prohibitedModelChange.get()) {
			modelChangeEvent.setProhibitedModelChange(true);
		}

		MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			modelChangeEvent.setCausedByUndo(undoManager.isUndoing());
			modelChangeEvent.setCausedByRedo(undoManager.isRedoing());
		}

		modelChangeEvent.setCausedByMerging(isMerging());
		modelChangeEvent.setCausedByReload(_duringDynamicReload);
		modelChangeEvent.setCausedByUnload(_duringDynamicUnload);

		_events.add(modelChangeEvent);
	}

	public void setIdMasterRepository(IXMIIDGenerator masterRepo) {
		_idMasterRepository = masterRepo;
		if (_idMasterRepository != null) {
			for (MDFObject root : getRoots()) {
				root.mdfDeleteInContext();
			}
			return;
		}
	}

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
		return getMetaObject_2(mmClass).refMetaObject();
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
		return lookup(containerContent, args6);
	}

	@Override
	@Deprecated
	public final RefObject getMofMetaObject(String args1, String args2,
			String args3, String args4, String args5, String args6, String args7) {
		RefObject parentContainer = getMofMetaObject(args1, args2,
				args3, args4, args5, args6);
		Collection<?> containerContent = (Collection<?>)
			((MDFObjectImpl) parentContainer).mdfGetValue("contents");
		return lookup(containerContent, args7);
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
		return _volatileMaps.get(attributeUUID);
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

	/**
	 * Marks rights management as initially enabled until the returned handle is closed. Only while it is set do
	 * {@link #execWithAuthorityManagementEnabled()}, {@link #execWithAuthorityManagementDisabled()} and
	 * {@link #runAuthorityManagementDisabled(Runnable)} change the rights management of the current thread.
	 */
	public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
		return new MDFAutoCloseable() {
			// The field initializer runs before the instance initializer block, so previous holds
			// the value from before this scope. The same order is relied on by the other handles
			// below.
			private Boolean previous = _isRightsManagementInitiallyEnabled;
			{
				_isRightsManagementInitiallyEnabled = true;
			};

			@Override
			public void close() {
				_isRightsManagementInitiallyEnabled = previous;
			}
		};
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		// Only the outermost call sets and resets the flag. A nested call sees it already set and
		// leaves it alone, so the inner call cannot clear it early.
		if (getOutermostPackageStates().loaded) {
			result = callable.call();
		} else {
			getOutermostPackageStates().loaded = true;
			try {
				result = callable.call();
			} finally {
				getOutermostPackageStates().loaded = false;
			}
		}
		return result;
	}

	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
		return getOutermostPackageStates().loaded;
	}

	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return _ignoreCheckInStatedAndLocksResult;
	}

	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResult != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Hides the current result from isExecWithIgnoreCheckInStatesAndLocks() while the callable
	 * runs. The nesting counter is not touched, and the result is restored even if the callable
	 * throws.
	 */
	public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(Callable<T_Result> callable) throws Exception {
		T_Result result;
		IgnoreCheckInStatesAndLocksResult origIgnoreCheckInStatesAndLocks = _ignoreCheckInStatedAndLocksResult;
		
		try {
			_ignoreCheckInStatedAndLocksResult = null;

			result = callable.call();
		} finally {
			_ignoreCheckInStatedAndLocksResult = origIgnoreCheckInStatesAndLocks;
		}
		
		return result;
	}
	
	public boolean isForceDynamicLoad() {
		return _forceDynamicLoad.get();
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
		return new IStateEntry() {
			boolean previousForceDynamicLoad = _forceDynamicLoad.get();	

			{
				_forceDynamicLoad.set(true);
			}

			@Override
			public void close() {
				_forceDynamicLoad.set(previousForceDynamicLoad);
			}
		};
	}
	
	/**
	 * Each call replaces the shared instance, and close() nulls the field whether or not this
	 * instance is still the current one. After close() the artifact collection is null, so the
	 * handle must not be used again.
	 */
	public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
		if (isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("execWithIgnoreDisabledReuseByBranching not supported for timeslice");
		}
		_ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return _ignoreDisabledReuseByBranching;
	}
	
	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		if (_ignoreDisabledReuseByBranching != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return _ignoreDisabledReuseByBranching;
	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return new IgnoreCheckInStatesAndLocksExecution(this);
	}

	/**
	 * These fields are plain fields, not thread locals, so every thread shares one result. A
	 * second open keeps the existing result and only raises the counter. Example: open, open,
	 * close leaves the counter at 1 and the result in place; the next close clears it.
	 */
	public void openIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResult != null) {
			Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
			_ignoreCheckInStatedAndLocksResultCounter++;
		} else {
			_ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult(this);
			_ignoreCheckInStatedAndLocksResultCounter = 1;
		}
	}

	/**
	 * Closing more often than opening logs a warning, and the counter is reset to 0 rather than
	 * going negative.
	 */
	public void closeIgnoreCheckInStatesAndLocks() {
		if (_ignoreCheckInStatedAndLocksResultCounter <= 0) {
			Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
		}
		_ignoreCheckInStatedAndLocksResultCounter--;
		if (_ignoreCheckInStatedAndLocksResultCounter < 1) {
			_ignoreCheckInStatedAndLocksResult = null;
			_ignoreCheckInStatedAndLocksResultCounter = 0;
		}
	}

	public IStateEntry execWithAutomaticallyPropagateCheckin() {
		return new CheckinStateScope();
	}

	public void addObjectToCheckin(MDFObject v) {
		// _objectsToCheckin is a plain ThreadLocal with no initial value. The current thread must
		// already have a collection set, otherwise get() returns null.
		_objectsToCheckin.get().add(v);
	}

	@SuppressWarnings("static-method")
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;
		
		// Captured before the try block, so the finally clause always restores the value from
		// before the call.
		Boolean previous = getIsRightsManagementActiveThreadLocal().get();

		try {
			if (MDFActivator.getDefault() != null) {
				IAuthorityProvider<?, ?, ?> authorityProvider = getAuthorityProvider();
				// Rights management is only switched on when an activator exists, it is initially
				// enabled and an authority provider is available. Otherwise the thread keeps its
				// current setting.
				if (_isRightsManagementInitiallyEnabled && authorityProvider != null) {
					// Only enable temporally if authority provider exists.
					getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			result = callable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(previous);
		}
		
		return result;
	}

	public void refreshAuthorityManagement() {
		// Clearing the authority caches and invalidating every object in getUUID2MDFObject() run
		// with rights management disabled for this thread.
		runAuthorityManagementDisabled(new Runnable() {
			@Override
			public void run() {
				clearAuthorityChaches();

				for (MDFObject o : getUUID2MDFObject().values()) {
					o.invalidateRightsManagementCache();
				}
			}
		});
	}

	public void runAuthorityManagementDisabled(Runnable callback) {
		// When rights management is not initially enabled, the thread local is not touched at all.
		if (!_isRightsManagementInitiallyEnabled) {
			callback.run();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);

			try {
				callback.run();
			} 
			finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
	}

	@SuppressWarnings("static-method")
	public <T> T runAuthorityManagementDisabled(Callable<T> callable) throws Exception {
		T result;
		
		if (!_isRightsManagementInitiallyEnabled) {
			result = callable.call();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				result = callable.call();
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
		return result;
	}

	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		if (!_isRightsManagementInitiallyEnabled) {
			result = callable.call();
		} else {
			Boolean previous = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				result = callable.call();
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previous);
			}
		}
		return result;
	}

	/**
	 * Disables rights management for the current thread until the returned handle is closed.
	 * Has no effect unless rights management is initially enabled.
	 */
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return new MDFAutoCloseable() {
			// The flag is captured when the handle is created, so close() restores only what the
			// constructor changed, even if the flag has changed since.
			private boolean wasInitiallyEnabled = _isRightsManagementInitiallyEnabled;
			private Boolean previous;

			{
				if (wasInitiallyEnabled) {
					previous = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(false);
				}
			}

			@Override
			public void close() {
				if (wasInitiallyEnabled) {
					getIsRightsManagementActiveThreadLocal().set(previous);
				}
			}
		};
	}

	/**
	 * Disables rights management for all threads. Use with care and only with defined beginning and end of scopes!
	 */
	public MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {
		if (isTimeSliceActive()) {
			throw new MDFTimeSliceUnsupportedOperationException("Not supported for time slice");
		}

		return new MDFAutoCloseable() {
			// Not thread local: this switch affects all threads. Restoring previous lets nested
			// scopes unwind correctly, but only if they are closed in reverse order.
			private Boolean previous = _isRightsManagementDisabledForAllThreads;

			{
				_isRightsManagementDisabledForAllThreads = true;
			}

			@Override
			public void close() {
				_isRightsManagementDisabledForAllThreads = previous;
			}
		};
	}

	/**
	 * Enables rights management for the current thread until the returned handle is closed.
	 * Has no effect unless rights management is initially enabled.
	 */
	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return new MDFAutoCloseable() {
			private boolean wasInitiallyEnabled = _isRightsManagementInitiallyEnabled;
			private Boolean previous;

			{
				if (wasInitiallyEnabled) {
					previous = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			@Override
			public void close() {
				if (wasInitiallyEnabled) {
					getIsRightsManagementActiveThreadLocal().set(previous);
				}
			}
		};
	}

	public boolean isRichtextDBCheckpointDisabled() {
		return _richtextDBCheckpointDisabled.get();
	}
	
	public AutoCloseable execRichTextCheckPointDisabled() {
		return new AutoCloseable() {
			private Boolean previous = isRichtextDBCheckpointDisabled();
			{
				_richtextDBCheckpointDisabled.set(true);
			}

			@Override
			public void close() throws SQLException {
				_richtextDBCheckpointDisabled.set(previous);
				// The flag is restored before the checkpoint runs, so the checkpoint sees the
				// previous state. A failing checkpoint surfaces as an SQLException from close().
				MDFRichTextLocalDataBaseManager.checkPoint(MDFOutermostPackageImpl.this);
			}
		};
	}

	public boolean isMovingOfFileOnUuidChangeDisabled() {
		return _movingOfFileOnUuidChangeDisabled.get();
	}
	
	public MDFAutoCloseable execWithDisabledMovingOfFileOnUuidChange() {
		return new MDFAutoCloseable() {
			private Boolean previous = isMovingOfFileOnUuidChangeDisabled();
			{
				_movingOfFileOnUuidChangeDisabled.set(true);
			}

			@Override
			public void close() {
				_movingOfFileOnUuidChangeDisabled.set(previous);
			}
		};		
	}

	/**
	 * Enables the cleanup state until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithEnabledCleanupState() {
		return new MDFAutoCloseable() {
			// The cleanup state is kept in the readOnly field of getOutermostPackageStates().
			private boolean previousCleanupEnabled = getOutermostPackageStates().readOnly;
			{
				// Set cleanup state.
				getOutermostPackageStates().readOnly = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().readOnly = previousCleanupEnabled;
			}
		};
	}

	/**
	 * Runs in full read only mode until the returned handle is closed. The first call takes the full read only lock,
	 * disables dynamic loading and sets the full read only state; a second thread trying to enter meanwhile gets a
	 * {@link ConcurrentModificationException}. Nested calls from the transaction thread while the mode is active change nothing.<br/>
	 * <b>Example:</b><br/>
	 * <code>
	 * try (MDFAutoCloseable enabled = this.execWithFullReadOnlyMode()) {
	 *   // use the mdf api
	 * }
	 * </code>
	 * <p>
	 * Within a time slice, an open write transaction gets the thread local read only mode and an open read transaction
	 * a handle that does nothing; without an open transaction an exception is thrown.
	 */
	public MDFAutoCloseable execWithFullReadOnlyMode() {
		if (isTimeSliceActive()) {
			if (hasOpenTimeSliceWriteTransaction()) {
				// A time slice write transaction gets the thread local read only mode, so no lock
				// is taken and _fullReadOnly is not set.
				return execWithThreadLocalReadOnlyMode();
			} else if (hasOpenTimeSliceReadTransaction()) {
				return new MDFAutoCloseable() {
					@Override
					public void close() {
					}
				};
			} else {
				throw new MDFRuntimeException("Illegal state exec with full read only called outside of a time slice transaction");
			}
		} else {
			return new MDFAutoCloseable() {
				private Boolean previous;
				private MDFAutoCloseable dynamicLoadScope;
				{
					// Only the first entry takes the lock and sets the flags. A nested call from
					// the transaction thread while full read only is active leaves previous null,
					// so its close() does nothing. tryLock() does not wait: a second thread
					// entering meanwhile dumps all threads and gets a
					// ConcurrentModificationException.
					if (!currentThreadBelongsToTransactionThread() || !_fullReadOnly) {
						if (!_fullReadOnlyLock.tryLock()) {
							Log.dumpThreads();
							throw new ConcurrentModificationException("Two threads tried to concurrently run in a protected mode. One thread shoud defer its execution after one thread finishes execution of this mode." + getMetaModelName() + ":" + getMetaModelVersion());
						}

						this.dynamicLoadScope = execWithDynamicLoadDisabled();
						this.previous = _fullReadOnly;
						_fullReadOnly = true;
					}
				}

				@Override
				public void close() {
					// previous is non-null only when this handle took the lock. The lock is
					// released last, so another thread can only enter after dynamic loading and
					// the flag have been restored.
					if (this.previous != null) {
						dynamicLoadScope.close();
						_fullReadOnly = previous;
						_fullReadOnlyLock.unlock();
					}
				}
			};
		}
	}

	/**
	 * Sets the current thread read only until the returned handle is closed.
	 * <p>
	 * In most cases {@link #execWithFullReadOnlyMode()} is the one to use.
	 */
	public MDFAutoCloseable execWithThreadLocalReadOnlyMode() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = _readOnly.get();
				_readOnly.set(true);
			}

			@Override
			public void close() {
				// A null previous means the thread had no value, so the entry is removed instead
				// of being set to null.
				if (this.previous != null) {
					_readOnly.set(previous);
				} else {
					_readOnly.remove();
				}
			}
		};
	}

	/**
	 * Runs the callable in full read only mode, see {@link #execWithFullReadOnlyMode()}.
	 */
	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(ICallable<T_Result, T_Exception> callable) throws T_Exception {
		try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode()) {
			return callable.call();
		}
	}

	/**
	 * Activates the visible objects filter for the current thread until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithVisibleObjectsFilter() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = _visibleObjectsFilterActive.get();
				_visibleObjectsFilterActive.set(true);
			}

			@Override
			public void close() {
				_visibleObjectsFilterActive.set(this.previous);
			}
		};
	}

	public boolean isVisibleObjectsFilterActive() {
		return _visibleObjectsFilterActive.get();
	}

	public MDFAutoCloseable execWithDisabledStructuredCheckException() {
		return new MDFAutoCloseable() {
			private Boolean previous;
			{
				this.previous = getOutermostPackageStates().structuredCheckExceptionDisabled;
				getOutermostPackageStates().structuredCheckExceptionDisabled = true;
			}

			@Override
			public void close() {
				getOutermostPackageStates().structuredCheckExceptionDisabled = previous;
			}
		};
	}

	public boolean isStructuredCheckExceptionDisabled() {
		return getOutermostPackageStates().structuredCheckExceptionDisabled;
	}

	/**
	 * Read only if either the shared full read only flag or the current thread's flag is set.
	 */
	public boolean isReadOnly() {
		if (_fullReadOnly || _readOnly.get()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFullReadOnly() {
		return _fullReadOnly;
	}

	@Override
	public boolean isUndoable() {
		return _runUndoable.get();
	}

	public void setReadOnly(boolean status) {
		_readOnly.set(status);
	}

	@Override
	public void setUndoable(boolean status) {
		_runUndoable.set(status);
	}

	public boolean isTreatAllRelationsAsInternal() {
		return _treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal(boolean status) {
		_treatAllRelationsAsInternal.set(status);
	}

	public <T_Result> T_Result runDisabledSyncContainers(Callable<T_Result> callable) throws Exception {
		T_Result result;

		try {
			// A counter rather than a flag, so nested scopes work. Example: two nested scopes give
			// 2, and after the inner one closes it is 1, so isSyncContainers() is still false.
			// Container sync resumes only at 0.
			_syncContainers.set(_syncContainers.get() + 1);

			result = callable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}

		return result;
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledSyncContainers(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		T_Result result;

		try {
			_syncContainers.set(_syncContainers.get() + 1);

			result = callable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}
		
		return result;
	}

	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return new MDFAutoCloseable() {
			{
				_syncContainers.set(_syncContainers.get() + 1);
			}

			@Override
			public void close() {
				_syncContainers.set(_syncContainers.get() - 1);
			}
		};
	}

	@Override
	public boolean isSyncContainers() {
		if (_syncContainers.get() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IModelBridge<MDFObject, ?, ?, ?> getModelBridge() {
		return _modelBridge;
	}

	@SuppressWarnings("unchecked")
	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> bridge) {
		_modelBridge = (IMDFModelBridge<?, ?, ?>) bridge;
	}

	@Override
	public String getMetaModelName() {
		return mdfGetModelName();
	}

	@Override
	public String getMetaModelVersion() {
		return mdfGetModelVersion();
	}

	@Override
	public final Collection<MContainerType<?>> getReusableContainer() {
		// The wrapper is built while holding _containerTypesSync, which guards
		// _containerTypesObjects.
		synchronized (this._containerTypesSync) {
			return new UnmodifiableCollection<MContainerType<?>>(this._containerTypesObjects.values());
		}
	}

	@Override
	public final void addReusableContainer(final MContainerType<?> containerType) {
		synchronized (this._containerTypesSync) {
			// Assigns a UUID if the type has none, so it can be used as the key. A type with an
			// already registered UUID replaces the earlier one silently.
			if (containerType.getUUID() == null) {
				containerType.setUUID(UUIDFactory.createUUID());
			}
			this._containerTypesObjects.put(containerType.getUUID(), containerType);
		}
	}

	@Override
	public MContainerType<?> getReusableContainerByUUID(final String uuid) {
		synchronized (this._containerTypesSync) {
			return this._containerTypesObjects.get(uuid);
		}
	}

	@Override
	public final void removeReusableContainer(final MContainerType<?> containerType) {
		synchronized (this._containerTypesSync) {
			// Removal goes by the type's current UUID, so changing the UUID after adding leaves
			// the old entry in place.
			this._containerTypesObjects.remove(containerType.getUUID());
		}
	}

	@Override
	public final void addReusedContainer(final MContainerInstance<?> containerInstance) {
		synchronized (this._containerInstancesSync) {
			// A duplicate UUID replaces the earlier instance; the warning is the only sign of it.
			if (this._containerInstances.put(containerInstance.getUUID(), containerInstance) != null) {
				Log.warning("Duplicate reusage UUID {0}", new Object[] { containerInstance.getUUID() });
			}
		}
	}

	@Override
	public final void removeReusedContainer(final MContainerInstance<?> containerInstance) {
		synchronized (this._containerInstancesSync) {
			this._containerInstances.remove(containerInstance.getUUID());
		}
	}

	@Override
	public final MContainerInstance<?> getReusedContainerByUUID(final String uuid) {
		synchronized (this._containerInstancesSync) {
			return this._containerInstances.get(uuid);
		}
	}

	@Override
	public Collection<MContainerInstance<?>> getReusedContainers() {
		synchronized (this._containerInstancesSync) {
			return new UnmodifiableCollection<>(this._containerInstances.values());
		}
	}

	@Override
	public boolean hasReusableContainerSupport() {
		return this._reusableContainerSupport;
	}

	@Override
	public void setResuableContainerSupport(final boolean reusableContainerSupport) {
		// This only stores the flag; the add and remove methods in this class do not check it.
		this._reusableContainerSupport = reusableContainerSupport;
	}

	@Deprecated
	@Override
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(final String date) {
		// Returns the same shared dummy instance for every date.
		return _mdfContainerKnowledge;
	}

	@Deprecated
	public void mdfSetMDFContainerKnowledge(final String attr, final MDFContainerKnowledge newKnowledge) {
		// THIS IS A DUMMY.
	}

	@Deprecated
	@Override
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(final String date) {
		// Creates nothing; returns the same shared dummy as the getter.
		return _mdfContainerKnowledge;
	}

	/**
	 * Replaces the registries of reusable container types and reused container
	 * instances with empty ones.
	 */
	public void clearMDFContainer() {
		// The maps are replaced rather than cleared. Each lock is taken separately, so the two
		// replacements are not atomic together.
		synchronized (this._containerTypesSync) {
			this._containerTypesObjects = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerType.class));
		}
		synchronized (this._containerInstancesSync) {
			this._containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));
		}
	}

	/**
	 * Runs a Callable with the given run states applied around it; the first
	 * state in the list becomes the outermost one.
	 *
	 * @param callable
	 *          the callable to run
	 * @param runModes
	 *          the states for the run; the list is reversed in place
	 * @param params
	 *          additional arguments per state, e.g. the IAdaptable for
	 *          TRANSACTIONAL
	 * @return the result of the Callable
	 * @throws Exception
	 *           if an exception occurs
	 */
	@Override
	public <T_Result> T_Result runWithStates(final Callable<T_Result> callable, final List<RunStates> runModes, final Map<RunStates, Object> params) throws Exception {
		Callable<T_Result> tmpCallable = callable;

		// Reverses the caller's list in place so that, after wrapping, the first listed state is
		// outermost. Example: [TRANSACTIONAL, REPOSITORY_LOCKED] is wrapped lock-first and then
		// transaction, so the call order is transaction, then lock, then the callable. The
		// caller's list is left reversed, so passing the same list again yields the opposite
		// nesting.
		Collections.reverse(runModes);

		for (final RunStates runMode: runModes) {
			// Captures the current wrapper per iteration, so each new wrapper calls the previous
			// one rather than whatever tmpCallable holds at call time.
			final Callable<T_Result> inner = tmpCallable;
			switch (runMode) {
			case AUTHORITY_MANAGMENT_DISABLED:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						return runAuthorityManagementDisabled(inner);
					}

				};
				break;

			case DISABLED_CHANGE_DOCUMENTATION:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						return runWithChangeDocumentationDisabled(inner);
					}

				};
				break;

			case TRANSACTIONAL:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						// The parameter is looked up only when the wrapper runs. A missing entry
						// passes null, and a value that is not an IAdaptable fails with a
						// ClassCastException at that point.
						return runTransactional(inner, (IAdaptable) params.get(RunStates.TRANSACTIONAL));
					}
				};
				break;

			case LOCKED_REPOSITORY:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runRepositoryLocked(inner);
					}
				};
				break;

			case DISABLED_SYNC_CONTAINERS:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledSyncContainers(inner);
					}

				};
				break;

			case DISABLED_DYNAMIC_LOAD:
				tmpCallable = new Callable<T_Result>() {
					@Override
					public T_Result call() throws Exception {
						// The resource is closed when the callable returns or throws, which ends
						// the disabled dynamic-load state.
						try (MDFAutoCloseable autoClose = execWithDynamicLoadDisabled()) {
							return inner.call();
						}
					}

				};
				break;

			case DISABLED_LRS_RECALCULATION:
				tmpCallable = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledLocalReuseSequenceRecalculation(inner);
					}
				};

				break;

			default:
				// An unknown state is only logged and skipped, so the callable still runs without
				// it.
				Log.errorMessage("A callable for the run state {0} is not available. Please implement it.", new Object[] { runMode });
			}
		}
		return tmpCallable.call();
	}

	@Override
	public <T> T runTransactional(final Callable<T> callable, final IAdaptable information) throws Exception {
		// Started before the try, so if starting throws, stopTransaction is not called.
		startTransaction(information);

		try {
			return callable.call();
		} finally {
			stopTransaction(information);
		}
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(final ICallable<T_Result, T_Exception> callable, final IAdaptable information) throws T_Exception {
		startTransaction(information);

		try {
			return callable.call();
		} finally {
			stopTransaction(information);
		}
	}

	/**
	 * Runs the callable in a transaction unless a transaction is running in a
	 * different thread; in that case a cancel status is returned and the
	 * callable is not run.
	 */
	public <T> ResultStatus<T> runTransactionalIfPossible(final Callable<T> callable, final IAdaptable information) throws Exception {
		// The check and startTransaction share one lock, so no other thread can start a
		// transaction between them. The callable itself runs outside this lock.
		synchronized (this._transactionSync) {
			if (isTransactionRunninginDifferentThread()) {
				// Returns the cancel status without running the callable and without starting or
				// stopping a transaction.
				return new ResultStatus<>(Status.CANCEL_STATUS, null);
			}
			startTransaction(information);
		}

		try {
			return new ResultStatus<>(Status.OK_STATUS, callable.call());
		} finally {
			stopTransaction(information);
		}
	}

	@Override
	public void registerDelta(final String id, final IModelChangeVisitor<Object> visitor, final boolean doNotConcurrentlyAccess) {
		Assert.isNotNull(visitor);

		synchronized (this._deltamodelTransactionSync) {
			// While a transaction is running, the registration is kept pending
			if (doNotConcurrentlyAccess && this._transactionUUID != null) {
				this._pendingDeltamodelRegistrations.put(id, visitor);
			} else {
				assertNoIterationOverModelChangeVisitorMap();

				// Registering an id that is already present replaces the old visitor without
				// calling deregistered on it.
				this._deltamodelMap.put(id, visitor);
				visitor.registered(this);
			}
		}
	}

	@Override
	public void deregisterDelta(final String id, final boolean doNotConcurrentlyAccess) {
		synchronized (this._deltamodelTransactionSync) {
			// A deferred deregistration is queued by id even if the id is not registered.
			if (doNotConcurrentlyAccess && this._transactionUUID != null) {
				this._pendingDeltamodelDeregistrations.add(id);
			} else {
				assertNoIterationOverModelChangeVisitorMap();
				final IModelChangeVisitor<Object> deregistered = this._deltamodelMap.remove(id);
				// The deregistered callback fires only when the id was actually present.
				if (deregistered != null) {
					deregistered.deregistered(this);
				}
			}
		}
	}

	@Override
	public void registerFlagChangeListener(final IFlagChangeListener listener) {
		this._flagChangeListeners.add(listener);
	}

	@Override
	public void deregisterFlagChangeListener(final IFlagChangeListener listener) {
		this._flagChangeListeners.remove(listener);
	}

	<T_Result, T_Exception extends Exception> T_Result iterateOverModelChangeVisitors(final CallableAdapter<T_Result, Collection<IModelChangeVisitor<Object>>, T_Exception> runnable) throws T_Exception {
		// The lock is held for the whole callback, so registrations from other threads wait until
		// the iteration ends. The same thread can still re-enter, which the iteration flag guards
		// against.
		synchronized (this._deltamodelTransactionSync) {
			boolean olditerate = false;
			T_Result returnValue = null;
			try {
				// Remember the previous flag so nested iterations restore it correctly
				olditerate = this._iteratesOverDeltamodelMap;
				this._iteratesOverDeltamodelMap = true;

				runnable.setInput(this._deltamodelMap.values());
				returnValue = runnable.call();
				return returnValue;
			} finally {
				// Restores the previous value instead of false, so a nested iteration does not
				// clear the outer one's flag.
				this._iteratesOverDeltamodelMap = olditerate;
			}

		}

	}

	boolean hasModelChangeVisitors() {
		synchronized (this._deltamodelTransactionSync) {
			return !this._deltamodelMap.isEmpty();
		}
	}

	@Override
	public IModelChangeVisitor<Object> getDelta(final String id) {
		synchronized (this._deltamodelTransactionSync) {
			return this._deltamodelMap.get(id);
		}
	}

	@Override
	public <T> T runRepositoryLocked(final Callable<T> method) throws Exception {
		return this._repositoryLock.runRepositoryLocked(method);
	}

	@Override
	public void runRepositoryLocked(final Runnable runnable) throws InterruptedException {
		this._repositoryLock.runRepositoryLocked(runnable);
	}

	public void interruptRepositoryLockThread() {
		this._repositoryLock.interruptRepositoryLockThread();
	}

	public void setAccessCache(final boolean isThreadLocal) {
		// Switching modes does not move entries between the shared cache and the per-thread
		// caches; lookups simply go to the other store afterwards.
		this._hasThreadLocalAccessCache = isThreadLocal;
	}

	public boolean hasReadAccessCached(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasReadAccess(object);
		}
		return this._clientAccessCacheProvider.hasReadAccess(object);
	}

	public void setReadAccessCached(final MDFBaseObjectImpl object, final boolean hasRead) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setReadAccess(object, hasRead);
		} else {
			this._clientAccessCacheProvider.setReadAccess(object, hasRead);
		}
	}

	public boolean hasWriteAccessCached(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccess(object);
		}
		return this._clientAccessCacheProvider.hasWriteAccess(object);
	}

	public void setWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccess(object, hasWrite);
		} else {
			this._clientAccessCacheProvider.setWriteAccess(object, hasWrite);
		}
	}

	public boolean hasReadAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasReadAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasReadAccess(object, feature);
	}

	public void setReadAccessCached(final MDFBaseObjectImpl object, final boolean hasRead, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setReadAccess(object, hasRead, feature);
		} else {
			this._clientAccessCacheProvider.setReadAccess(object, hasRead, feature);
		}
	}

	public void setWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccess(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setWriteAccess(object, hasWrite, feature);
		}
	}

	public boolean hasWriteAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasWriteAccess(object, feature);
	}

	public void setWriteAccessIfNoLockedCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setWriteAccessIfNotLocked(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setWriteAccessIfNotLocked(object, hasWrite, feature);
		}
	}

	public void setTemporarilyNotWriteable(final MDFBaseObjectImpl object, final boolean temporarilyNotWriteable, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			// The old value is read before the change so the undo action can restore it. An undo
			// entry is enlisted even when the value does not change.
			final boolean oldValue = this._threadLocalAccessCacheProvider.get().isTemporarilyNotWriteable(object, feature);
			this._threadLocalAccessCacheProvider.get().setTemporarilyNotWriteable(object, temporarilyNotWriteable, feature);

			// Takes a fresh get() for the undo action, so it refers to the calling thread's cache.
			this.getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(this._threadLocalAccessCacheProvider.get(), object, feature, oldValue, temporarilyNotWriteable));
		} else {
			final boolean oldValue = this._clientAccessCacheProvider.isTemporarilyNotWriteable(object, feature);
			this._clientAccessCacheProvider.setTemporarilyNotWriteable(object, temporarilyNotWriteable, feature);
			this.getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(this._clientAccessCacheProvider, object, feature, oldValue, temporarilyNotWriteable));
		}
	}

	public void resetTemporarilyNotWriteableAttributes() {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().resetTemporarilyNotWriteableAttributes();
		} else {
			this._clientAccessCacheProvider.resetTemporarilyNotWriteableAttributes();
		}
	}

	public void writeAccessCaches(final OutputStream output) throws IOException {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().write(output);
		} else {
			this._clientAccessCacheProvider.write(output);
		}
	}

	public void readAccessCaches(final InputStream input, final MDFOutermostPackage mdfPackage) throws IOException {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().read(input, mdfPackage);
		} else {
			this._clientAccessCacheProvider.read(input, mdfPackage);
		}
	}

	public boolean hasWriteAccessIfNoLockedCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasWriteAccessIfNotLocked(object, feature);
		}
		return this._clientAccessCacheProvider.hasWriteAccessIfNotLocked(object, feature);
	}

	public void setExplicitWriteAccessCached(final MDFBaseObjectImpl object, final boolean hasWrite, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setExplicitWriteAccess(object, hasWrite, feature);
		} else {
			this._clientAccessCacheProvider.setExplicitWriteAccess(object, hasWrite, feature);
		}
	}

	public boolean hasExplicitWriteAccessCached(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().hasExplicitWriteAccess(object, feature);
		}
		return this._clientAccessCacheProvider.hasExplicitWriteAccess(object, feature);
	}

	public boolean isRightsManagementInitialized(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().isRightsManagementInitialized(object);
		}
		return this._clientAccessCacheProvider.isRightsManagementInitialized(object);
	}

	public void setRightsManagementInitialized(final MDFBaseObjectImpl object, final boolean isInitialized) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setRightsManagementInitialized(object, isInitialized);
		} else {
			this._clientAccessCacheProvider.setRightsManagementInitialized(object, isInitialized);
		}
	}

	public void setAttributeInitialized(final MDFBaseObjectImpl object, final String feature, final boolean isInitialized) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().setAttributeInitialized(object, feature, isInitialized);
		} else {
			this._clientAccessCacheProvider.setAttributeInitialized(object, feature, isInitialized);
		}
	}

	public boolean isAttributeInitialized(final MDFBaseObjectImpl object, final String feature) {
		if (this._hasThreadLocalAccessCache) {
			return this._threadLocalAccessCacheProvider.get().isAttributeInitialized(object, feature);
		}
		return this._clientAccessCacheProvider.isAttributeInitialized(object, feature);
	}

	public void clearAttributesCache(final MDFBaseObjectImpl object) {
		if (this._hasThreadLocalAccessCache) {
			this._threadLocalAccessCacheProvider.get().clearInitializedAttributes(object);
		} else {
			this._clientAccessCacheProvider.clearInitializedAttributes(object);
		}
	}

	/**
	 * Resets every per-thread flag and the per-thread access cache, so a reused thread does not
	 * inherit the previous task's states.
	 */
	public void removeThreadLocals() {
		this._syncContainers.remove();
		this._checkAccesses.remove();
		this._checkLockState.remove();
		getIsRightsManagementActiveThreadLocal().remove();
		this._prohibitedModelChange.remove();
		this._readOnly.remove();
		this._runUndoable.remove();
		this._threadUUID.remove();
		this._treatAllRelationsAsInternal.remove();

		this._threadLocalAccessCacheProvider.remove();
		this._richtextDBCheckpointDisabled.remove();
	}

	public String getThreadLocalTransactionUUID() {
		// The thread running the transaction sees the shared transaction UUID; every other thread
		// sees only its own thread-local UUID.
		if (Thread.currentThread() == this._transactionThread) {
			return this._transactionUUID;
		} else {
			return this._threadUUID.get();
		}
	}

	public void clearAuthorityChaches() {
		// Both caches are cleared regardless of which one _hasThreadLocalAccessCache currently
		// selects.
		this._threadLocalAccessCacheProvider.get().clearAuthorityCaches();
		this._clientAccessCacheProvider.clearAuthorityCaches();
	}
	
	/**
	 * Undo removes the whole entry rather than restoring an earlier name. That only fits branches
	 * that were newly added, which is the only place this action is enlisted.
	 */
	static final class BranchNameUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _value;
		private final String _key;

		public BranchNameUndoAction(MDFOutermostPackageImpl outermostPackage,
				String key, String value) {
			super();
			_outermostPackage = outermostPackage;
			_key = key;
			_value = value;
		}

		@Override
		public void undo() {
			_outermostPackage._branchesUuid2name.remove(_key);
		}

		@Override
		public void redo() {
			_outermostPackage._branchesUuid2name.put(_key, _value);
		}}
    
	public void addMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			_mdfBranchChangedListener.add(listener);
		}
	}
	
	public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			_mdfBranchChangedListener.remove(listener);
		}
	}
	
	public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			return _mdfBranchChangedListener.contains(listener);
		}
	}
	
	protected void fireBranchChangedChanged(MDFBranchEvent event) {
		for(IMDFBranchChangedListener listener: createBranchChangedListenerCopy()) {
			listener.branchChanged(event);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it. A listener may therefore add or
	 * remove listeners while being notified, and no lock is held during the callbacks.
	 */
	private IMDFBranchChangedListener[] createBranchChangedListenerCopy() {
		synchronized (_mdfBranchChangedListener) {
			return _mdfBranchChangedListener.toArray(
					new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
		}
	}

	public void setBranchesUuid2NameMap(Map<String, String> map) {
		_branchesUuid2name = map;
	}

	public void addBranchUuid2Name(String branchUUID, String branchName) {
		// Branch names are interned so repeated names share one String instance.
		String internedName = null;
		if(branchName!=null) {
			internedName = branchName.intern();
		}
		String oldName = _branchesUuid2name.get(branchUUID);
		String previousName = _branchesUuid2name.put(branchUUID, internedName);
		MDFBranchChange change = new MDFBranchChange<>();
		change._branchName = internedName;
		change._branchUUID = branchUUID;
		change._causedByMerging = isMerging();
		MDFUndoManager undoManager = getUndoManager();
		if(undoManager!=null) {
			change._causedByOutOfTimelineChange = undoManager.isProbabalyOutOfTimelineChange();
			// The undo and redo flags are only set inside a trusted model change; otherwise they
			// stay at their defaults.
			if(isInTrustedModelChange()) {
				change._causedByUndo = undoManager.isUndoing();
				change._causedByRedo = undoManager.isRedoing();
			}
		}
		// Re-adding the same name does nothing. A changed name, including a change to null, fires
		// a branch event. A first-time name enlists an undo step instead. Visitors are informed in
		// both of those cases, but renames are not enlisted for undo.
		if(previousName!=null && !previousName.equals(internedName)) {
			fireBranchChangedChanged(new MDFBranchEvent(this, internedName, branchUUID, oldName));
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
		}else if(previousName==null) {
			enlistAddedBranchUUID(branchUUID, internedName);
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(change));
		}
	}

	private CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException> getModelChangeVisitorIteratorCallable(
			final AbstractMDFModelChange<Object> change) {
		return new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>() {
			@Override
			public Void call() {
				for(IModelChangeVisitor<Object> visitor : _input) {
					try {
						change.accept(MDFOutermostPackageImpl.this, visitor);
					} catch (Throwable e) {
						// a failing visitor must not keep the others from being informed
						Log.logException("Unexpected error while informing visitor {1} about model-change {0}", e, change, visitor); //$NON-NLS-1$
					}
				}
				return null;
			}
		};
	}

	void enlistAddedBranchUUID(String branchUUID, String branchName) {
		MDFUndoManager mdfUndoManager = getUndoManager();
		if(mdfUndoManager!=null)
			mdfUndoManager.enlistUndo(new BranchNameUndoAction(this, branchUUID, branchName));
	}
	
	public Map<String, String> getBranchesUuid2NameMap() {
		return new UnmodifableMap<String, String>(_branchesUuid2name);
	}
	
	public String getBranchName(String branchUUID) {
		return _branchesUuid2name.get(branchUUID);
	}

	public Collection<String> getOriginalContextUUIDsHavingReplacements() {
		return _contextUUIDToReplacement.keySet();
	}

	public Collection<String> getContextUUIDReplacements(String originalUUID) {
		return _contextUUIDToReplacement.get(originalUUID);
	}

	public String getContextReplacementUUID(String replacementUUID) {
		return _contextReplacementToUUID.get(replacementUUID);
	}

	/**
	 * Each replacement UUID belongs to exactly one original. Mapping it to a different original
	 * throws. Re-adding an identical pair fires no event and enlists no undo step.
	 */
	public void addContextUUIDReplacementFor(String originalContextUUID,	String replacementUUID) {
		String originalUUID2 = _contextReplacementToUUID.put(replacementUUID, originalContextUUID);
		if(originalUUID2!=null && !originalUUID2.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), replacementUUID, originalContextUUID,originalUUID2)); //$NON-NLS-1$
		}
		_contextUUIDToReplacement.put(originalContextUUID, replacementUUID);
		
		if(originalUUID2==null) {
			fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, replacementUUID, true));
			enlistChangedContextMapping(originalContextUUID, replacementUUID, true);
		}
	}

	/**
	 * Enlists two undo steps in order: removal of the old replacement, then addition of the new
	 * one.
	 */
	public void replaceContextUUIDReplacementFor(String originalContextUUID, String oldReplacementUUID, String newReplacementUUID) {
		_contextReplacementToUUID.remove(oldReplacementUUID);
		
		String originalUUID2 = _contextReplacementToUUID.put(newReplacementUUID, originalContextUUID);
		if(originalUUID2!=null && !originalUUID2.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), newReplacementUUID, originalContextUUID,originalUUID2)); //$NON-NLS-1$
		}
		
		this._contextUUIDToReplacement.remove(originalContextUUID, oldReplacementUUID);
		_contextUUIDToReplacement.put(originalContextUUID, newReplacementUUID);
		
		fireContextMappingChanged(new MDFContextMappingEvent(this, originalContextUUID, oldReplacementUUID, true));
		enlistChangedContextMapping(originalContextUUID, oldReplacementUUID, false);
		enlistChangedContextMapping(originalContextUUID, newReplacementUUID, true);
	}
	
	public void addMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {
		synchronized (this._mdfContextMappingChangedListener) {
			this._mdfContextMappingChangedListener.add(listener);
		}
	}

	public void removeMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {
		synchronized (this._mdfContextMappingChangedListener) {
			this._mdfContextMappingChangedListener.remove(listener);
		}
	}

	protected void fireContextMappingChanged(MDFContextMappingEvent event) {
		for (IMDFContextMappingChangedListener listener : createContextMappingChangedListener()) {
			listener.contextMappingChanged(event);
		}
	}

	private IMDFContextMappingChangedListener[] createContextMappingChangedListener() {
		synchronized (this._mdfContextMappingChangedListener) {
			return _mdfContextMappingChangedListener
					.toArray(new IMDFContextMappingChangedListener[this._mdfContextMappingChangedListener.size()]);
		}
	}

	void enlistChangedContextMapping(String originalContextUUID,
			String replacementUUID, boolean add) {
		MDFUndoManager mdfUndoManager = getUndoManager();
		if(mdfUndoManager!=null)
			mdfUndoManager.enlistUndo(new ContextMappingUndoAction(this,originalContextUUID, replacementUUID,add));
	}

	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
		return _contextUUIDToReplacement.toUnmodifiable();
	}

	public Map<String, String> getContextReplacementsUUIDMap() {
		return new UnmodifableMap<String, String>(_contextReplacementToUUID);
	}


	public void addIllegalReusageUUID(String illegalUUID, ComposedUUID oldVersionObjectUUID) {
		this._illegalReusageUUIDs2OldVersionObjectUUID.put(illegalUUID, oldVersionObjectUUID);
	}

	


	public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String illegalUUID) {
		return this._illegalReusageUUIDs2OldVersionObjectUUID.get(illegalUUID);
	}


	public void registerMorphedUUIDForNewVersionObject(
			String newUUIDofMorphedObjectWithNewVersionObject,
			String newUUIDForNewVersionObject) {
		
			this._morphedUUIDsForNewVersionObjects.put(newUUIDofMorphedObjectWithNewVersionObject, newUUIDForNewVersionObject);
		
	}
	
	
	/**
	 * Returns the field itself, so callers' changes go straight into this map.
	 */
	public Map<String, String> getMorphedUUIDsForNewVersionObjects() {
		return this._morphedUUIDsForNewVersionObjects;
	}

	public void mdfAddToReadOnlyArtifacts(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.add(arg);
		}
	}

	public void mdfClearReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.clear();
		}
	}

	public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.remove(arg);
		}
	}

	public boolean mdfIsReadOnlyArtifact(MDFObject arg) {
		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.contains(arg);
		}
	}

	public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			return new UnmodifiableCollection<MDFObject>(_readOnlyArtifacts);
		}
	}

	/**
	 * Per-thread flag, false for threads that never set it.
	 */
	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange.get();
	}

	public void setProhibitedModelChange(boolean illegalModelChange) {
		_prohibitedModelChange.set(illegalModelChange);
	}

	/**
	 * Yields null when no model access is set.
	 */
	public IMDFFileManager getFileManager() {
		if (this._database == null) {
			return null;
		}
		return this._database.getFileManager();
	}

	/**
	 * Returns true when the current thread already carries this UUID, meaning a nested call.
	 * Returns false after setting it for the thread. Unregistering clears the thread's UUID
	 * whatever argument is passed.
	 */
	public boolean registerTransactionUUIDForOperation(String transactionUUID) {
		if(ObjectUtils.equalsSafely(transactionUUID, this._threadUUID.get())) {
			return true;
		}else {
			this._threadUUID.set(transactionUUID);
			return false;
		}
	}
	
	public void unregisterTransactionUUIDForOperation(String transactionUUID) {
		this._threadUUID.remove();
	}
	
	/**
	 * Starts a transaction under the given UUID and also binds that UUID to the calling thread. A
	 * different UUID returned by startTransaction is only logged.
	 */
	public void registerMainOperationTransactionUUID(String transactionUUID) {
		if(transactionUUID!=null) {
			String transactionUUID2 = this.startTransaction(null, transactionUUID);
			if(transactionUUID2!=null && !transactionUUID2.equals(transactionUUID)) {
				Log.errorMessage("Registering main transaction generates different transactionUUID as expected!"); //$NON-NLS-1$
			}
			this._collectingTransactionUUID=transactionUUID;
			this.registerTransactionUUIDForOperation(transactionUUID);
		}else {
			Log.warning("A null transactionUUID is not a valid UUID"); //$NON-NLS-1$
		}
	}
	
	/**
	 * A UUID that does not match the collecting one only logs a warning; no transaction is
	 * stopped.
	 */
	public void deregisterMainOperationTransactionUUID(String collectingTransactionUUID) {
		if(ObjectUtils.equalsSafely(this._collectingTransactionUUID, collectingTransactionUUID)) {
			this._collectingTransactionUUID = null;
			this.stopTransaction(null);
			this.unregisterTransactionUUIDForOperation(collectingTransactionUUID);
		}else {
			Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. " //$NON-NLS-1$
					+ "The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!", collectingTransactionUUID, this._collectingTransactionUUID); //$NON-NLS-1$
		}
	}
	

	/**
	 * Meant for try-with-resources. close() restores the saved value rather than true, so nested
	 * handles unwind correctly. For example, an inner handle closing inside an outer one leaves
	 * loading disabled until the outer one closes.
	 */
	public MDFAutoCloseable execWithDynamicLoadDisabled() {
	    return new MDFAutoCloseable() {
	        boolean savedDynamicLoadEnabled;
	        {
	            savedDynamicLoadEnabled = _dynamicLoadEnabledThreadLocal.get();
	            _dynamicLoadEnabledThreadLocal.set(false);
	        }
	        @Override
	        public void close() {
	        	_dynamicLoadEnabledThreadLocal.set(savedDynamicLoadEnabled);
	        }
	    };
	}

	
	public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads() {
	    return new MDFAutoCloseable() {
	        boolean savedDynamicLoadEnabledGlobal;
	        {
	            savedDynamicLoadEnabledGlobal = _dynamicLoadEnabled;
	            _dynamicLoadEnabled= false;
	        }
	        @Override
	        public void close() {
	        	_dynamicLoadEnabled = savedDynamicLoadEnabledGlobal;
	        }
	    };
	}

	public boolean isDynamicLoadEnabled() {
		return _dynamicLoadEnabled && _dynamicLoadEnabledThreadLocal.get();
	}
	
	/**
	 * Extended move counts as disabled while rightsChecked is true. Callers holding
	 * _extendedMoveSync run one at a time. The previous value is restored in finally, even when
	 * the callable throws.
	 */
	public <T_Result, T_CallException extends Exception>
	T_Result runWithDisabledExtendedMove(ICallable<T_Result, T_CallException> callable)
			throws T_CallException 
	{
		synchronized (this._extendedMoveSync) {
			// remember the previous state:
			boolean rightsChecked = getOutermostPackageStates().rightsChecked;
			try {
				getOutermostPackageStates().rightsChecked = true;
				return callable.call();
			}finally {
				getOutermostPackageStates().rightsChecked = rightsChecked;
			}
		}		
	}
	
	public MDFAutoCloseable execAsReload() {
		return new MDFAutoCloseable() {
			private boolean savedDuringDynamicReload;
			{
				this.savedDuringDynamicReload = _duringDynamicReload;
				_duringDynamicReload = true;
			}
	        @Override 
	        public void close() { 
	        	_duringDynamicReload=this.savedDuringDynamicReload;
	        }
	    };
	}
	
	public MDFAutoCloseable execAsUnload() {
		return new MDFAutoCloseable() {
			private boolean savedDuringDynamicUnload;
			{
				this.savedDuringDynamicUnload = _duringDynamicUnload;
				_duringDynamicUnload = true;
			}
	        @Override 
	        public void close() { 
	        	_duringDynamicUnload=this.savedDuringDynamicUnload;
	        }
	    };
	}

	public boolean isInReload() {
		return this._duringDynamicReload;
	}

	public boolean isInUnload() {
		return this._duringDynamicUnload;
	}

	
	/**
	 * Disables the extended move until the returned handle is closed.
	 */
	public MDFAutoCloseable execWithDisabledExtendedMove() {
		return new MDFAutoCloseable() {
			
			private boolean savedRightsChecked;

			{
				this.savedRightsChecked = getOutermostPackageStates().rightsChecked;
				getOutermostPackageStates().rightsChecked = true;
			}

	        @Override 
	        public void close() { 
	        	getOutermostPackageStates().rightsChecked=this.savedRightsChecked;
	        }
		};
        
	}

	/**
	 * Sets cacheEnabled to false until the handle is closed, then restores the previous value.
	 */
	public MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation() {
		return new MDFAutoCloseable() {
			
			private boolean savedCacheEnabled;

			{
				this.savedCacheEnabled = getOutermostPackageStates().cacheEnabled;
				getOutermostPackageStates().cacheEnabled = false;
			}

	        @Override 
	        public void close() { 
	        	getOutermostPackageStates().cacheEnabled = this.savedCacheEnabled;
	        }
		};
        
	}
	
	/**
	 * A true rightsChecked state means extended move is disabled.
	 */
	public boolean isExtendedMoveDisabled() {
		return getOutermostPackageStates().rightsChecked;
	}
	@Override
	public Class<?> mdfGetInterfaceClass() {
		return null;
	}

	@Override
	public RefPackage refImmediatePackage() {
		return null;
	}

	@Override
	public RefPackage refOutermostPackage() {
		return null;
	}

	public String getTransactionUUID() {
		return _transactionUUID;
	}

	public String getCollectingTransactionUUID() {
		return this._collectingTransactionUUID;
	}

	
	public void setAccessCacheProvider(IAccessCacheProvider accessCacheProvider) {
		_threadLocalAccessCacheProvider.set(accessCacheProvider);		
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without further locking.
	 */
	public MDFRefusedActionEvent[] getLastActionRefusedEvents() {
		synchronized (_lastActionRefusedEvents) {
			return _lastActionRefusedEvents.toArray(
					new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
		}
	}

	public void setSyncContainers(boolean syncContainers) {
		if(this.isSyncContainers()!=syncContainers) {
			if(syncContainers) {
				this._syncContainers.set(this._syncContainers.get()-1);
			}else {
				this._syncContainers.set(this._syncContainers.get()+1);
			}			
		}
	}

	/**
	 * Adds flags to the current set via combineFlags, starting from the initial value 2.
	 */
	public void addObjectStatusFlagConsideredForUndo(int objectStatusFlagConsideredForUndo) {
		_objectStatusFlagConsideredForUndo = ObjectFlagUtil.combineFlags(
				this._objectStatusFlagConsideredForUndo, objectStatusFlagConsideredForUndo);
	}
	
	public int getObjectStatusFlagConsideredForUndo() {
		return _objectStatusFlagConsideredForUndo;
	}
	
	/**
	 * Replaces the current flags: they are combined with 0, not with the previous value.
	 */
	public void setObjectStatusFlagConsideredForUndo(int objectStatusFlagConsideredForUndo) {
		_objectStatusFlagConsideredForUndo = ObjectFlagUtil.combineFlags(
				0, objectStatusFlagConsideredForUndo);
	}

	public void clearBranchesUuid2NameMap() {
		this._branchesUuid2name.clear();
	}
	

	/**
	 * Created lazily in a new UUID-named subfolder, so each instance gets its own directory.
	 */
	public File getRichTextWorkspaceDirectory() {
		if(this._richTextWorkspaceDirectory==null) {
			this._richTextWorkspaceDirectory = WorkBenchWorkspaceHelper
					.getWorkspaceFolderAsFile("richtexts/"+UUIDFactory.createUUID(), false); //$NON-NLS-1$
		}
		return _richTextWorkspaceDirectory;
	}
	
	/**
	 * Closes the database connection of the current directory only when it exists and differs from
	 * the new one. The field is switched before any copy or merge, so a failure below still leaves
	 * the new directory set. Copy errors are rethrown wrapped in MDFRuntimeException.
	 */
	public void forceSetRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean copyExistingData) {
		if(this._richTextWorkspaceDirectory!=null && this._richTextWorkspaceDirectory.exists()
				&& !this._richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)){
			MDFRichTextLocalDataBaseManager.closeConnection(_richTextWorkspaceDirectory);
		}
		File old = this._richTextWorkspaceDirectory;
		this._richTextWorkspaceDirectory = richTextWorkspaceDirectory;
		if(copyExistingData 
				&& old!=null && old.exists()
				&& MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(old)) {

			try {
				// A missing target is created and filled with a full copy. A target that already
				// holds a rich-text database is merged instead of overwritten. Any other existing
				// target gets the copy on top of its content.
				if(!richTextWorkspaceDirectory.exists()) {
					richTextWorkspaceDirectory.mkdirs();
					FileUtil.copyDir(old, richTextWorkspaceDirectory, true);
				}else {
					if(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(richTextWorkspaceDirectory)) {
						MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(old, this);
					}else {
						FileUtil.copyDir(old, richTextWorkspaceDirectory, true);
					}
				}
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}
	}
	
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
		setRichTextWorkspaceDirectory(richTextWorkspaceDirectory, false);
	}


	/**
	 * Replaces the directory outright when old files may be removed, no usable workspace is
	 * assigned, or it is the same directory. Otherwise the current directory stays assigned: a
	 * null or missing new directory is ignored, and an existing one is only merged in when merging
	 * is enabled.
	 */
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean removeOldFiles) {

		// Check whether a workspace is already assigned
		if (removeOldFiles || _richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists()
				|| _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			return;
		}

		if (richTextWorkspaceDirectory == null || !richTextWorkspaceDirectory.exists()) {
			return;
		}

		if (isMergeOfRichTextDataBasesEnabled()) {
			try {
				MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}

	}

	/**
	 * With a list of missing rich texts, only their UUIDs are copied from the new directory and
	 * the field keeps the current one. A null list falls back to the single-argument overload.
	 */
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> missingRichTexts) {
		// Check whether a workspace is already assigned
		if (missingRichTexts == null) {
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		} else if (_richTextWorkspaceDirectory == null || !_richTextWorkspaceDirectory.exists()
				|| _richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			return;
		} else if (!richTextWorkspaceDirectory.exists()) {
			return;
		} else {
			try {
				Set<String> rt = new HashSet<>();
				for (MDFRichText richText : missingRichTexts) {
					rt.add(richText.getUUID());
				}
				MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, rt);
			} catch (Exception e) {
				throw new MDFRuntimeException(e);
			}
		}

	}

	/**
	 * Rights management is switched off only for the current thread, and the previous value is
	 * restored in finally so an enclosing caller keeps its state.
	 */
	private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
		Boolean previousRightsManagementActive = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			map.remove(key);
		} finally {
			getIsRightsManagementActiveThreadLocal().set(previousRightsManagementActive);
		}
	}

	/**
	 * Synchronizes on the map itself so concurrent registrations into the same map do not
	 * interleave.
	 */
	private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject element) {
		synchronized (map) {
			Boolean previousRightsManagementActive = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				map.put(key, element);
			} finally {
				getIsRightsManagementActiveThreadLocal().set(previousRightsManagementActive);
			}
		}
	}

	/**
	 * Disables cacheEnabled for the call and restores the prior value even on exception, so nested
	 * calls do not re-enable it early.
	 */
	public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(Callable<T_Result> callable) throws Exception {
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		try {
			getOutermostPackageStates().cacheEnabled = false;
			return callable.call();
		} finally {
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		try {
			getOutermostPackageStates().cacheEnabled = false;
			return callable.call();
		} finally {
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
		}
	}

	public boolean isRecalculateLocalReuseSequences() {
		return getOutermostPackageStates().cacheEnabled;
	}

	public boolean isFixingRevisionBranch4NonVersionObjects() {
		return _fixingRevisionBranch4NonVersionObjects.get().booleanValue();
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		Boolean oldFixingState = _fixingRevisionBranch4NonVersionObjects.get();
		_fixingRevisionBranch4NonVersionObjects.set(true);
		try {
			return callable.call();
		} finally {
			_fixingRevisionBranch4NonVersionObjects.set(oldFixingState);
		}
	}

	/**
	 * Lookup and registration run under _containerInstancesSync, so two callers of this method
	 * cannot both find nothing and both register.
	 */
	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String uuid) {
		MContainerInstance container;
		synchronized (_containerInstancesSync) {
			MContainerInstance reusedContainer = mdfGetOutermostPackage().getReusedContainerByUUID(uuid);
			if (reusedContainer == null) {
				reusedContainer = new MContainerInstanceImpl<>(MDFObject.class, mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(reusedContainer);
			}
			container = reusedContainer;
		}
		return container;
	}

	public void notifyGMDObjectFlagChanged(CheckedOutInDatabaseState gmdObject, int flag, boolean value,
			boolean oldValue) {
		for (IFlagChangeListener listener : _flagChangeListeners) {
			listener.notifyFlagSet(gmdObject, flag, value, oldValue);
		}
	}

	/**
	 * Returns null when nothing is cached for the unit, which callers must treat as unknown rather
	 * than false.
	 */
	public Boolean getCachedIsNewestRevision(MDFReuseUnit reuseUnit) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return _cachedIsNewestRevisionOfReuseUnit.get(reuseUnit);
			}
			return null;
		}
	}

	/**
	 * Returns the argument so a caller can store and return the computed value in one expression.
	 */
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnit, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<>();
			}
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnit, isNewestRevision);
		}
		return isNewestRevision;
	}

	/**
	 * Drops the whole cache; the next set call recreates it.
	 */
	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				_cachedIsNewestRevisionOfReuseUnit = null;
			}
		}
	}

	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		return Collections.emptyList();
	}


	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}

	/**
	 * The previous handler is cleaned up before replacement, even when the same instance is set
	 * again.
	 */
	@Override
	public void setMdfScopeHandler(IMDFScopeHandler handler) {
		if (_mdfScopeHandler != null) {
			_mdfScopeHandler.cleanup();
		}
		_mdfScopeHandler = handler;
	}

	public boolean isChangeDocumentaionEnabled() {
		return getOutermostPackageStates().active;
	}

	public <T_Result> T_Result runWithChangeDocumentationDisabled(final Callable<T_Result> callable) throws Exception {
		return runWithChangeDocumentationDisabled(new ICallable<T_Result, Exception>() {

			@Override
			public T_Result call() throws Exception {
				return callable.call();
			}
		});
	}

	public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// try-with-resources restores change documentation even when the callable throws.
		try (MDFAutoCloseable cl = execWithChangeDocumentationDisabled()) {
			return callable.call();
		}

	}

	/**
	 * Captures the current delayed-checkout flag at creation; close must be called, in reverse
	 * order of creation, for nested uses to restore correctly.
	 */
	public MDFAutoCloseable execWithDisabledDelayedCheckout() {
		return new MDFAutoCloseable() {

			private boolean previousDelayedCheckout;

			{
				previousDelayedCheckout = getOutermostPackageStates().delayedCheckout;
				getOutermostPackageStates().delayedCheckout = false;
			}

			@Override
			public void close() {
				getOutermostPackageStates().delayedCheckout = previousDelayedCheckout;
			}
		};
	}

	/**
	 * Instance initializer runs on creation, so disabling starts when this is obtained; close
	 * restores the saved flag. If documentation was already disabled by a different thread that is
	 * not part of the transaction thread, the state and threads are logged, but disabling still
	 * proceeds.
	 */
	public MDFAutoCloseable execWithChangeDocumentationDisabled() {
		return new MDFAutoCloseable() {

			boolean previousActive;

			{
				previousActive = getOutermostPackageStates().active;

				if (!previousActive && _oldThread != null && Thread.currentThread() != _oldThread
						&& !currentThreadBelongsToTransactionThread()) {
					Log.errorMessageWithStacktrace(true,
							"Threads {0} and {1} tried to concurrently run in a documentation disable mode. Changing State _changeDocumentationEnabled from false to false!",
							_oldThread, Thread.currentThread());
					Log.dumpThreads();
				}

				_oldThread = Thread.currentThread();
				getOutermostPackageStates().active = false;
			}

			@Override
			public void close() {

				// The flag differs only when this instance did the disabling, i.e. the outermost
				// one; nested instances keep _oldThread so the concurrency check stays armed.
				if (previousActive != getOutermostPackageStates().active) {
					_oldThread = null;
				}
				getOutermostPackageStates().active = previousActive;
			}

		};
	}

	/**
	 * Creates the nested attribute, class and value maps lazily; the leaf map is time-slice
	 * sensitive. No lock is taken here.
	 */
	public Map<Object, MDFObject> getLinkedWithCache(RefClass clazz, String attributeName) {

		if (_linkedWithCacheByAttribute == null) {
			_linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();
		}

		Map<RefClass, Map<Object, MDFObject>> map = _linkedWithCacheByAttribute.get(attributeName);
		if (map == null) {
			map = new HashMap<RefClass, Map<Object, MDFObject>>();
			_linkedWithCacheByAttribute.put(attributeName, map);
		}

		Map<Object, MDFObject> result = map.get(clazz);

		if (result == null) {
			result = new TimeSliceSensitiveMap<Object, MDFObject>(this,
					new TimeSliceHashMap<Object, MDFObject>(this, Object.class, MDFObject.class));
			map.put(clazz, result);
		}

		return result;

	}

	/**
	 * Unlike enlistArtifact, no duplicate check is made, so a proxy silently takes the slot of an
	 * existing entry.
	 */
	public void addProxyToMaps(AbstractMDFObjectProxy proxy) {
		// add proxy to uuid2element map to permit resolve in cache
		_uuid2element.put(proxy.getUuid(), proxy);
		// add proxy to XMIID map to permit resolve in cache
		_xmiid2element.put(proxy.getXmiid(), proxy);
	}

	/**
	 * This method is doing two things:
	 * <ul>
	 * 	<li>Registers the artifact in <code>_uuid2element</code> and  <code>_xmiid2element</code>.</li>
	 * 	<li>Checks whether an identifier has been used twice for objects.</li>
	 * </ul>
	 */
	void enlistArtifact(String uuid, String xmiid, MDFObject element) {

		// The UUID check runs first, so on a duplicate UUID the XMIID is never registered. With
		// _disableUUIDs set, UUIDs are neither registered nor checked for duplicates.
		if (!_disableUUIDs && _uuid2element.put(uuid, element) != null) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
		}
		if (_xmiid2element.put(xmiid, element) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid + " already exists in the repository");
		}
	}

	
	/**
	 * Delivers an unmodifiable map of all loaded UUIDs and their instances.
	 */
	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		// Wrapped so callers cannot modify the registry through the returned map.
		return new UnmodifableMap<>(_uuid2element.getLoadedMap());
	}
	
	/**
	 * Delivers all UUIDs and their XMIIds as a collection with triple elements. For MDFObjects, the return value is extended to include a flag indicating whether read access is allowed.
	 * 
	 */
	public Collection<Triple<String, String, Boolean>> getArtifactsUuidToXmiId() {
		Collection<Triple<String, String, Boolean>> result = new ArrayList<>();
		// The inner map also holds proxies. Read access on loaded objects is evaluated with
		// authority temporarily enabled; proxies are always reported as readable.
		for (Entry<String, Object> entry : _uuid2element.getInnerMap().entrySet()) {
			if(entry.getValue() instanceof MDFObject) {
				final MDFObject mdfObject = (MDFObject) entry.getValue();
				
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {
										
					@Override
					public Object call() {
						result.add(new Triple<String, String, Boolean>(mdfObject.getUUID(), mdfObject.getXMIID(), mdfObject.hasReadAccess()));
						return null;
					}
				});
				
				
			}
			else if(entry.getValue() instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy mdfObject = (AbstractMDFObjectProxy) entry.getValue();
				result.add(new Triple<String, String, Boolean>(mdfObject.getUuid(), mdfObject.getXmiid(), true));
			}
				
		}
		return result;
	}


	/**
	 * Delivers a <strong>live</strong> map of all XMIIds and their instances, which have been registered, but not
	 * necessarily all XMIIds.
	 */
	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		// Returned live: later registrations become visible and changes affect the registry.
		return _xmiid2element.getLoadedMap();
	}

	@Override
	public IStatus renameBranch(MDFObject context, String branchName) {
		String mdfSourceBranchId = context.mdfGetBranch();

		if (mdfSourceBranchId == null || mdfSourceBranchId.length() == 0)
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));

		if (branchName == null || branchName.length() == 0)
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));

		if (!MDFObjectUtil.isRenameOfBranchAllowed(context))
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));

		// The name is written and then read back; a mismatch after writing is reported as a failed
		// action rather than thrown.
		this.addBranchUuid2Name(mdfSourceBranchId, branchName);

		Map<String, String> newBranchInfo = getBranchesUuid2NameMap();
		String newBranchName = newBranchInfo.get(mdfSourceBranchId);

		if (!branchName.equals(newBranchName)) {
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean isInTrustworthyMode() {
		return false;
	}

	/**
	 * Runs the given callable in a defined state for model loading: inside an operation and a transaction, without
	 * access checks, and with change documentation, marker attribute setting, default value services and scope
	 * handling disabled.
	 * 
	 * @return return value of the callable
	 */
	public <T_Result, T_Exception extends Exception> T_Result runWithNecessaryStatesForModelLoading(
			final ICallable<T_Result, T_Exception> callable) throws T_Exception {
		// Each state is saved before it is changed and restored in the finally block, so nested
		// loads stack. The counters are incremented on entry and decremented on exit. A scope
		// handler must be set, since getMdfScopeHandler() is dereferenced without a check.
		operationStarted();

		boolean oldAccessState = _checkAccesses.get();
		setCheckAccess(false);
		_syncContainers.set(_syncContainers.get() + 1);
		boolean oldRightsCheckState = getOutermostPackageStates().rightsChecked;
		getOutermostPackageStates().rightsChecked = true;
		boolean oldRecalculateLocalReuseSequences = getOutermostPackageStates().cacheEnabled;
		getOutermostPackageStates().cacheEnabled = false;

		startTransaction((IAdaptable) null);
		_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
		try (MDFAutoCloseable asCl = execWithDisabledMarkerAttributeSetting();
				MDFAutoCloseable ameCl = execWithAllowedReadOnlyChange();
				MDFAutoCloseable dvsCl = execWithDisabledDefaultValueServices()) {
			return this.runWithChangeDocumentationDisabled(new ICallable<T_Result, T_Exception>() {

				@Override
				public T_Result call() throws T_Exception {

					return getMdfScopeHandler().runWithScopeStates(
							EnumSet.of(MDFScopeState.DISABLED, MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
							callable);

				}

			});
		} finally {
			operationFinished();
			stopTransaction((IAdaptable) null);
			setCheckAccess(oldAccessState);
			_syncContainers.set(_syncContainers.get() - 1);
			getOutermostPackageStates().rightsChecked = oldRightsCheckState;
			getOutermostPackageStates().cacheEnabled = oldRecalculateLocalReuseSequences;
			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}

	}

	/**
	 * Registers an artifact that only exists in the sync context.
	 */
	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}
	
	public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> artifact) {
		_artifactsMovedInContext.add(artifact);
	}

	@Override
	public synchronized void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncListener) {
		if (_syncContextOnlyListeners == null) {
			_syncContextOnlyListeners = new ArrayList<>();
		}
		_syncContextOnlyListeners.add(syncListener);

	}

	@Override
	public synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncListener) {
		if (_syncContextOnlyListeners != null) {
			_syncContextOnlyListeners.remove(syncListener);
		}

	}

	@Override
	public long getNextFreeNumericID() {
		return _nextFreeNumericID;
	}

	@Override
	public long getAndIncrementNextFreeNumericID() {
		// Returns the current value before incrementing; the first call on a fresh package returns
		// 1.
		return _nextFreeNumericID++;
	}

	/**
	 * Sets the counter unconditionally, which may lower it, unlike updateNextFreeNumericID.
	 */
	public void setNextFreeNumericID(long id) {
		_nextFreeNumericID = id;
	}

	/**
	 * Never lowers the counter: with 5 stored, updating with 3 keeps 5 and updating with 9 sets 9.
	 */
	public void updateNextFreeNumericID(long id) {
		_nextFreeNumericID = Math.max(_nextFreeNumericID, id);

	}
    
    /**
     * Marks a file as possibly changed. Ignored when there is no file manager.
     */
    public void markFileAsChanged(MDFFile2 file) {
        // Without a file manager marks are dropped, not queued for later.
        if (getFileManager() == null)
            return;
        synchronized (_changedFilesLock) {
            _possibleFileChanges.add(file);
        }
    }

    /**
     * Checks the files marked as possibly changed for newer documents in the repository.
     */
    private void analyzeChangedFiles() {
        if (_fileAnalysisDisabled.get()) {
            return;
        }
        // All checks and the swap of the pending set happen under the same lock as
        // markFileAsChanged, so a file marked during the check lands in the new set, not the one
        // being analysed.
        synchronized (_changedFilesLock) {
            if (getDB().getContext() == null) {
                return;
            }
            if (!getDB().isConnected()) {
                return;
            }
            IMDFFileManager fileManager = getFileManager();
            if (fileManager == null) {
                return;
            }
            ILogin loginInfo = getDB().getLoginInfo();
            // Logins of type 0 skip the check; a missing login does not.
            if (loginInfo != null && loginInfo.getType() == 0) {
                return;
            }
            if (!_possibleFileChanges.isEmpty()) {
                try {
                    fileManager.checkForNewerDocumentsAvailableInReposiotry(_possibleFileChanges);
                }
                finally {
                    // A fresh set is assigned instead of clearing the old one, so the collection
                    // handed to the file manager is never emptied under it. Because this runs in
                    // finally, pending marks are dropped even when the check throws.
                    _possibleFileChanges = new HashSet<MDFFile2>();
                }
            }
        }
    }

    @Override
    public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(
            ICallable<T_Result, T_Exception> callable) throws T_Exception {
        // The previous value is restored instead of FALSE, so an outer disabled section stays
        // disabled after a nested call returns.
        Boolean previousValue = this._fileAnalysisDisabled.get();
        this._fileAnalysisDisabled.set(Boolean.TRUE);
        try {
            T_Result result = callable.call();
            return result;
        }
        finally {
            this._fileAnalysisDisabled.set(previousValue);
        }
    }

    /**
     * The flag is per thread, so the returned object must be closed on the thread that created it.
     * Closing again just restores the same saved value.
     */
    public MDFAutoCloseable execWithDisabledFileAnalysis() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _fileAnalysisDisabled.get();
                _fileAnalysisDisabled.set(Boolean.TRUE);
            }

            @Override
            public void close() {
                _fileAnalysisDisabled.set(previousValue);
            }
        };
    }

    public boolean isFileAnalysisDisabled() {
        return _fileAnalysisDisabled.get();
    }

    public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _flushingRichTextsDisabled.get();
                _flushingRichTextsDisabled.set(Boolean.TRUE);
            }

            @Override
            public void close() {
                _flushingRichTextsDisabled.set(previousValue);
            }
        };
    }

    public boolean isFlushingOfBendingRichtextsDisabled() {
        return _flushingRichTextsDisabled.get();
    }
    
    public MDFObject getLinkedValue(String type, String featureIDName, Object valueKey) {
        MDFClass mClass = this._className2Proxy.get(type);
        // The class proxy is resolved once per type name and cached. asSubclass throws
        // ClassCastException when the local name resolves to a class that is not an MDFObject.
        if (mClass == null) {
            // class does not exist in model
            // this implies that it cannot be in the cache
            Class<? extends MDFObject> clazz = repository.getXMIReader().getClass4LocalName(type)
                    .asSubclass(MDFObject.class);
            mClass = this.getMetaObjectProxyFromInterface(clazz);
            this._className2Proxy.put(type, mClass);
        }
        
        Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
        MDFObject found = map.get(valueKey);

        // A shadow object is mapped back to its original. If the time slice handler knows no
        // original, the shadow itself is returned.
        if (found != null && isTimeSliceActive() && ((IShadowableObject) found).isShadowObject()) {
            // map a shadow object back to its original, if there is one
            MDFObject original = (MDFObject) _timeSliceHandler.getOriginalForShadow((IShadowableObject) found);
            if (original == null) {
                return found;
            }
            return original;
        }
        
        return found;
    }

    public void registerLinkedValue(String type, String featureIDName, Object valueKey, MDFObject value) {
        MDFClass mClass = this._className2Proxy.get(type);
        if (mClass == null) {
            // class does not exist in model
            // this implies that it cannot be in the cache
            // we have to register it!
            Class<? extends MDFObject> clazz = repository.getXMIReader().getClass4LocalName(type)
                    .asSubclass(MDFObject.class);

            mClass = this.getMetaObjectProxyFromInterface(clazz);
            this._className2Proxy.put(type, mClass);
        }

        Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
        
        map.put(valueKey, value);
    }

    /**
     * Nothing to remove when the type was never resolved, because registering always caches the
     * type's proxy first.
     */
    public void unregisterLinkedValue(String type, String featureIDName, Object valueKey) {
        
        MDFClass mClass = this._className2Proxy.get(type);
        if (mClass != null) {
            Map<Object, MDFObject> map = this.getLinkedWithCache(mClass, featureIDName);
            
            map.remove(valueKey);
        }

    }

    @Override
    public boolean isInvisibleArtefact(RefObject object) {
        Collection<ServiceReference<IInvisibleArtifactDetector>> serviceReferencesCollection;
        try {
            serviceReferencesCollection = MDFActivator.getDefault()
                    .getBundle().getBundleContext().getServiceReferences(
                            IInvisibleArtifactDetector.class, null);
            // The class-based lookup returns an empty collection, never null, when no detector is
            // registered.
            for (ServiceReference serviceReference : serviceReferencesCollection) {
                IInvisibleArtifactDetector service = (IInvisibleArtifactDetector) MDFActivator.getDefault().getBundle()
                        .getBundleContext().getService(serviceReference);
                if (service != null) {
                    // The first detector that reports the object as invisible decides; the rest
                    // are not asked.
                    if (service.isInvisibleArtifact(object)) {
                        return true;
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
            Log.logException("", e);
        }
        return false;
    }

    public Collection<IInvisibleArtifactDetector> getInvisibleArtifactDetector() {
        Collection<IInvisibleArtifactDetector> serviceCollection = new ArrayList<IInvisibleArtifactDetector>();
        try {
            Collection<ServiceReference<IInvisibleArtifactDetector>> serviceReferencesCollection = MDFActivator
                    .getDefault().getBundle().getBundleContext().getServiceReferences(
                            IInvisibleArtifactDetector.class, null);
            for (ServiceReference serviceReference : serviceReferencesCollection) {
                IInvisibleArtifactDetector service = (IInvisibleArtifactDetector) MDFActivator.getDefault().getBundle()
                        .getBundleContext().getService(serviceReference);
                if (service != null) {
                    serviceCollection.add(service);
                }
            }
        } catch (InvalidSyntaxException e) {
            Log.logException("", e);
        }
        return serviceCollection;
    }

    /**
     * Any exception from the detach is logged, so operationFinished and cleanup still run
     * afterwards.
     */
    public void detachModelReferences() {
        synchronized (this) {
            operationStarted();
            try {
                try (MDFAutoCloseable closeable = execWithAuthorityManagementDisabled()) {
                    runWithNecessaryStatesForModelLoading(new ICallable<Void, Exception>() {
                        @Override
                        public Void call() throws Exception {
                            // call detachModelReferences() on all remaining MDF objects
                            for (MDFObject object : _uuid2element.values()) {
                                ((MDFObjectImpl) object).detachModelReferences();
                            }
                            // The maps are detached only after the loop above, which still
                            // iterates the values of the UUID map.
                            _uuid2element.detachModelReferences();
                            _xmiid2element.detachModelReferences();
                            _possibleFileChanges.clear();
                            // After this the container caches are null and isValid returns false;
                            // the model must not be used further.
                            _containerInstances = null;
                            _containerTypesObjects = null;
                            _valid = false;
                            _clientAccessCacheProvider.detachModelReferences();
                            _metaObjects.clear();
                            internalDetachModelReferences();
                            _summarizableListener.clear();
                            _listeners.clear();
                            _modelBridge = null;
                            // The scope handler is dereferenced without a null check, so it must
                            // be set before detaching.
                            _mdfScopeHandler.cleanup();
                            if (_defaultValueHandler != null) {
                                _defaultValueHandler.dispose();
                            }
                            // Nulled here so the later cleanup call does not dispose the handler a
                            // second time.
                            _defaultValueHandler = null;
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                Log.logException("", e);
            }
            operationFinished();
            cleanup();
        }
    }

    /**
     * Runs from both detachModelReferences and finalize, so every step must tolerate running
     * twice; the handler is nulled after dispose for that reason.
     */
    private void cleanup() {
        if (_ownershipEvaluatorServiceReference != null) {
            MDFActivator.getDefault().getBundle().getBundleContext().ungetService(_ownershipEvaluatorServiceReference);
        }
        if (modalContextTracker != null) {
            modalContextTracker.close();
        }
        if (_defaultValueHandler != null) {
            _defaultValueHandler.dispose();
        }
        _defaultValueHandler = null;
        MDFRichTextLocalDataBaseManager.closeConnection(this, false);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            cleanup();
        } finally {
            super.finalize();
        }
    }

    /**
     * Hook for subclasses, called during detach with authority management disabled, after the core
     * maps have been detached.
     */
    public void internalDetachModelReferences() {
        // do nothing
    }

    public void registerStructuredSyncChangedArtifact(MDFObject ramObject, String ramAttributeFeature, Object dbObject,
            String dbAttributeFeature, String structuredSyncIdentifier) {

        MDFUndoManager undoManager = getUndoManager();
        // Changes made while undoing are not registered for structured sync checking.
        boolean undoing = undoManager != null ? undoManager.isUndoing() : false;
        if (isStructuredSyncChecking() && !undoing) {
            IMDFStructuredSyncCheckerArtifactSet mdfStructuredSyncCheckerArtifactSet = _structuredSyncArtifactsToCheck
                    .get(structuredSyncIdentifier);
            // Sets are created lazily per identifier. An identifier with no checker gets no set,
            // so it is looked up again on every call and its artifacts are ignored.
            if (mdfStructuredSyncCheckerArtifactSet == null) {
                this.ensureStructuredSyncServices();
                IMDFStructuredSyncChecker checker = this._structuredSyncCheckers.get(structuredSyncIdentifier);
                if (checker != null) {
                    mdfStructuredSyncCheckerArtifactSet = checker.createArtifactSet();
                    _structuredSyncArtifactsToCheck.put(structuredSyncIdentifier, mdfStructuredSyncCheckerArtifactSet);
                }
            }
            if (mdfStructuredSyncCheckerArtifactSet != null) {
                // Only MDFObject or null database objects are registered; any other value is
                // silently skipped.
                if (dbObject instanceof MDFObject || dbObject == null) {
                    mdfStructuredSyncCheckerArtifactSet.registerArtifact(MDFObjectImpl
                            .getReferenceObjectForTimeSlice(ramObject), ramAttributeFeature, MDFObjectImpl
                            .getReferenceObjectForTimeSlice((MDFObject)dbObject), dbAttributeFeature);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void ensureStructuredSyncServices() {
        // Services are discovered only on first use; checkers registered later are not picked up.
        // With duplicate identifiers the last reference iterated wins.
        if (this._structuredSyncCheckers == null) {
            this._structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
            try {
                if (MDFActivator.getDefault() != null) {
                    BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
                    Collection<ServiceReference<IMDFStructuredSyncChecker>> refs = context.getServiceReferences(
                            IMDFStructuredSyncChecker.class, null);
                    if (refs != null) {
                        for (ServiceReference<IMDFStructuredSyncChecker> ref : refs) {
                            IMDFStructuredSyncChecker structuredSyncChecker = context.getService(ref);
                            _structuredSyncCheckers
                                    .put(structuredSyncChecker.getStructuredSyncIdentifier(), structuredSyncChecker);
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                // The checker map is assigned before the lookup, so after this exception later
                // calls see it as initialised and skip discovery.
                throw new MDFRuntimeException("Could not initialize structure sync service", e);
            }
        }
    }

    /**
     * A counter rather than a flag, so disabled sections nest: two nested calls raise it to 2, the
     * inner exit drops it to 1, and checking stays off until it is back at 0.
     */
    public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(
            ICallable<T_Result, T_CallException> callable) throws T_CallException {
        try {
            this._structuredSyncCheck.set(this._structuredSyncCheck.get() + 1);

            T_Result result = callable.call();
            return result;
        }
        finally {
            this._structuredSyncCheck.set(this._structuredSyncCheck.get() - 1);
        }
    }

    /**
     * Each instance raises the counter once and lowers it on close, so close exactly once and on
     * the creating thread, ideally through try-with-resources.
     */
    public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
        return new MDFAutoCloseable() {
            {
                _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
            }

            @Override
            public void close() {
                _structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
            }
        };
    }

    public boolean isStructuredSyncChecking() {
        // Only a count of exactly 0 enables checking; any other value counts as disabled.
        if (this._structuredSyncCheck.get() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasQuickAttributeAccess() {
        return false;
    }

    public boolean isValid() {
        return _valid;
    }

    /**
     * Passes the wrapper on to the check-in state and lock recording, if such recording is active.
     * @param wrapper
     */
    @Override
    public void registerMDFObjectWrapper(MDFObjectWrapper wrapper) {
        if (this._ignoreCheckInStatedAndLocksResult != null) {
            this._ignoreCheckInStatedAndLocksResult.registerMDFObjectWrapper(wrapper);
        }
    }

    public boolean isRunningWithEnsuredContext() {
        return _isRunningWithEnsuredContext.get();
    }

    @Override
    public boolean isReloadingOfEmptyRichTextsEnabled() {
        return _isReloadingOfEmptyRichTextsEnabled.get();
    }

    public boolean isReloadingOfRichTextsEnabled() {
        return _isReloadingOfRichTextsEnabled.get();
    }

    public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isReloadingOfRichTextsEnabled.get();
                // Turned off for this thread until close restores the saved value.
                _isReloadingOfRichTextsEnabled.set(false);
            }

            @Override
            public void close() {
                _isReloadingOfRichTextsEnabled.set(previousValue);
            }
        };
    }
    
    public MDFAutoCloseable execWithDisabledReloadingOfEmptyRichTexts() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isReloadingOfEmptyRichTextsEnabled.get();
                _isReloadingOfEmptyRichTextsEnabled.set(false);
            }

            @Override
            public void close() {
                _isReloadingOfEmptyRichTextsEnabled.set(previousValue);
            }
        };
    }


    public boolean isMergeOfRichTextDataBasesEnabled() {
        return _isMergeOfRichTextDataBasesEnabled.get();
    }

    public MDFAutoCloseable execWithDisabledMergeOfRichTextDatabases() {
        return new MDFAutoCloseable() {
            private Boolean previousValue;
            {
                previousValue = _isMergeOfRichTextDataBasesEnabled.get();
                _isMergeOfRichTextDataBasesEnabled.set(false);
            }

            @Override
            public void close() {
                _isMergeOfRichTextDataBasesEnabled.set(previousValue);
            }
        };
    }
    
    
    public Set<IMDFNameProvider> getMDFNameProviders() {
        if (this._mdfNameProviders == null) {
            this._mdfNameProviders = new HashSet<IMDFNameProvider>();
            try {
                if (MDFActivator.getDefault() != null) {
                    BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
                    // The name-based lookup returns null when no service matches, hence the check
                    // below.
                    ServiceReference<?>[] refs = context.getServiceReferences(
                            IMDFNameProvider.class.getName(), null);
                    if (refs != null) {
                        for (ServiceReference<?> ref : refs) {
                            IMDFNameProvider mdfNameProvider = (IMDFNameProvider) context.getService(ref);
                            if (mdfNameProvider != null) {
                                this._mdfNameProviders.add(mdfNameProvider);
                            } else {
                                // A reference whose service cannot be obtained is logged and
                                // skipped, not treated as fatal.
                                Log.errorMessage("MDFNameProvider Service could not be provided for {0}", ref
                                        .toString());
                            }
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                // The provider set is assigned before the lookup, so after this exception later
                // calls return it as it stands instead of retrying.
                throw new MDFRuntimeException(
                        "Could not initialize mdf name service (to obtain name for elements which have no native name)",
                        e);
            }
        }
        return this._mdfNameProviders;
    }
        
    public void writeModel(File targetFile, SerializationEnvironment serializationEnvironment) throws IOException {
        // Key and lightweight mode both default to false.
        writeModel(targetFile, serializationEnvironment, false, false);
    }

    public void writeModel(final File targetFile, final SerializationEnvironment serializationEnvironment, final boolean key, final boolean lightWeight) throws IOException {
        runAuthorityManagementDisabled(new ICallable<Void, IOException>() {
            @Override
            public Void call() throws IOException {
                // FileOutputStream truncates an existing file, and try-with-resources closes the
                // stream even when writing fails.
                try (ObjectOutputStream oot = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)))) {
                    writeModelInternal(oot, serializationEnvironment, key, lightWeight, true);
                }
                return null;
            }
        });
    }

    private static final String BRANCH_NAME_WHEN_NO_BRANCH = "-";

    @Override
    public void writeModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        writeModelInternal(out, environment, false, false, true);
    }

    @Override
    public void writeModelUnsafe(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        writeModelInternal(out, environment, false, false, false);
    }

    private void writeModelInternal(ObjectOutputStream out, SerializationEnvironment environment, boolean loadSafeBackup, boolean startSequences,
            boolean ensureReadonlyMode) throws IOException {
        if (!_valid) {
            throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
        }

        MDFAutoCloseable ptdm = null;
        if (_timeSliceHandler == null) {
            if (ensureReadonlyMode) {
                ptdm = execWithFullReadOnlyMode();
            }
        }
        try {
            MDFDefaultSerilizationWriter writer = new MDFDefaultSerilizationWriter(environment, out, this, loadSafeBackup, startSequences);

            out.writeLong(SERIALVERSION_ID_OUTERMOST);
            out.writeLong(getSerialVersionID());

            writer.writeWriterConfiguration();

            //mdf-oberste extent ebene (modell, version, uuid etc)
            writeModelInfo(out, environment);
            //save container-infos
            writeContainerInfo(environment, out);

            //write serial-version again, so that the reader can check it after the container infos
            out.writeLong(getSerialVersionID());

            //write a list of all references by xmiid & uuid to create required stubs
            internalWriteProxies(out, environment);

            //serialize the model
            if (repository.supportsReferenceIterator()) {
                internalWriteModel(writer);
            } else {
                internalWriteModel(out, environment);
            }

            //save the branches, we will need them after load
            writeMaps(out, environment);
            //save linked-with maps
            writeLinkedWithCache(out, environment);
        } finally {
            if (ptdm != null) {
                ptdm.close();
            }
        }
    }

    private void internalWriteProxies(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        if (!environment.isSerializeProxies()) {
            out.writeInt(0);
            return;
        }
        Set<? extends Map.Entry<?, ?>> entries = _xmiid2element.getInnerMap().entrySet();
        Set<AbstractMDFObjectProxy> proxies = new HashSet<>();
        for (Map.Entry<?, ?> entry : entries) {
            if (entry.getValue() instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) entry.getValue();

                proxies.add(proxy);
                continue;
            }
            //objects that are not saved themselves are written as proxies
            if (environment.isGenerateProxiesForMissingArtifacts() && !environment.getArtifactsToSave().isEmpty()) {
                MDFObject object = (MDFObject) entry.getValue();
                Set<MDFObject> savedArtifacts = environment.getArtifactsToSave().get(object.mdfGetClass());
                if (savedArtifacts != null && savedArtifacts.contains(object)) {
                    continue;
                }
                proxies.add(AbstractMDFObjectProxy.buildProxy(environment.getProxyTypeProvider().getProxyType(object), object.getUUID(),
                        object.getXMIID()));
            }
        }
        out.writeInt(proxies.size());
        for (AbstractMDFObjectProxy proxy : proxies) {
            out.writeShort(proxy.getSerializationIdentifier());
            out.writeUTF(proxy.getUuid());
            out.writeUTF(proxy.getXmiid());
        }
    }

    private void writeLinkedWithCache(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        if (_linkedWithCacheByAttribute == null || environment.isMergeModel()) { //mergeModel does not store linkedWithCacheInfo
            out.writeBoolean(false);
            return;
        } else {
            out.writeBoolean(true);
        }
        Set<Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attributes = _linkedWithCacheByAttribute.entrySet();

        out.writeInt(attributes.size());
        for (Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>> attrib : attributes) {
            out.writeUTF(attrib.getKey());
            Set<Map.Entry<RefClass, Map<Object, MDFObject>>> classes = attrib.getValue().entrySet();
            out.writeInt(classes.size());
            for (Map.Entry<RefClass, Map<Object, MDFObject>> clazz : classes) {
                Set<Map.Entry<Object, MDFObject>> objects = clazz.getValue().entrySet();
                out.writeUTF(clazz.getKey().refMetaObject().refGetElementName());
                out.writeInt(objects.size());
                for (Map.Entry<Object, MDFObject> object : objects) {
                    out.writeObject(object.getKey());
                    out.writeInt(environment.getObjectID(object.getValue()));
                }
            }
        }
    }

    private void readLinkedWithCache(SerializationEnvironment environment, ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (in.readBoolean()) {
            _linkedWithCacheByAttribute = new HashMap<>();
        } else {
            return;
        }
        int attributecount = in.readInt();
        for (int i = 0; i < attributecount; i++) {
            String attributename = in.readUTF();
            Map<RefClass, Map<Object, MDFObject>> classmap = new HashMap<>();
            _linkedWithCacheByAttribute.put(attributename, classmap);
            int classcount = in.readInt();
            for (int j = 0; j < classcount; j++) {
                String classname = in.readUTF();

                MDFClass clazz = _className2Proxy.get(classname);
                if (clazz == null) {
                    clazz = getMetaObjectProxyFromInterface(repository.getXMIReader().getClass4LocalName(classname).asSubclass(MDFObject.class));
                    _className2Proxy.put(classname, clazz);
                }
                int objectcount = in.readInt();
                Map<Object, MDFObject> objectmap = new HashMap<>();

                classmap.put(clazz, objectmap);
                for (int k = 0; k < objectcount; k++) {
                    objectmap.put(in.readObject(), (MDFObject) environment.getObjectForID(in.readInt()));
                }
            }
        }
    }

    private void writeModelInfo(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        out.writeUTF(mdfGetModelName());
        out.writeUTF(mdfGetModelVersion());
        out.writeUTF(environment.getModelUUID() != null ? environment.getModelUUID() : "");
        out.writeBoolean(environment.isDynamicLoadActive());
        out.writeUTF(environment.getDeltaId() != null ? environment.getDeltaId() : "");
        out.writeLong(getNextFreeNumericID());
        out.writeBoolean(_disableUUIDs);
        Set<String> activeScopeRootXMIIDs;
        if ((activeScopeRootXMIIDs = getMdfScopeHandler().getActiveScopeRootXMIIDs()) != null
                && environment.isRestoreLastActiveScopeUUID()) { //if ActiveScope UUIDs should not be stored, this will never store them
            out.writeInt(activeScopeRootXMIIDs.size());
            for (String only : activeScopeRootXMIIDs) {
                out.writeUTF(only);
            }
        } else {
            out.writeInt(0);
        }
    }

    private void writeMaps(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        Map<String, String> saveBranches;
        if (environment.getBranchUuid2NameToSave().isEmpty()) {
            saveBranches = _branchesUuid2name;
        } else {
            saveBranches = environment.getBranchUuid2NameToSave();
        }
        out.writeInt(saveBranches.size());
        for (Map.Entry<String, String> entry : saveBranches.entrySet()) {
            out.writeUTF(entry.getKey());
            if (entry.getValue() == null) {
                out.writeUTF(BRANCH_NAME_WHEN_NO_BRANCH);
            } else {
                out.writeUTF(entry.getValue());
            }
        }
    }

    private void writeContainerInfo(SerializationEnvironment environment, ObjectOutputStream out) throws IOException {
        out.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport()) {
            Map<String, MContainerType<?>> containerTypesObjects;
            Collection<MContainerInstance<?>> containerInstances;
            if (environment.getContainerTypesToSave().isEmpty()) {
                containerTypesObjects = _containerTypesObjects;
                containerInstances = getReusedContainers();
            } else {
                containerTypesObjects = environment.getContainerTypesToSave();
                containerInstances = environment.getContainerInstancesToSave();
            }
            out.writeInt(containerTypesObjects.size());
            for (Map.Entry<String, MContainerType<?>> type : containerTypesObjects.entrySet()) {
                MContainerType<?> value = type.getValue();
                out.writeInt(environment.registerContainerAndGetID(value));
                if (value.getUUID() != null) {
                    out.writeUTF(value.getUUID());
                } else {
                    out.writeUTF(type.getKey());
                }
                out.writeUTF(value.mdfGetName());
                if (value.mdfGetBranch() != null) {
                    out.writeBoolean(true);
                    out.writeUTF(value.mdfGetBranch());
                } else {
                    out.writeBoolean(false);
                }
                if (value.mdfGetRevision() != null) {
                    out.writeBoolean(true);
                    out.writeUTF(value.mdfGetRevision());
                } else {
                    out.writeBoolean(false);
                }
            }
            out.writeInt(containerInstances.size());
            for (MContainerInstance<?> inst : containerInstances) {
                int containerID = environment.registerContainerAndGetID(inst);
                out.writeInt(environment.getContainerID(inst.mdfGetContainerType()));
                out.writeInt(containerID);
                out.writeUTF(inst.getUUID());
                out.writeInt(inst.mdfGetLocalReuseSequence());
            }
        }
    }

    @Deprecated
    protected void internalWriteModel(ObjectOutputStream out, SerializationEnvironment environment) throws IOException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    protected void internalWriteModel(IMDFModelSerializationWriter writer) throws IOException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public <T_Exception extends Exception> boolean readModel(File file, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException,
            T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        try (ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return readModel(is, modelChecker, new SerializationEnvironment(), null);
        }
    }

    public <T_Exception extends Exception> boolean readModel(File file, ISerializedModelInfoChecker<T_Exception> modelChecker,
            IProgressMonitor progressMonitor) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        try (ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return readModel(is, modelChecker, new SerializationEnvironment(), progressMonitor);
        }
    }

    public <T_Exception extends Exception> boolean readModel(ObjectInputStream in, ISerializedModelInfoChecker<T_Exception> modelChecker)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
        return readModel(in, modelChecker, new SerializationEnvironment(), null);
    }

    /**
     * @return if the model info was accepted and the model was loaded
     */
    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream in, ISerializedModelInfoChecker<T_Exception> modelChecker,
            SerializationEnvironment environment, IProgressMonitor progressMonitor) throws IOException, T_Exception, ClassNotFoundException,
            MDFIncorrectSerializationException {
        long serialVersion = in.readLong();
        long serialVersionOutermostpackage = 0;
        if (SERIALVERSION_ID_OUTERMOST != serialVersion) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }
        serialVersionOutermostpackage = in.readLong();
        if (this.getSerialVersionID() != serialVersionOutermostpackage) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }

        MDFDefaultSerializationReader reader = new MDFDefaultSerializationReader(environment, in, this, progressMonitor);

        reader.readReaderConfiguration();

        ModelInfo modelInfo = readModelInfo(in);

        boolean load = checkModelInfo(modelInfo, modelChecker);
        if (!load) {
            return false;
        }
        _disableUUIDs = modelInfo.disableUUIDs;
        readFromStream(in, modelInfo, environment, reader);
        if (modelInfo.activeScopeRootXMIIDs != null && environment.isRestoreLastActiveScopeUUID()) {
            this.getMdfScopeHandler().setLastActiveScopeXMIIDs(modelInfo.activeScopeRootXMIIDs);
        }
        return true;
    }

    private void readFromStream(ObjectInputStream in, ModelInfo modelInfo, SerializationEnvironment environment, IMDFModelSerializationReader reader)
            throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        Boolean b = getIsRightsManagementActiveThreadLocal().get();
        getIsRightsManagementActiveThreadLocal().set(false);
        boolean isCheckLockState = isCheckLockState();
        setCheckLockState(false);
        _nextFreeNumericID = modelInfo.nextFreeNumericID;
        try {
            readContainerInfo(environment, in);

            if (this.getSerialVersionID() != in.readLong()) {
                throw new MDFIncorrectSerializationException("SerialversionID does not match - containers where not read correct");
            }

            internalReadProxies(environment, in);

            if (repository.supportsReferenceIterator()) {
                internalReadModel(reader);
            } else {
                internalReadModel(environment, in);
            }
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                _branchesUuid2name.put(in.readUTF(), in.readUTF().intern());
            }

            readLinkedWithCache(environment, in);
            // structured sync checker
            ensureStructuredSyncServices();
            if (isStructuredSyncChecking()) {
                for (IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
                    checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
                }
            }
        } finally {
            getIsRightsManagementActiveThreadLocal().set(b);
            setCheckLockState(isCheckLockState);
        }
    }

    private void internalReadProxies(SerializationEnvironment environment, ObjectInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            short serializationIdentifier = in.readShort();
            String uuid = in.readUTF();
            String xmiid = in.readUTF();
            if (environment.isMergeModel()) {
                if (_xmiid2element.getInnerMap().get(xmiid) == null) {
                    buildProxy(serializationIdentifier, uuid, xmiid, this);
                }
            } else {
                buildProxy(serializationIdentifier, uuid, xmiid, this); //use creation-method in this impl-object
            }
        }
    }

    static class ModelInfo {
        protected String _modelName;
        protected String modelVersion;
        protected String modelUUID;
        protected boolean dynamicLoadActive;
        protected String deltaId;
        protected long nextFreeNumericID;
        protected boolean disableUUIDs;
        public HashSet<String> activeScopeRootXMIIDs;

        private ModelInfo() {
        }
    }

    private static ModelInfo readModelInfo(ObjectInputStream in) throws IOException {
        ModelInfo ret = new ModelInfo();
        ret._modelName = in.readUTF();
        ret.modelVersion = in.readUTF();
        ret.modelUUID = in.readUTF();
        ret.dynamicLoadActive = in.readBoolean();
        ret.deltaId = in.readUTF();
        ret.nextFreeNumericID = in.readLong();
        ret.disableUUIDs = in.readBoolean();
        int activeSaveActiveScopeXMIIDsSize = in.readInt();
        for (int i = 0; i < activeSaveActiveScopeXMIIDsSize; i++) {
            if (ret.activeScopeRootXMIIDs == null) {
                ret.activeScopeRootXMIIDs = new HashSet<>(activeSaveActiveScopeXMIIDsSize);
            }
            ret.activeScopeRootXMIIDs.add(in.readUTF());
        }
        return ret;
    }

    /**
     * creates and initializes a model from a serialized cache
     */
    public static MDFOutermostPackage readFromSerializedCache(ObjectInputStream in) throws IOException, ClassNotFoundException,
            MDFIncorrectSerializationException {

        long serialVersion = in.readLong();
        long serialVersionOutermostpackage = 0;
        if (SERIALVERSION_ID_OUTERMOST != serialVersion) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }
        serialVersionOutermostpackage = in.readLong();
        SerializationEnvironment environment = new SerializationEnvironment();

        MDFDefaultSerializationReader reader = new MDFDefaultSerializationReader(environment, in, null);

        reader.readReaderConfiguration();

        ModelInfo modelInfo = readModelInfo(in);
        MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(modelInfo._modelName, modelInfo.modelVersion);

        IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(),
                metamodelIdentifier, true);

        MDFOutermostPackageImpl ret = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        reader.setOutermostPackage(ret);
        if (ret.getSerialVersionID() != serialVersionOutermostpackage) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match!");
        }

        ret.getRoots().iterator().next().mdfDeleteInContext(); //no predefined elements for serialized caches!

        ret._disableUUIDs = modelInfo.disableUUIDs;
        ret.readFromStream(in, modelInfo, environment, reader);

        return ret;
    }

    private void readContainerInfo(SerializationEnvironment environment, ObjectInputStream in) throws IOException {
        boolean hasReussableTypes = in.readBoolean();
        if (hasReussableTypes) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int containerID = in.readInt();
                String uuidExtent = in.readUTF();
                String name = in.readUTF().intern();
                String branch = null;
                if (in.readBoolean()) {
                    branch = in.readUTF().intern();
                }

                String revision = null;
                if (in.readBoolean()) {
                    revision = in.readUTF().intern();
                }
                MContainerType<?> type = _containerTypesObjects.get(uuidExtent);
                if (type == null) {
                    type = new MContainerTypeImpl<>(null, this, uuidExtent, branch, revision);
                    type.mdfSetName(name);
                    _containerTypesObjects.put(uuidExtent, type);
                }
                environment.registerContainerWithID(containerID, type);
            }
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                int typeID = in.readInt();
                int containerID = in.readInt();
                String uuid = in.readUTF();
                int localsequence = in.readInt();
                MContainerType<?> containerForID = (MContainerType<?>) environment.getContainerForID(typeID);
                MContainerInstance<?> container = _containerInstances.get(uuid);
                if (container == null) {
                    container = new MContainerInstanceImpl(null, this, uuid, localsequence);
                    _containerInstances.put(uuid, container);
                }
                environment.registerContainerWithID(containerID, container);
                containerForID.mdfAddInstance(container);
            }
        }
    }

    /**
     * A different model name or model version is an error. The optional checker can reject the
     * UUID, the dynamic-load flag or the delta id, in that order, and the first rejection returns
     * false. A null checker accepts all three.
     */
    private <T_Exception extends Exception> boolean checkModelInfo(final ModelInfo modelInfo, ISerializedModelInfoChecker<T_Exception> infoChecker) throws T_Exception, MDFIncorrectSerializationException {
        if(!mdfGetModelName().equals(modelInfo._modelName)) {
            throw new MDFIncorrectSerializationException("Different model name in serialization file");
        }
        if(!mdfGetModelVersion().equals(modelInfo.modelVersion)) {
            throw new MDFIncorrectSerializationException("Different model version in serialization file");
        }
        if (infoChecker != null) {
            if (!infoChecker.checkModelUUID(modelInfo.modelUUID)) {
                return false;
            }
        }
        if (infoChecker != null) {
            if (!infoChecker.checkDynamicLoad(modelInfo.dynamicLoadActive)) {
                return false;
            }
        }
        if (infoChecker != null) {
            if (!infoChecker.checkDeltaId(modelInfo.deltaId)) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    protected void internalReadModel(SerializationEnvironment serializationEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }
    
    protected void internalReadModel(IMDFModelSerializationReader modelSerializationReader) throws IOException, MDFIncorrectSerializationException {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    protected long getSerialVersionID() {
        throw new UnsupportedOperationException("Serialization is not supported");
    }
    
    /**
     * There is no way to clear this flag once set.
     */
    public void setTemporaryOutermost() {
    	_temporaryOutermost = true;
    }

	public boolean isTemporaryOutermost() {
		return _temporaryOutermost;
	}
	
	public boolean mdfSupportsNameUniquenessSuffix() {
		return false;
	}
	
	public void registerLostTypeForInstance(final MDFObject instance, final MDFObject lostType) {
		_instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(lostType));
	}
	
	/**
	 * Removes one lost type. The instance key is dropped once its list is empty, so any key still
	 * present has a lost type pending.
	 */
	public void unregisterLostTypeForInstance(final MDFObject instance, final MDFObject lostType) {
		final MDFObjectWrapper wrappedInstance = MDFObjectWrapper.wrap(instance);
		final List<MDFObjectWrapper> lostTypes = _instancesWithLostTypesDuringOperation.get(wrappedInstance);
		
		if (lostTypes != null) {
			lostTypes.remove(MDFObjectWrapper.wrap(lostType));
	        if(lostTypes.isEmpty()) {
	            _instancesWithLostTypesDuringOperation.remove(wrappedInstance);
	        }
		}	
	}
    
    /**
     * Should return <code>true</code> only for specialized implementations
     * which support serialization.
     */
    public boolean supportsSerialization() {
        return false;
    }

    /**
     * The lookup is by XMI id only. An existing real object is an error, and an existing proxy of
     * this kind is returned, so repeated calls give one instance.
     */
    public MDFObjectProxy createMDFObjectProxy(final String uuid, final String xmiid) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject)
            throw new MDFRuntimeException("Trying to create a proxy for an already existing MDFObject!");
        if (possibleProxyOrRealObject instanceof MDFObjectProxy)
            return (MDFObjectProxy) possibleProxyOrRealObject;
        final MDFObjectProxy proxy;
        proxy = new MDFObjectProxy(uuid, xmiid);
        addProxyToMaps(proxy);
        return proxy;
    }

    public MDFNoReadAccessProxy createNoReadAccessProxy(final String uuid, final String xmiid) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject)
            throw new MDFRuntimeException("Trying to create a proxy for an already existing MDFObject!");
        if (possibleProxyOrRealObject instanceof MDFNoReadAccessProxy)
            return (MDFNoReadAccessProxy) possibleProxyOrRealObject;
        final MDFNoReadAccessProxy proxy;
        proxy = new MDFNoReadAccessProxy(uuid, xmiid);
        addProxyToMaps(proxy);
        return proxy;
    }

    public AbstractMDFObjectProxy replaceMdfObjectByProxy(final String uuid, final String xmiid, final boolean withReadAccess) {
        return replaceMdfObjectByProxy(uuid, xmiid, Collections.<String>emptySet(), withReadAccess);
    }

    /**
     * If the entry for xmiid is already a proxy of the requested kind, it is returned unchanged.
     * For a real object, its contents are replaced first, depth first, and then the object itself.
     * Ids in additionalNotToReplaceIds keep their object, but their contents are still replaced.
     */
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(final String uuid, final String xmiid, final Set<String> additionalNotToReplaceIds, final boolean withReadAccess) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiid);
        if (possibleProxyOrRealObject instanceof MDFNoReadAccessProxy) {
            if (!withReadAccess)
                return (MDFNoReadAccessProxy) possibleProxyOrRealObject;
        }
        if (possibleProxyOrRealObject instanceof MDFObjectProxy) {
            if (withReadAccess)
                return (MDFObjectProxy) possibleProxyOrRealObject;
        }
        // A proxy of the other kind is not reused. A new one of the requested kind is built and
        // registered.
        final AbstractMDFObjectProxy proxy = withReadAccess ? new MDFObjectProxy(uuid, xmiid) : new MDFNoReadAccessProxy(uuid, xmiid);
        if (possibleProxyOrRealObject instanceof MDFObject) {
            final MDFObjectImpl object = (MDFObjectImpl) possibleProxyOrRealObject;
            for (final MDFObject containedObject : object.mdfGetElementContents()) {
                replaceMdfObjectByProxy(containedObject.getUUID(), containedObject.getXMIID(), additionalNotToReplaceIds, withReadAccess);
            }
            if (!additionalNotToReplaceIds.contains(object.getXMIID())) {
                replaceSingleMDFObjectByProxy(proxy, object);
            }
        } else
            addProxyToMaps(proxy);
        return proxy;
    }

    /**
     * References are redirected to the proxy before the object is detached and deleted, so no
     * referrer is left pointing at a deleted object.
     */
    public void replaceSingleMDFObjectByProxy(final AbstractMDFObjectProxy proxy, final MDFObject object) {
        MDFObjectUtil.replaceArtifactWithProxy(object, proxy);
        ((MDFObjectImpl) object).mdfDetach();
        object.mdfDeleteInContext();
        addProxyToMaps(proxy);
        proxy.setUnknownScopeState(true);
    }

    /**
     * Rewrites, depth first, every relation value that points at an object scheduled for removal.
     * Single values are replaced through mdfSetValue. For feature lists the entries are replaced
     * in place in the delegate.
     */
    private void replaceArtifactToUnloadWithProxy(final MDFObjectImpl object, final Map<MDFObject, MDFObjectProxy> deletedObjectToMatchingProxyMap) {
        if (object.isScheduledForRemove())
            return;
        for (final MDFRelationInfo relationInfo : object.mdfGetClass().mdfGetRelationInfos()) {
            final Object unObjectOrUnObjectList = object.mdfGetValue(relationInfo.getName());
            if (unObjectOrUnObjectList instanceof MDFObjectImpl) {
                final MDFObjectImpl unObject = (MDFObjectImpl) unObjectOrUnObjectList;
                if (unObject.isScheduledForRemove()) {
                    MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(unObject);
                    if (proxy == null) {
                        proxy = new MDFObjectProxy(unObject.getUUID(), unObject.getXMIID());
                        deletedObjectToMatchingProxyMap.put(unObject, proxy);
                    }
                    object.mdfSetValue(relationInfo.getName(), proxy);
                }

            } else if (unObjectOrUnObjectList instanceof MDFFeatureListImpl) {
                final MDFFeatureListImpl unObjectList = (MDFFeatureListImpl) unObjectOrUnObjectList;
                // A list with no delegate is skipped.
                final List beforeCoercionDelegate = unObjectList.getDelegate();
                if (beforeCoercionDelegate != null) {
                    boolean antiCoercionListAffected = false, antiCoercionListHasProxiesOnly = true;
                    // The delegate is edited through the iterator so that positions in the list
                    // are kept.
                    for (final ListIterator<Object> iterator = beforeCoercionDelegate.listIterator(); iterator.hasNext();) {
                        final Object antiCoercionListEntry = iterator.next();
                        if (antiCoercionListEntry instanceof MDFObjectImpl && ((MDFObjectImpl) antiCoercionListEntry).isScheduledForRemove()) {
                            antiCoercionListAffected = true;
                            final MDFObject remoteObject = (MDFObject) antiCoercionListEntry;
                            MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(remoteObject);
                            if (proxy == null) {
                                proxy = new MDFObjectProxy(remoteObject.getUUID(), remoteObject.getXMIID());
                                deletedObjectToMatchingProxyMap.put(remoteObject, proxy);
                            }
                            iterator.set(proxy);

                        } else {
                            antiCoercionListHasProxiesOnly = false;
                        }
                    }
                    // HasProxies is set as soon as one entry was replaced. HasMDFObject is cleared
                    // only when every entry of the delegate was replaced in this pass. An entry
                    // that was already a proxy counts as not replaced.
                    if (antiCoercionListAffected) {
                        unObjectList.setHasProxies(true);
                        if (antiCoercionListHasProxiesOnly)
                            unObjectList.setHasMDFObject(false);
                    }
                }
            }
        }
        for (final MDFObject containedObject : object.mdfGetElementContents()) {
            replaceArtifactToUnloadWithProxy((MDFObjectImpl) containedObject, deletedObjectToMatchingProxyMap);
        }
    }

    /**
     * Unloads the given objects. References to them from the model are turned into proxies, one
     * proxy per object. The returned collection holds only proxies created while rewiring
     * references, not those created further down for objects nobody referenced.
     */
    public Collection<MDFObjectProxy> unload(final Collection<MDFObject> unloadMdfObjects, final boolean createProxies) {
        // Every object is flagged before any rewiring starts, so the walk below sees the whole
        // unload set. Reuses of an unloaded object that are not unloaded themselves are marked as
        // invisible reuses.
        for (final MDFObject object : unloadMdfObjects) {
            ((MDFObjectStateFlags) object).setScheduledForRemove(true);
            for (final MDFObject reUsedObject : MDFObjectUtil.getReUsesOfObject(object, false)) {
                if (!((MDFObjectStateFlags) reUsedObject).isScheduledForRemove())
                    ((MDFObjectStateFlags) reUsedObject).setInvisibleReuse(true);
            }
        }
        final Map<MDFObject, MDFObjectProxy> deletedObjectToMatchingProxyMap = new HashMap<MDFObject, MDFObjectProxy>();
        // The walk starts at the roots and skips flagged subtrees, so references held inside an
        // unloaded object are not rewritten.
        for (final MDFObject object : getRoots()) {
            replaceArtifactToUnloadWithProxy((MDFObjectImpl) object, deletedObjectToMatchingProxyMap);
        }
        for (final MDFObject object : unloadMdfObjects) {
            // A proxy from the rewiring pass is reused, so referrers and the maps share one
            // instance. An unreferenced object gets a proxy only when createProxies is set.
            MDFObjectProxy proxy = deletedObjectToMatchingProxyMap.get(object);
            if (proxy == null && createProxies) {
                proxy = new MDFObjectProxy(object.getUUID(), object.getXMIID());
            }
            // Objects already removed are not removed a second time. Model references are detached
            // in either case.
            if (!object.refIsRemoved())
                ((MDFObjectImpl) object).internalRedoRemove();
            ((MDFObjectImpl) object).detachModelReferences();
            if (proxy != null) {
                addProxyToMaps(proxy);
                proxy.setUnknownScopeState(true);
            }
        }
        return deletedObjectToMatchingProxyMap.values();
    }

    /**
     * The old key is removed before the id changes. Re-registering then maps only the new UUID,
     * and the old key does not linger.
     */
    public void changeProxyUuid(final AbstractMDFObjectProxy proxy, final String newUuid) {
        final String oldUuid = proxy.getUuid();
        _uuid2element.getInnerMap().remove(oldUuid);
        proxy.changeUuid(newUuid);
        addProxyToMaps(proxy);
        enlistUndoProxyChangeId("changeProxyUuid", proxy, newUuid, oldUuid);
    }

    public void changeProxyXmiId(final AbstractMDFObjectProxy proxy, final String newXmiId) {
        final String oldXmiId = proxy.getXmiid();
        _xmiid2element.getInnerMap().remove(oldXmiId);
        proxy.changeXmiId(newXmiId);
        addProxyToMaps(proxy);
        enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiId, oldXmiId);
    }

    /**
     * Undo calls the same method again with the old id, and redo calls it with the new id. The
     * reflective lookup needs the method name and its parameter types to match exactly. Any
     * failure here is only logged, and the id change stays in place.
     */
    private void enlistUndoProxyChangeId(final String methodName, final AbstractMDFObjectProxy proxy, final String newId, final String oldId) {
        final MDFUndoManager manager = getUndoManager();
        if (manager != null && isUndoable()) {
            try {
                final Method method = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, AbstractMDFObjectProxy.class, String.class);
                manager.enlistUndo(new MDFUndoableMethodInvocation(this, method, new Object[] { proxy, oldId }, method, new Object[] { proxy, newId }, isCheckAccess(), isMerging()));
            } catch (final Exception e) {
                Log.logException("", e);
            }
        }
    }

    /**
     * Returns null both when nothing is mapped and when the entry is a real object.
     */
    public AbstractMDFObjectProxy getProxy(final String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy)
            return (AbstractMDFObjectProxy) possibleProxyOrRealObject;
        return null;
    }

    /**
     * Only entries in the UUID map are visited. Proxies are also marked with an unknown scope
     * state, but real objects are not.
     */
    public void internalDeactivateScopeFlagForAllObjects() {
        for (final Object object : _uuid2element.getInnerMap().values()) {
            if (object instanceof MDFObject) {
                ((MDFObjectStateFlags) object).setInScope(false);
                ((MDFObjectStateFlags) object).setInScopeBoundary(false);
            } else if (object instanceof AbstractMDFObjectProxy) {
                ((AbstractMDFObjectProxy) object).setInScope(false);
                ((AbstractMDFObjectProxy) object).setInScopeBoundary(false);
                ((AbstractMDFObjectProxy) object).setUnknownScopeState(true);
            }
        }
    }

    /**
     * The raw entry is returned: a real object, a proxy, or null.
     */
    public Object getUnresolvedObjectByXmiid(String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        return possibleProxyOrRealObject;
    }

    public AbstractMDFObjectProxy getProxyByUuid(final String uuid) {
        final Object possibleProxyOrRealObject = _uuid2element.getInnerMap().get(uuid);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy)
            return (AbstractMDFObjectProxy) possibleProxyOrRealObject;
        return null;
    }

    /**
     * Deleting by XMI id and by UUID call each other, and each removes its own key before the
     * call. The second call therefore finds its key gone and stops, so one call clears both maps.
     * An entry that is a real object is left alone.
     */
    public void deleteProxy(final String xmiId) {
        final Object possibleProxyOrRealObject = _xmiid2element.getInnerMap().get(xmiId);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) possibleProxyOrRealObject;
            final String uuid = proxy.getUuid();
            _xmiid2element.getInnerMap().remove(xmiId);
            deleteProxyByUuid(uuid);
        }
    }

    public void deleteProxyByUuid(final String uuid) {
        final Object possibleProxyOrRealObject = _uuid2element.getInnerMap().get(uuid);
        if (possibleProxyOrRealObject instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) possibleProxyOrRealObject;
            final String xmiId = proxy.getXmiid();
            _uuid2element.getInnerMap().remove(uuid);
            deleteProxy(xmiId);
        }
    }

	public IResultStatus<ModelMetadataIndex> checkStructuredSync() {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			// These loops rely on ensureStructuredSyncServices having filled
			// _structuredSyncCheckers, which starts as null. Null results are skipped. With no
			// checkers, the combined status is empty.
			checkerResultStatus = checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
			if (checkerResultStatus != null) {
				multiResultStatus.add(checkerResultStatus);
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	/**
	 * Runs only the checkers with a matching identifier, and their results are discarded.
	 */
	public void checkStructuredSync( String structuredSyncIdentifier ) {
		ensureStructuredSyncServices();
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			if ( checker.getStructuredSyncIdentifier().equals( structuredSyncIdentifier ) ) {
				checker.checkOutermostPackage(this, getOutermostPackageStates().locked);
			}
		}
		
	}
	
	/**
	 * 
	 * @param mdfArtifacts collection of all artifacts to be checked.
	 * @return the combined status of all structured sync checkers.
	 */
	public IResultStatus<ModelMetadataIndex> checkStructuredSyncForArtifacts(final Collection<? extends RefObject> mdfArtifacts ) {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			
			// Each checker gets its own fresh artifact set holding all given artifacts.
			final IMDFStructuredSyncCheckerArtifactSet artifactSet = checker.createArtifactSet();
			//register all artifacts
			for(RefObject refArtifact : mdfArtifacts ) {
				// Every artifact must be an MDFObject, or the cast fails.
				artifactSet.registerArtifact( (MDFObject)refArtifact, null, null, null);
			}
			checkerResultStatus = checker.checkArtifactSet(artifactSet, getOutermostPackageStates().locked);
			if (checkerResultStatus != null) {
				multiResultStatus.add(checkerResultStatus);
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	/**
	 * 
	 * @param mdfArtifacts collection of all artifacts to be checked.
	 * @return the combined status of the matching structured sync checkers.
	 */
	public IResultStatus<ModelMetadataIndex> checkStructuredSyncForArtifacts( final String structuredSyncIdentifier, final Collection<? extends RefObject> mdfArtifacts ) {
		ensureStructuredSyncServices();
		
		IResultStatus<ModelMetadataIndex> checkerResultStatus;
		final MultiResultStatus<ModelMetadataIndex> multiResultStatus = MultiResultStatus.create("",  null);
		
		//call structured sync checkers one by one:
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			
			if ( checker.getStructuredSyncIdentifier().equals( structuredSyncIdentifier) ) {
				final IMDFStructuredSyncCheckerArtifactSet artifactSet = checker.createArtifactSet();
				//register all artifacts
				for(final RefObject refArtifact : mdfArtifacts ) {
					artifactSet.registerArtifact( (MDFObject)refArtifact, null, null, null);
				}
				checkerResultStatus = checker.checkArtifactSet(artifactSet, getOutermostPackageStates().locked);
				if (checkerResultStatus != null) {
					multiResultStatus.add(checkerResultStatus);
				}
			}
				
		}
		
		return multiResultStatus;
		
	}
	
	public boolean deniedByStrucuturedSync(final MDFObject target, final MDFRelationInfo relationInfo, final String targetXmiid ) {
		ensureStructuredSyncServices();
				
		boolean denied = false;
		
		// Stops at the first checker that denies. With no checkers, nothing is denied.
		for(final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			final boolean checkerDeniedClone = checker.denyCloneExternalRelation(target, relationInfo, targetXmiid);
			if ( checkerDeniedClone ) {
				denied = true;
				break;
			}
		}
		
		return denied;		
	}
	
	public Collection<IMContainerStructuredSync>getContainerStructuredSyncServices() {
		// The services are looked up once and cached. Without an activator, an empty set is cached
		// and the lookup is not retried.
		if (_containerStructuredSync == null) {
			_containerStructuredSync = new HashSet<IMContainerStructuredSync>();
			if (MDFActivator.getDefault() != null) {
				final BundleContext ctx = MDFActivator.getDefault().getBundle().getBundleContext();
				try {
					final Collection<ServiceReference<IMContainerStructuredSync>> refs = ctx.getServiceReferences(IMContainerStructuredSync.class, null);
					if (refs != null) {
						for (ServiceReference<IMContainerStructuredSync> ref : refs) {
							final IMContainerStructuredSync containerStructuredSync = ctx.getService(ref);
							_containerStructuredSync.add(containerStructuredSync);
						}
					}
					} catch (InvalidSyntaxException e) {
						throw new MDFRuntimeException("could not initialize container structured sync", e);
					}
				}
			}
    	
    	return _containerStructuredSync;
    }

	@Override
	public Set<String> getNsURIs(){
		// The set is created lazily with one default URI. The field itself is returned, so changes
		// by callers persist.
		if (_nsURIs == null) {
			_nsURIs = new HashSet<String>();
			_nsURIs.add("omg.org/UML/1.4");
		}
		return _nsURIs;
	}

	@Override
	/**
	 * Always returns false. Namespaces are not supported.
	 */
	public boolean hasNamespaceSupport() {
		return false;
	}	
	
	private void initializeMetadataTracker() {
		_metamodelIdentifier = new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());
		String filter = MessageFormat.format("(&(objectClass={0})(metamodel={1}))", IMetamodelMetadata.class.getName(), getMetaModelName());
		try {
			FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException exception) {
			Log.logException("", exception);
		}
		
		new DefaultMetamodeldataServiceTrackerCustomizer(_metamodelIdentifier);
	}
	
	/**
	 * Returns NONFUNCTIONAL when no metadata is set, because instanceof is false for null.
	 */
	public DomainMetaClassType getDomainMetaClassType( final String metaClassName ) {
		DomainMetaClassType dmcType = DomainMetaClassType.NONFUNCTIONAL;
		final IMDFMetamodelMetadata modelMetaData = _metaData;
		if (modelMetaData instanceof IMDFMetamodelMetadata) {
			IMetamodelIdentifier modelMetamodelIdentifier = _metamodelIdentifier != null ? _metamodelIdentifier : new MetamodelIdentifier(getMetaModelName(), getMetaModelVersion());
				
			// The properties are read at most once. A file that is missing or unreadable leaves an
			// empty cache, so later calls use the metamodel metadata and never look for the file
			// again.
			if (_domainMetaClassProperties == null) {
				_domainMetaClassProperties = new Properties();
				//check from file in this model
				if (modelMetaData.getDomainMetaClassesClass() != null) {
	                final Collection collMdfFile = MDFObjectUtil.getAllOfType(this, modelMetaData.getDomainMetaClassesClass());
	                // The file is used only when exactly one artifact of the domain meta class
	                // type exists.
	                if (collMdfFile.size() == 1) {
	                    final IResultStatus rs = ((MDFFile) collMdfFile.iterator().next()).getFile().getLocalCopy();
		                    if(rs != null) {
		                        final Object obj = rs.getResult();
		                    if(obj != null) {
		                        try {
		                            _domainMetaClassProperties.load( new FileInputStream((File)obj) );
		                            Log.logInfoText(new StringBuilder("DomainMetaClasses properties read for ").append(modelMetamodelIdentifier.toString()).toString());
	                            String nameAndVersion = _domainMetaClassProperties.getProperty( "metamodel.nameversion", "" );
	                            String fileContentMetamodelNameAndVersion = new StringBuilder().append( modelMetamodelIdentifier.getId() ).append(":").append( modelMetamodelIdentifier.getVersion() ).toString();
	                            // The expected value is id:version. For example, an identifier
	                            // with id X and version 1.0 expects metamodel.nameversion=X:1.0. A
	                            // mismatch is only logged, and the properties are still used.
	                            if (!nameAndVersion.equals( fileContentMetamodelNameAndVersion )) {
	                                Log.errorMessage( vellavex.mdf.mmregistry.Messages.getString( "MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", ((File) obj).getPath(), nameAndVersion, fileContentMetamodelNameAndVersion   ) );
	                            }
		                        } catch (IOException e) {
	                            Log.logException(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e);
		                        }
	                    }
	                    }	                    
	                }                
				}
			}				
			
			// Once the file has any entries, it alone decides, and the metadata is not consulted.
			if (!_domainMetaClassProperties.isEmpty()) {
				//if file exists: check there first
				String s = _domainMetaClassProperties.getProperty(metaClassName, "nonfunctional");
				// The match is case-sensitive. Foo=functional gives FUNCTIONAL, while
				// Foo=Functional or a missing Foo gives NONFUNCTIONAL.
				switch(s) {
					case "functional": dmcType = DomainMetaClassType.FUNCTIONAL; break;
					default: dmcType = DomainMetaClassType.NONFUNCTIONAL; break;
				}
			} else {			
				//check from metamodel metadata.
				dmcType = modelMetaData.getDomainMetaClassType(metaClassName, modelMetamodelIdentifier);
			}			
		}

		return dmcType;
	}

    /**
     * close() here declares no checked exception, so it can be used in try-with-resources without
     * a catch clause.
     */
    public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {

        @Override
        public void close();

        /**
         * This command is used to write the current x-time slice
         *
         * @throws MDFCommitTimeSliceException
         */
        public void commit() throws MDFCommitTimeSliceException;

        /**
         * This command is used to write the current x-time slice
         *
         * @param modelSequence The model sequence of the data store e.g. the version, changeset or ...
         * @throws MDFCommitTimeSliceException
         */
        public void commit(int modelSequence) throws MDFCommitTimeSliceException;}

    @Override
    public XMI11ReaderSAX2 getXMIReader() {
        // Created lazily from an empty name and linked back to this repository.
        // clearXmiReaderWriter forces a fresh instance on next use.
        if (_xmiReader == null) {
            _xmiReader = (XMI11ReaderSAX2) getXMIReader("");
            _xmiReader.repository = this;
        }
        return _xmiReader;
    }

    @Override
    public XMI11WriterSAX2 getXMIWriter() {
        if (_xmiWriter == null) {
            _xmiWriter = (XMI11WriterSAX2) getXMIWriter("");
            _xmiWriter.repository = this;
        }
        return _xmiWriter;
    }

    @Override
    public void clearXmiReaderWriter() {
        _xmiReader = null;
        _xmiWriter = null;
    }

    @Override
    public boolean isDelayedCheckout() {
        // Delayed checkout needs both the state flag and a database that reports branch support.
        return getOutermostPackageStates().delayedCheckout && (getDB() != null && getDB().getDatabaseSupportKnowledge().hasBranchSupport());
    }

    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        // Created on first use. Duplicates are not filtered, so a listener added twice stays
        // registered once after a single remove.
        if (_operationStartedFinishedListener == null)
            _operationStartedFinishedListener = new ArrayList<>(2);

        _operationStartedFinishedListener.add(listener);
    }

    public void removeOperationStartedFinishedListener(
            IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener != null)
            _operationStartedFinishedListener.remove(listener);
    }

    public boolean isInCleanupState() {
        // The cleanup state is the readOnly flag of the package states.
        return getOutermostPackageStates().readOnly;
    }

    public void checkFreeMemoryForArtifactCreation(long newArtifactSize) {
        // Without a watermark no memory check is made.
        if (_memoryHighWatermark != null)
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(newArtifactSize);
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark) {
        _memoryHighWatermark = memoryHighWatermark;
    }

    public long getAllObjectsCount() {
        return _uuid2element.getAllObjectsCount();
    }

    /**
     * This is a stored value set from outside, not derived from the uuid cache like
     * getAllObjectsCount.
     */
    public long getAllObjectsCountStatic() {
        return _allObjectsCountStatic;
    }

    public void setAllObjectsCountStatic(long static_count) {
        _allObjectsCountStatic = static_count;
    }

    public long getLoadedObjectsCount() {
        return _uuid2element.getLoadedObjectsCount();
    }

    public void setNewXmiidPrefix(String prefix) {
        _newXmiidPrefix = prefix;
    }

    /**
     * registers a container type whose instances are checked against its root type when the operation finishes
     */
    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> destinationRootType) {
        // The operation check applies only when an undo manager exists. Without one, registration
        // is accepted at any time.
        if ((_undoManager != null) && !hasOpenOperation())
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!");

        // checkForInvalidContainerTypes nulls the set after each run, so it is recreated on the
        // next registration.
        if (_containerTypesToCheckInOperationFinished == null)
            _containerTypesToCheckInOperationFinished = new HashSet<>();
        _containerTypesToCheckInOperationFinished.add(destinationRootType);
    }

    private void checkForInvalidContainerTypes() {
        // Each instance of every registered type is cast to that type's root type. The set is
        // cleared in finally even if a cast throws, so each registration is checked at most once.
        if (_containerTypesToCheckInOperationFinished != null)
            try {
                for (MContainerType<?> containerType : _containerTypesToCheckInOperationFinished) {
                    for (MContainerInstance containerInstance : containerType.mdfGetInstances())
                        containerInstance.castTo(containerType.mdfGetRootType());
                }
            } finally {
                _containerTypesToCheckInOperationFinished = null;
            }
    }

    public void enlistAutoValueSet(MDFTag autoValue, MDFObject object, String attributeName) {
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<>();
        }
        Map<MDFObject, List<String>> obj2attr = _autoValue2MDFObjectsAutoValueAttribute.get(autoValue);
        if (obj2attr == null) {
            obj2attr = new HashMap<>();
            _autoValue2MDFObjectsAutoValueAttribute.put(autoValue, obj2attr);
        }
        List<String> attributes = obj2attr.get(object);
        if (attributes == null) {
            attributes = new ArrayList<>(1);
            obj2attr.put(object, attributes);
        }
        // The same attribute may be listed twice for one object. Every setter is then called once
        // per listing.
        attributes.add(attributeName);
    }

    protected void processAutoValues() {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> obj2attr_entry : _autoValue2MDFObjectsAutoValueAttribute.entrySet()) {
                final MDFTag avObject = obj2attr_entry.getKey();
                for (Map.Entry<MDFObject, List<String>> attr_entry : obj2attr_entry.getValue().entrySet()) {
                    final MDFObject object = attr_entry.getKey();
                    // Objects removed since enlistment are skipped. Each remaining attribute is
                    // passed to every registered setter.
                    if (!object.refIsRemoved()) {
                        for (String attributeName : attr_entry.getValue()) {
                            for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(object, attributeName, avObject);
                            }
                        }
                    }
                }
            }
        }
        // Clearing happens only after all setters have run. Enlistments made later start a new
        // map.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    public Set<IMDFAutoValueSetter> getAutoValueSetters() {
        ensureAutoValueSettersInitialized();
        return _autoValueSetters;
    }

    private void ensureAutoValueSettersInitialized() {
        if (_autoValueSetters == null) {
            // The set is assigned before the lookup. Without an activator, for example outside
            // OSGi, it stays empty and no auto values are set. A failing lookup is not retried
            // either.
            _autoValueSetters = new HashSet<>();
            if (MDFActivator.getDefault() != null) {
                // fetch the auto value setter service
                try (IShortTermedServiceUse<IMDFAutoValueSetter> serviceUse = new MandatoryOSGiServiceUse<>(getClass(),
                        IMDFAutoValueSetter.class)) {
                    IMDFAutoValueSetter autoValueSetter = serviceUse.getService();
                    _autoValueSetters.add(autoValueSetter);
                }
            }
        }
    }

    @Override
    public boolean isVolatileAttribute(String attributeName) {
        if (MDFObjectImpl.getVolatileAttributeNames().contains(attributeName))
            return true;
        return getBridge().isVolatileAttribute(attributeName);
    }

    /**
     * @param identifier
     * @param uuid
     * @param iD
     * @param outermostPackage
     * @return a MDFObject proxy or a resolving proxy for a given object specified by the identfier, the uuid, the iD and the outermost package.
     */
    public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String iD, MDFOutermostPackageImpl outermostPackage) {
        // 1 yields a no-read-access proxy and 2 a regular object proxy. Any other identifier
        // throws, naming uuid and xmi id.
        if (identifier == 1) {
            return outermostPackage.createNoReadAccessProxy(uuid, iD);
        } else if (identifier == 2) {
            return outermostPackage.createMDFObjectProxy(uuid, iD);
        } else {
            throw new RuntimeException(MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}", uuid, iD, identifier));
        }

    }

    void registerNewArtifactForMarkerAttributeReset(MDFObject newArtifact) {
        // if marker attributes are not active, no need to register anything here
        if (isMarkerAttributeSettingEnabled(null)) {
            if (_newlyCreatedArtifacts == null)
                _newlyCreatedArtifacts = new HashSet<>();

            _newlyCreatedArtifacts.add(newArtifact);
        }
    }

    private void resetMarkerAttributesForNewArtifacts() {
        // The finally clears the registered artifacts on every path, including the early return
        // below. Artifacts registered while the undo manager is not executing are dropped, not
        // kept for a later run.
        try {
            // only reset while the undo manager is executing
            if ((_undoManager == null) || !_undoManager.isExecuting())
                return;
            // do not reset while marker removal is disabled
            if ((!getOutermostPackageStates().validating) && (_newlyCreatedArtifacts != null)) {
                // Resetting markers on new objects is not itself recorded as a change while this
                // scope is open.
                try (MDFAutoCloseable disableChangeDocumentation = execWithChangeDocumentationDisabled()) {

                    for (MDFObject newObject : this._newlyCreatedArtifacts) {
                        // skip removed objects and objects of illegal model changes
                        if (!newObject.mdfIsRemoved() && ((_database == null) || !_database.isNoNewObjectIfIllegalModelChange(newObject))) {
                            for (MarkerAttributeTag tag : repository.getMarkerAttributeTags()) {
                                if (tag.isResetOnNew())
                                    newObject.mdfResetAllMarkerAttributes(tag.getMarker());
                            }
                        }
                    }

                }
            }
        } finally {
            // always clean
            _newlyCreatedArtifacts = null;
        }
    }

    /**
     * the marker attribute tags of this repository; none by default
     */
    @Override
    public Set<MarkerAttributeTag> getMarkerAttributeTags() {
        // By default there are no tags, so resetMarkerAttributesForNewArtifacts resets nothing.
        return Collections.emptySet();
    }

    @Override
    public MarkerAttributeTag getMarkerTag(String tag) {
        return null;
    }

    public MDFAutoCloseable execWithDisabledMarkerAttributeSetting() {
        // The flag is a ThreadLocal, so only the calling thread stops setting markers. close()
        // restores the previous value rather than false, so nested scopes unwind correctly.
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableAllMarkerSetting.set(_oldValue);
            }

            // _oldValue is declared before the initializer block, and field initializers and
            // instance blocks run in textual order. The previous value is therefore captured
            // before it is set to true. Swapping the two would make close() restore true instead
            // of the caller's value.
            private boolean _oldValue = _disableAllMarkerSetting.get();
            {
                _disableAllMarkerSetting.set(true);
            }
        };
    }

    public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableDefaultAttributeMarkerSetting.set(_oldValue);
            }

            private boolean _oldValue = _disableDefaultAttributeMarkerSetting.get();
            {
                _disableDefaultAttributeMarkerSetting.set(true);
            }
        };
    }

    public MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                _disableChangedMarkerSetting.set(_oldValue);
            }

            private boolean _oldValue = _disableChangedMarkerSetting.get();
            {
                _disableChangedMarkerSetting.set(true);
            }
        };
    }

    /**
     * sets the validating state to true, which disables the marker attribute reset of newly created artifacts
     */
    public MDFAutoCloseable execWithDisabledMarkerRemovalSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                getOutermostPackageStates().validating = _oldValue;
            }

            // Same capture-then-set order as the other scopes. While open, validating is true,
            // which makes resetMarkerAttributesForNewArtifacts skip the reset.
            private boolean _oldValue = getOutermostPackageStates().validating;
            {
                getOutermostPackageStates().validating = true;
            }
        };
    }

    public boolean isMarkerAttributeSettingEnabled(String tag) {
        if (_disableAllMarkerSetting.get()) {
            return false;
        }
        // Only the exact tags "ChangedMarker" and "DefaultMarker" consult their own flags. Any
        // other tag, including null, is governed by the global flag and the database alone.
        if ("ChangedMarker".equals(tag) && this._disableChangedMarkerSetting.get()) {
            return false;
        }
        if ("DefaultMarker".equals(tag) && this._disableDefaultAttributeMarkerSetting.get()) {
            return false;
        }
        // If there is no database or no support knowledge, marker setting counts as supported.
        if ((_database != null) && (_database.getDatabaseSupportKnowledge() != null) && !_database.getDatabaseSupportKnowledge().hasMarkerAttributeSupport()) {
            return false;
        }
        return true;
    }

    /**
     * Enable the marker attribute setting.
     */
    public MDFAutoCloseable execWithMarkerAttributeSetting() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // Marker attribute setting is tracked in the closed flag of the package states.
                // isMarkerAttributeSetting reads the same flag.
                getOutermostPackageStates().closed = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().closed;
            {
                getOutermostPackageStates().closed = true;
            }
        };
    }

    public boolean isMarkerAttributeSetting() {
        return getOutermostPackageStates().closed;
    }

    public Object getDefaultValue(MDFObject object, String attributeName) {

        // don't create default values while default value services are disabled
        if ((object != null) && (attributeName != null) && !getOutermostPackageStates().committing) {
            // check attribute type
            Class<?> attributeType = null;
            try {
                // An unknown feature name raises IllegalArgumentException. It is turned into a
                // null default, so the three-argument overload is never reached.
                attributeType = object.mdfGetFeatureType(attributeName);
            } catch (IllegalArgumentException e) {
                // no such feature, ignore
                return null;
            }
            return getDefaultValue(object, attributeName, attributeType);
        }

        return null;
    }

    public Object getDefaultValue(MDFObject object, String attributeName,
                                  Class<?> attributeType) {

        // don't create default values while default value services are disabled
        if ((object != null) && (attributeName != null) && !getOutermostPackageStates().committing) {
            // only for the default metamodel
            if ((getBridge() != null) && getBridge().getMetamodelIdentifier().isDefault()) {
                // The handler is cached once found. While the metadata returns null, the lookup is
                // repeated on every call. _metaData must be set before a default-metamodel bridge
                // asks for defaults.
                if (_defaultValueHandler == null) {
                    _defaultValueHandler = _metaData.getDefaultValueHanlder(this);
                }
                if (_defaultValueHandler != null) {
                    return _defaultValueHandler.getDefaultValue(object, attributeName, attributeType);
                }
            }
        }

        return null;
    }

    /**
     * This can be used to disable default value services.
     */
    public MDFAutoCloseable execWithDisabledDefaultValueServices() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // The committing flag doubles as the switch for default value services. Both
                // getDefaultValue variants return null while it is set.
                getOutermostPackageStates().committing = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().committing;
            {
                getOutermostPackageStates().committing = true;
            }
        };
    }

    public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result object, boolean autoCreate) {
        checkTimeSliceActive();
        return _timeSliceHandler.getShadowArtifact(object, autoCreate);
    }

    @Override
    public void enableTimeSliceMode(long modelSequence) {
        // A second call while a handler exists is ignored, including its model sequence and mode.
        if (!isTimeSliceActive())
            _timeSliceHandler = new MDFTimeSliceHandler(modelSequence);
    }

    public void enableTimeSliceMode(long modelSequence, boolean parallelWrite) {
        if (!isTimeSliceActive())
            _timeSliceHandler = new MDFTimeSliceHandler(modelSequence, parallelWrite ? MDFTimeSliceHandler.TimeSliceMode.PARALLEL_WRITE : MDFTimeSliceHandler.TimeSliceMode.SEQUENTIAL_WRITE);
    }

    @Override
    public boolean reserveExistingModelSequence(long modelSequenceNumber,
                                                String artifactSequenceOwner) {
        checkTimeSliceActive();
        // A non-null result from the handler means the reservation succeeded.
        if (_timeSliceHandler.reserveExistingModelSequence(modelSequenceNumber, artifactSequenceOwner) != null)
            return true;
        return false;
    }

    @Override
    public void reserveExistingModelSequence(long existingModelSequenceNumber) {
        checkTimeSliceActive();
        _timeSliceHandler.reserveExistingModelSequence(existingModelSequenceNumber);
    }

    @Override
    public long getTimeSliceForReservationOwnerId(String artifactSequenceOwner) {
        checkTimeSliceActive();
        return _timeSliceHandler.getTimeSliceForReservationOwnerId(artifactSequenceOwner);
    }

    @Override
    public void removeReservationOwnerId(String artifactSequenceOwner) {
        checkTimeSliceActive();
        _timeSliceHandler.removeReservationOwnerId(artifactSequenceOwner);
    }

    @Override
    public boolean isTimeSliceActive() {
        if (_timeSliceHandler != null)
            return true;
        return false;
    }

    public void checkTimeSliceActive() {
        if (!isTimeSliceActive())
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceMode(boolean isReadTransaction, long modelSequenceNumber) {
        // A read request inside an open read transaction is rejected. Any other nesting falls
        // through to the branch below and joins the outer transaction.
        if (isReadTransaction && hasOpenTimeSliceReadTransaction())
            throw new MDFInvalidTimeSliceException("Time slice write transaction could not be executed inside a time slice read transaction!");
        // No nested transaction is opened here. A DefaultTimeSliceTransaction is returned so the
        // caller still has an object to close in try-with-resources.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            return new DefaultTimeSliceTransaction();
        } else {
            if (isReadTransaction) {
                return execWithTimeSliceWrite(modelSequenceNumber);
            } else {
                return execWithTimeSliceRead(modelSequenceNumber);
            }
        }
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceRead() {
        // -1L is passed as the model sequence when the caller gives none.
        return execWithTimeSliceRead(-1L);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long modelSequence) {
        checkTimeSliceActive();
        // Unlike execWithTimeSliceMode, this throws on any nesting, read or write.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
        }
        return _timeSliceHandler.execWithTimeSliceRead(modelSequence);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite() {
        return execWithTimeSliceWrite(-1L);
    }

    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long modelSequence) {
        checkTimeSliceActive();
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!");
        }
        return _timeSliceHandler.execWithTimeSliceWrite(modelSequence);
    }

    public void commitTimeSlice() throws MDFCommitTimeSliceException {
        checkTimeSliceActive();

        // Without an open write transaction the commit does nothing and does not throw.
        if (repository.hasOpenTimeSliceWriteTransaction()) {
            _timeSliceHandler.commit();
        }
    }

    public void commitTimeSlice(long modelSequenceNumber) throws MDFCommitTimeSliceException {
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            _timeSliceHandler.commit(modelSequenceNumber);
        }
    }

    public boolean mdfSupportsTimeSlice() {
        return false;
    }

    public boolean isAllowedReadOnlyChange() {
        // While the flag is false, the system property "allowFactorySettingModification" is read
        // on each call. Once it is true, the flag stays true until an enclosing
        // execWithAllowedReadOnlyChange scope restores its captured value.
        if (!getOutermostPackageStates().rollingBack)
            getOutermostPackageStates().rollingBack = Boolean.getBoolean("allowFactorySettingModification");
        return getOutermostPackageStates().rollingBack;
    }

    // allow factory setting modifications
    public MDFAutoCloseable execWithAllowedReadOnlyChange() {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                getOutermostPackageStates().rollingBack = _oldValue;
            }

            private boolean _oldValue = getOutermostPackageStates().rollingBack;
            {
                getOutermostPackageStates().rollingBack = true;
            }
        };
    }

    /**
     * marks the repository as merging until closed
     */
    public MDFAutoCloseable execWithIsMerging() {
        return execWithIsMerging(true);
    }

    /**
     * sets the merging state to the given value until closed
     */
    public MDFAutoCloseable execWithIsMerging(boolean isMerging) {
        return new MDFAutoCloseable() {

            @Override
            public void close() {
                // The merging state is kept in the modified flag of the package states. close()
                // puts back the value seen when the scope opened.
                getOutermostPackageStates().modified = previousMerging;
            }

            private boolean previousMerging = getOutermostPackageStates().modified;
            {
                getOutermostPackageStates().modified = isMerging;
            }
        };
    }

	/**
	 * A change counts as trusted while the modified flag is set, or while the undo manager is
	 * undoing or redoing.
	 */
	public boolean isInTrustedModelChange() {
		if(getOutermostPackageStates().modified) {
			return true;
		}
		final MDFUndoManager undoManager = getUndoManager();
		if(undoManager != null) {
			if(undoManager.isUndoing() || undoManager.isRedoing()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isMerging() {
		return getOutermostPackageStates().modified;
	}

	public boolean isCheckingReuseUnitConstraints() {
		return getOutermostPackageStates().scopeEnabled;
	}

	/**
	 * The current scopeEnabled value is captured when the object is created, and close puts that
	 * value back. Nested scopes must be closed in reverse order, or an outer value is restored too
	 * early.
	 */
	public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
		return new MDFAutoCloseable() {

			boolean savedScopeEnabled;

			{
				savedScopeEnabled = getOutermostPackageStates().scopeEnabled;
				getOutermostPackageStates().scopeEnabled = false;
			}

			@Override
			public void close() {
				getOutermostPackageStates().scopeEnabled = savedScopeEnabled;
			}

		};
	}

	public IModelSequence getThreadAssociatedModelSequence() {
		checkTimeSliceActive();
		return _timeSliceHandler.getThreadAssociatedModelSequence().get();
	}

	public long getExistingModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getExistingModelSequenceNumber();
	}

	/**
	 * The read sequence number is the existing model sequence number, not the future one.
	 */
	@Override
	public long getReadModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getExistingModelSequenceNumber();
	}

	@Override
	public long getFutureModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getFutureModelSequenceNumber();
	}

	/**
	 * A read transaction is a valid sequence bound to the current thread that is not mutable.
	 * Returns false, and does not throw, when time slices are inactive.
	 */
	public boolean hasOpenTimeSliceReadTransaction() {
		if( !isTimeSliceActive() ) {
			return false;
		} 
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if( modelSequence != null && !modelSequence.isMutuable() && modelSequence.isValid() ) {
			return true;
		}
		return false;
	}

	/**
	 * A write transaction is a valid, mutable sequence bound to the current thread.
	 */
	public boolean hasOpenTimeSliceWriteTransaction() {
		if( !isTimeSliceActive() ) {
			return false;
		}
		IModelSequence modelSequence = getThreadAssociatedModelSequence();
		if( modelSequence != null && modelSequence.isMutuable() && modelSequence.isValid() ) {
			return true;
		}
		return false;
	}

	void registerNewArtifactInTimeSlice(IShadowableObject artifact) {
		checkTimeSliceActive();
		_timeSliceHandler.registerNewArtifact(artifact);
	}

	void checkShadhow(IShadowableObject shadow) {
		checkTimeSliceActive();
		if( !shadow.isShadowObject() ) {
			throw new IllegalArgumentException("Given object is no shadow");
		}
		_timeSliceHandler.validateShadowObject(shadow);
	}

	public boolean mdfHasTimeSliceSupport() {
		return false;
	}

	/**
	 * For a read check, an open write transaction also passes. A write check accepts only a write
	 * transaction.
	 */
	public void checkTimeSliceTransaction(boolean checkForMutuable) {
		if( checkForMutuable ) {
			if( !repository.hasOpenTimeSliceWriteTransaction() ) {
				throw new MDFMissingTimeSliceWriteTransactionException("No time slice write transaction on " + mdfGetModelName());
			}
		} else {
			if( !repository.hasOpenTimeSliceReadTransaction() && !repository.hasOpenTimeSliceWriteTransaction() ) {
				throw new MDFMissingTimeSliceReadTransactionException("No time slice read transaction " + mdfGetModelName());
			}
		}
	}

	public long getCurrentTimeSliceModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getCurrentModelSequenceNumber();
	}

	public IShadowableObject getOriginalForShadow(IShadowableObject shadow) {
		checkTimeSliceActive();
		return _timeSliceHandler.getOriginalForShadow(shadow);
	}

	/**
	 * A null map is rejected.
	 */
	public <K, V> Map<K, V> createTimeSliceSensitiveMap(Map<K, V> values) {
		if( values == null ) {
			throw new IllegalArgumentException( "The wrapped map may not be null." );
		}
		return new TimeSliceSensitiveMap<>(this, values);
	}

	/**
	 * The tracker is created and opened on the first call only. getService returns null while no
	 * service is registered.
	 */
	public IPostCloneRelationService ensureCloneRelationService() {
		if (_cloneRelationService == null) {
			_cloneRelationService = new ServiceTracker<>(MDFActivator.getDefault().getBundle().getBundleContext(), IPostCloneRelationService.class, null);
			_cloneRelationService.open();
		}
		return _cloneRelationService.getService();
	}

	/**
	 * While a time slice is active, the flags read and written here (modified, scopeEnabled)
	 * belong to the current model sequence. Otherwise one shared instance serves all callers.
	 */
	private MDFOutermostPackageStates getOutermostPackageStates() {
		if(isTimeSliceActive()) {
			return _timeSliceHandler.getOutermostPackageStatesForCurrentModelSequence(_outermostPackageStates);
		}
		return _outermostPackageStates;
	}

	public Collection<ExistingModelSequence> getTimeSliceReservedModelSequences() {
		checkTimeSliceActive();
		return _timeSliceHandler.getReservedModelSequences();
	}

	@Override
	public Set<IModelSequence> getTimeSliceActiveModelSequences() {
		checkTimeSliceActive();
		return _timeSliceHandler.getActiveModelSequences();
	}

	@Override
	public Collection<String> getAllReservationOwnerIds() {
		checkTimeSliceActive();
		Set<String> result = new HashSet<>();
		for( ExistingModelSequence reservation : getTimeSliceReservedModelSequences() ) {
			result.addAll( reservation.getReservationOwnerIds() );
		}
		return result;
	}

	@Override
	public long getOldestReservedModelSequenceNumber() {
		checkTimeSliceActive();
		return _timeSliceHandler.getOldestReservedSequenceNumber();
	}

	@Override
	public boolean supportsFeatureInfo() {
		return false;
	}

	public boolean supportsReferenceIterator() {
		return false;
	}

	public IAccessFilterProvider getAccessFilterProvider() {
		return _clientAccessCacheProvider.getFilterAccessProvider();
	}

	public void checkTimeSliceHandlerValid() {
		_timeSliceHandler.checkValid();
	}

	/**
	 * @return the authority provider for this package. null if rights and roles are disabled for this package.
	 * @see IAuthorityProvider
	 */
	@Override
	public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
		// A null provider is allowed only when the metamodel metadata says authority is not
		// supported. Otherwise this throws. configure must have set _metaData first.
		IAuthorityProvider<?, ?, ?> provider = null;

		if (_authorityTracker != null) {
			provider = _authorityTracker.getService();
		}
		if (provider == null) {
			if (_metaData.supportsAuthority()) {
				throw new RuntimeException("No Rights and Roles available, even if they are required.");
			}
		}
		return provider;
	}

	/**
	 * Without a running activator no tracker is created, so getAuthorityProvider finds no
	 * provider.
	 */
	private void initTrackers() {
		if(MDFActivator.getDefault() != null) {
			final AuthorityProviderFilter authFilter = new AuthorityProviderFilter(_metamodelIdentifier, _metaData);
			final BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
			_authorityTracker = new ServiceTracker<>(bundleContext, IAuthorityProvider.class, authFilter);
			_authorityTracker.open();			
		}
	}

	public void markRichTextAsDeletionCandidate(String idrowpk, boolean deletable) {
		if (_allMarkedRichTextAsDeletionCandidateMap == null) {
			_allMarkedRichTextAsDeletionCandidateMap = new HashMap<>();
		}
		_allMarkedRichTextAsDeletionCandidateMap.put(idrowpk, deletable);
		// The batch is written once it grows past 1000 entries, so on the 1001st distinct key. The
		// finally block drops the map even when the write throws, and the next mark starts a new
		// map.
		if (_allMarkedRichTextAsDeletionCandidateMap.size() > 1000) {
			try {
				MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this, _allMarkedRichTextAsDeletionCandidateMap);
			} catch(SQLException sqle) {
				throw new MDFRuntimeException(sqle);
			} finally {
				_allMarkedRichTextAsDeletionCandidateMap = null;
			}
		}
	}

	/**
	 * Call this method to inform the model, that there was a direct db-manipulation!
	 */
	public void markRichtextDBActivity() {
		// Nothing is recorded while flushing of pending rich texts is disabled.
		if (isFlushingOfBendingRichtextsDisabled()) {
			return;
		}
		this._richtextDBActivity = true;
	}


	/**
	 * ACL create static access
	 */
	public static boolean hasCreationRightsInRightsmanagement(MDFOutermostPackage mdfop, Class<?> metaClazzId) {
		// Returns true when rights management is inactive, when there is no activator, or when no
		// provider is found (a warning is logged). Otherwise only the creation right or the
		// creation-without-lock right allows creating.
		if(mdfop.isRightsManagementActive() && MDFActivator.getDefault() != null) {
			final IAuthorityProvider authorityProvider = mdfop.getAuthorityProvider();
			if(authorityProvider != null) {
				final MDFClass metaClass = (MDFClass)mdfop.getMetaObject_2(metaClazzId);
				final RefEnum right = authorityProvider.getMetaClassAuthority(metaClass);
				if(!authorityProvider.getCreationAuthorityEnum().equals(right)
						&& !authorityProvider.getCreationWithoutLockAuthorityEnum().equals(right)) {
					return false;
				}
			} else {
				Log.warning("Authority Provider is not present.", new Object[0]);
			}
		}
		return true;
	}

	@Override
	public void configure(IMDFBridgeConfiguration configuration) {
		if (configuration != null) {

			_metamodelIdentifier = configuration.getMetamodelIdentifier();
			_metaData = (IMDFMetamodelMetadata) configuration.getMetamodelMetadata();

			initTrackers();
			// Scope definition mode needs a scope handler. Without one, configuration fails.
			if (configuration.hasScopeDefinitionMode()) {
				IMDFScopeHandler scopeDefinitionHandler = getMdfScopeHandler();
				if (null == scopeDefinitionHandler) {
					throw new RuntimeException("MDFOutermostPackageImpl.missingScopeDefinitionHandler");
				}

				MDFScopeConfiguration scopeDefinitionConfiguration = new MDFScopeConfiguration();
				scopeDefinitionConfiguration.setScopeDefinitionMode(configuration.hasScopeDefinitionMode());
				scopeDefinitionHandler.configure(scopeDefinitionConfiguration);
			}
		}
	}

	/**
	 * Listeners are ignored when time slices are inactive.
	 */
	public void addTimeSliceListener(ITimeSliceListener listener) {
		if( isTimeSliceActive() ) {
			checkTimeSliceHandlerValid();
			_timeSliceHandler.addTimeSliceListener(listener);
		}
	}

	public boolean supportsMarkerAttributes() {
		// The system property turns marker attributes off whatever the database supports. Unknown
		// database knowledge counts as support.
		if(NO_DEFAULT_VALUE_SERVICE) {
			return false;
		}
		if (_database != null && _database.getDatabaseSupportKnowledge() != null && !_database.getDatabaseSupportKnowledge().hasMarkerAttributeSupport()) {
			return false;
		}

		return true;
	}

	@Override
	public long getCombinedSerialVersionId() {
		// Adds the outermost constant to the package serial version, for example 100 + 7 = 107.
		return getSerialVersionID() + SERIALVERSION_ID_OUTERMOST;
	}

	@Override
	public String getCombinedSerialVersionString() {
		// For example "ModelName:107".
		return mdfGetModelName()+":"+getCombinedSerialVersionId();
	}

	/**
	 * Calling this again does nothing, and nothing here turns UUIDs back on. It is refused for
	 * models with reusable container support. Authority management is off while each element's
	 * UUID is removed, and every mapped value must be an MDFObjectImpl.
	 */
	public void disableUUIDs() {
		if(_disableUUIDs) {
			return;
		}
		if(hasReusableContainerSupport()) {
			throw new IllegalStateException("disabling UUIDs is not possible for models with reuse support");
		}
		_disableUUIDs = true;
		try(MDFAutoCloseable x = execWithAuthorityManagementDisabled()) {
			for (Map.Entry<?, ?> entry : _uuid2element.entrySet()) {
				((MDFObjectImpl) entry.getValue()).removeUUIDSilent();
			}
			_uuid2element.clear();
		}
	}

	public boolean areUUIDsDisabled() {
		return _disableUUIDs;
	}

	public MDFAutoCloseable execDisabledAuthorityInvalidation() {

		return new MDFAutoCloseable() {

			private Boolean savedAuthorityInvalidation;

			{
				savedAuthorityInvalidation = _disableAuthorityInvalidation;
				savedAuthorityInvalidation = _disableAuthorityInvalidation;
				_disableAuthorityInvalidation = true;
			}

			@Override
			public void close() {
				// The saved value is restored only when it is not null. The field starts as false,
				// so it is null only if set to null elsewhere.
				if(savedAuthorityInvalidation != null) {
					_disableAuthorityInvalidation = savedAuthorityInvalidation;
				}
			}

		};
	}

	/**
	 * Saves the current flag and sets it to true. Close restores the saved value.
	 */
	public MDFAutoCloseable execSingleThreaded() {

		return new MDFAutoCloseable() {

			private Boolean savedSingleThreaded;

			{
				savedSingleThreaded = _singleThreaded;
				_singleThreaded = true;
			}

			@Override
			public void close() {
				_singleThreaded = savedSingleThreaded;
			}

		};
	}

	class CheckinStateScope implements IStateEntry {

		private boolean savedCheckAccess;

		private boolean savedAutoPropagateCheckin;

		/**
		 * Starts with an empty collection to check in. Access checking is turned off and check-in
		 * propagation from the parent is forced on, until close.
		 */
		public CheckinStateScope() {
			_objectsToCheckin.set(new HashSet<MDFObject>());
			savedCheckAccess = isCheckAccess();
			savedAutoPropagateCheckin = isAutomaticallyPropagateCheckinFromParent();
			setCheckAccess(false);
			setAutomaticallyPropagateCheckinFromParent(true);
		}

		@Override
		public void close() {
			// Only objects in CheckedOutInDatabaseState are marked as checked in. The finally
			// block resets the collection and restores both flags even if collecting fails.
			try {
				Collection<MDFObject> objectsToCheckIn = CheckinUtil.collectNeedObjectsForCheckinJustHierarchy(_objectsToCheckin.get());
				for (MDFObject childCheckIn : objectsToCheckIn) {
					if(! (childCheckIn instanceof CheckedOutInDatabaseState) ) {
						continue;
					}
					((CheckedOutInDatabaseState)childCheckIn).setCheckoutStatus(false);
				}
			} finally {
				_objectsToCheckin.set(new HashSet<MDFObject>());
				setCheckAccess(savedCheckAccess);
				setAutomaticallyPropagateCheckinFromParent(savedAutoPropagateCheckin);
			}
		}

	}

	static final class ContextMappingUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;

		private final String _originalContextUUID;

		private final String replacementUUID;
		
		private boolean _added;

		public ContextMappingUndoAction(MDFOutermostPackageImpl outermostPackage, String originalContextUUID, String replacementUUID, boolean added) {
			_outermostPackage = outermostPackage;
			_originalContextUUID = originalContextUUID;
			this.replacementUUID = replacementUUID;
			_added = added;
		}

		@Override
		public void undo() {
			// _added tells whether the recorded change added or removed the mapping. Undo does the
			// opposite and fires an event with the matching flag.
			if(_added) {
				_outermostPackage._contextReplacementToUUID.remove(replacementUUID);
				_outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
				_outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, false));
			} else {
				_outermostPackage._contextReplacementToUUID.put(replacementUUID, _originalContextUUID);
				_outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, replacementUUID);
				_outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, true));
			}
		}

		@Override
		public void redo() {
			if(_added) {
				_outermostPackage._contextReplacementToUUID.put(replacementUUID, _originalContextUUID);
				_outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, replacementUUID);
				_outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, true));
			} else {
				_outermostPackage._contextReplacementToUUID.remove(replacementUUID);
				_outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
				_outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, replacementUUID, false));
			}
		}

	}

	@Override
	public MDFBaseObject getMetaObject(Class classIdentifier) {
		return this.getMetaObject_2(classIdentifier);
	}

	static final class FlagChangeUndoAction implements MDFUndoableAction {

		private final int flagIndex;
		private final almeRel.CheckedOutInDatabaseState target;
		private final boolean newValue;
		private final boolean oldValue;
		private boolean checkAccess;
		private boolean _causedByMerging;

		public FlagChangeUndoAction(almeRel.CheckedOutInDatabaseState target, int flagIndex, boolean oldValue, boolean newValue, boolean checkAccess, boolean causedByMerging) {
			super();
			this.flagIndex = flagIndex;
			this.target = target;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.checkAccess = checkAccess;
			_causedByMerging = causedByMerging;
		}

		@Override
		public void undo() {
			// Undo writes the old value directly, without switching check-access or merging mode.
			target.setFlag(flagIndex, oldValue);
		}

		@Override
		public void redo() {
			// Redo re-applies the flag under the check-access and merging settings of the original
			// change, then restores the caller's check-access setting in finally.
			MDFOutermostPackageImpl mdfOutermostPackage = (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
			boolean b = mdfOutermostPackage.isCheckAccess();
			// Closing the resource ends the merging scope before the finally block runs.
			try (MDFAutoCloseable c = mdfOutermostPackage.execWithIsMerging(_causedByMerging)) {
				mdfOutermostPackage.setCheckAccess(checkAccess);
				target.setFlag(flagIndex, newValue);
			} finally {
				mdfOutermostPackage.setCheckAccess(b);
			}
		}

	}

	/**
	 * Each thread starts at 0 independently of other threads.
	 */
	static final class IntegerThreadLocal extends ThreadLocal<Integer> {
		private IntegerThreadLocal() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	/**
	 * Each thread starts at 0 independently of other threads.
	 */
	static final class CounterThreadLocal extends ThreadLocal<Integer> {
		private CounterThreadLocal() {
		}

		@Override
		protected Integer initialValue() {
			return 0;
		}
	}

	public static class SerializationEnvironment {

		private String modelUUID;
		private boolean dynamicLoadActive = false;
		private boolean saveOnlyDefaultStatusFlags = false;
		private boolean generateProxiesForMissingArtifacts = false;
		private String deltaId;
		private boolean mergeModel;
		/**
		 * Proxies are serialized unless this is switched off explicitly.
		 */
		private boolean serializeProxies = true;

		public SerializationEnvironment() {}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive) {
			this.modelUUID = modelUUID;
			this.dynamicLoadActive = dynamicLoadActive;
		}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, boolean saveOnlyDefaultStatusFlags) {
			this(modelUUID, dynamicLoadActive);
			this.saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
		}

		/**
		 * objectFlagsToIgnore can only be set through this constructor; the others leave it at 0.
		 */
		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, boolean saveOnlyDefaultStatusFlags, boolean generateProxiesForMissingArtifacts, int objectFlagsToIgnore) {
			this(modelUUID, dynamicLoadActive, saveOnlyDefaultStatusFlags);
			this.generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
			this.objectFlagsToIgnore = objectFlagsToIgnore;
		}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, String deltaId) {
			this(modelUUID, dynamicLoadActive);
			this.deltaId = deltaId;
		}

		public String getModelUUID() {
			return modelUUID;
		}

		public boolean isDynamicLoadActive() {
			return dynamicLoadActive;
		}

		public String getDeltaId() {
			return deltaId;
		}

		public boolean isSaveOnlyDefaultStatusFlags() {
			return saveOnlyDefaultStatusFlags;
		}

		private TObjectIntHashMap<Object> objectIds = new TObjectIntHashMap<>();
		private TIntObjectHashMap<Object> objectsById = new TIntObjectHashMap<>();
		private TObjectIntHashMap<MContainer<?>> containerIds = new TObjectIntHashMap<>();
		private TIntObjectHashMap<MContainer<?>> containersById = new TIntObjectHashMap<>();
		public static final int STRING_NOT_REGISTERED = -1;
		/**
		 * The map is built with STRING_NOT_REGISTERED as its no-entry value, so a lookup of an
		 * unknown string yields -1 instead of 0.
		 */
		private TObjectIntHashMap<String> stringIds = new TObjectIntHashMap<>(10, 0.5f, STRING_NOT_REGISTERED);
		private TIntObjectHashMap<String> stringsById = new TIntObjectHashMap<>();

		public int getObjectID(Object object) {
			// This map uses Trove's default no-entry value of 0, so an unregistered object reads
			// as id 0. Use containsObjectID to tell the two apart.
			return objectIds.get(object);
		}

		public boolean containsObjectID(Object object) {
			return objectIds.contains(object);
		}

		public int registerObjectAndGenerateID(Object object) {
			// Ids stay dense (0..n-1) only if each object is registered once. Re-registering a
			// known object writes the current size as its id without growing the map.
			int id = objectIds.size();
			objectIds.put(object, id);
			return id;
		}

		public void registerArtifactWithID(int id, Object object) {
			objectsById.put(id, object);
		}

		public Object getObjectForID(int id) {
			return objectsById.get(id);
		}

		public int registerContainerAndGetID(MContainer<?> container) {
			// Same scheme as object ids: the id is the size before insertion, so each container
			// must be registered only once.
			int id = containerIds.size();
			containerIds.put(container, id);
			return id;
		}

		public int getContainerID(MContainer<?> container) {
			return containerIds.get(container);
		}

		public void registerContainerWithID(int id, MContainer<?> container) {
			containersById.put(id, container);
		}

		public MContainer<?> getContainerForID(int id) {
			return containersById.get(id);
		}

		public Object[] getRegisteredObjects() {
			// This holds the objects registered by id through registerArtifactWithID, not those in
			// the object-to-id map.
			return objectsById.values();
		}

		/**
		 * Registers a string and gets an id for this string. If the string is
		 * already registered, its id will be returned.
		 *
		 * @return the id for the string. {@link #STRING_NOT_REGISTERED} if not
		 *         present.
		 */
		public int registerStringAndGetID(String stringValue) {
			int stringId = stringIds.get(stringValue);
			if (stringId != STRING_NOT_REGISTERED) {
				return stringId;
			}

			// The new id is the map size before insertion, but the first call returns
			// STRING_NOT_REGISTERED rather than that id. Only a repeat call returns the id.
			// Example: registering "a" then "b" stores 0 and 1 and returns -1 twice; registering
			// "a" again returns 0. Callers derive the new id from the registration order.
			stringIds.put(stringValue, stringIds.size());
			return STRING_NOT_REGISTERED;
		}

		public void registerString(String stringValue) {
			// Ids come from the insertion order (0, 1, 2, ...), so strings must be registered here
			// in the same order as registerStringAndGetID assigned them, or ids will map to the
			// wrong strings.
			stringsById.put(stringsById.size(), stringValue);
		}

		/**
		 * Gets the registered string for an id.
		 *
		 * @return the string or null if not registered.
		 */
		public String getStringForID(int id) {
			return stringsById.get(id);
		}

		Map<MDFClass, Set<MDFObject>> artifactsToSave = new HashMap<>();
		private Map<String, MContainerType<?>> containerTypesToSave = new HashMap<>();
		private Set<MContainerInstance<?>> containerInstancesToSave = new HashSet<>();
		private Map<String, String> branchUuid2NameToSave = new HashMap<>();
		private List<IReadModelListener> readModelListeners = new ArrayList<>();

		private int objectFlagsToIgnore;
		private ISerializationObjectFlagProvider serializationObjectFlagProvider;
		private ISerializationProxyTypeProvider proxyTypeProvider;
		private boolean restoreLastActiveScopeUUID = false;

		/**
		 * Artifacts are grouped by their meta class. Container types are keyed by UUID, so several
		 * artifacts in one container type store it once.
		 */
		public void addArtifactsToSave(Collection<MDFObject> objects) {
			for (MDFObject object : objects) {
				MDFClass type = object.mdfGetClass();
				Set<MDFObject> artifacts = artifactsToSave.get(type);
				if (artifacts == null) {
					artifacts = new HashSet<>();
					artifactsToSave.put(type, artifacts);
				}
				artifacts.add(object);
				// Container data is collected only when the owning package supports reusable
				// containers.
				if (object.mdfGetOutermostPackage().hasReusableContainerSupport()) {
					MContainer<?> container = object.mdfGetMDFContainer();
					MContainerType<MDFObject> containerType = (MContainerType<MDFObject>) container.mdfGetContainerType();
					containerTypesToSave.put(containerType.getUUID(), containerType);
					if (container instanceof MContainerInstance<?>) {
						containerInstancesToSave.add((MContainerInstance<MDFObject>) container);
					}
				}
				String branch = object.mdfGetBranch();

				// Artifacts without a branch add no entry. For a shared branch UUID, the display
				// name of the last artifact processed wins.
				if (null != branch) {
					String branchName = object.mdfGetBranchDisplayName();
					branchUuid2NameToSave.put(branch, branchName);
				}

			}
		}

		public void addReadModelListener(IReadModelListener listener) {
			readModelListeners.add(listener);
		}

		protected void fireRelationCreated(String sourceXMIID, String relation, String destinationXMIID, int position) {
			// Listeners are notified in the order they were added.
			for (IReadModelListener listener : readModelListeners) {
				listener.relationCreated(sourceXMIID, relation, destinationXMIID, position);
			}
		}

		public void fireArtifactCreated(MDFObject artifact) {
			for (IReadModelListener listener : readModelListeners) {
				listener.artifactCreated(artifact);
			}
		}

		public Map<MDFClass, Set<MDFObject>> getArtifactsToSave() {
			return artifactsToSave;
		}

		public Map<String, MContainerType<?>> getContainerTypesToSave() {
			return containerTypesToSave;
		}

		public Set<MContainerInstance<?>> getContainerInstancesToSave() {
			return containerInstancesToSave;
		}

		public Map<String, String> getBranchUuid2NameToSave() {
			return branchUuid2NameToSave;
		}

		public boolean isGenerateProxiesForMissingArtifacts() {
			return generateProxiesForMissingArtifacts;
		}

		public boolean isMergeModel() {
			return mergeModel;
		}

		public int getObjectFlagsToIgnore() {
			return objectFlagsToIgnore;
		}

		/**
		 * This flag indicates that the model is to be merged into an existing
		 * model.
		 */
		public void setMergeModel(boolean mergeModel) {
			this.mergeModel = mergeModel;
		}

		public boolean isRestoreLastActiveScopeUUID() {
			return restoreLastActiveScopeUUID;
		}

		public boolean isSerializeProxies() {
			return serializeProxies;
		}

		public void setRestoreLastActiveScopeUUID(boolean restoreLastActiveScopeUUID) {
			this.restoreLastActiveScopeUUID = restoreLastActiveScopeUUID;
		}

		public void setSerializeProxies(boolean serializeProxies) {
			this.serializeProxies = serializeProxies;
		}

		public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {
			return serializationObjectFlagProvider;
		}

		public void setSerializationObjectFlagProvider(ISerializationObjectFlagProvider serializationObjectFlagProvider) {
			this.serializationObjectFlagProvider = serializationObjectFlagProvider;
		}

		public ISerializationProxyTypeProvider getProxyTypeProvider() {
			// The default provider is created lazily once and then cached, so later calls return
			// the same instance until setProxyTypeProvider replaces it.
			if (null != proxyTypeProvider) {
				return proxyTypeProvider;
			}
			proxyTypeProvider = new ISerializationProxyTypeProvider() {
				@Override
				public short getProxyType(MDFObject object) {
					return 2;
				}
			};

			return proxyTypeProvider;
		}

		/**
		 * sets the {@link ISerializationProxyTypeProvider}.
		 *
		 * If not set, a default provider returning proxy type 2 for every
		 * artifact is used.
		 */
		public void setProxyTypeProvider(ISerializationProxyTypeProvider proxyTypeProvider) {
			this.proxyTypeProvider = proxyTypeProvider;
		}
	}

	static final class MDFUndoableMethodInvocation implements MDFUndoableAction {
		private Object target;
		private Method undoMethod;
		private Object[] undoArgs;
		private Method redoMethod;
		private Object[] redoArgs;
		short flags = 0;
		private static final short CHECK_ACCESS_FLAG = 0x1;
		private static final short MERGING_FLAG = 0x2;
		private static final short UNDO_REMOVED_CHECK_FLAG = 0x4;
		private static final short REDO_REMOVED_CHECK_FLAG = 0x8;

		MDFUndoableMethodInvocation(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs,
				boolean undoRemovedCheck, boolean redoRemovedCheck, boolean checkAccess, boolean merging) {
			super();
			this.target = obj;
			this.undoMethod = undoMethod;
			this.undoArgs = undoArgs;
			this.redoMethod = redoMethod;
			this.redoArgs = redoArgs;

			flags = computeFlags(undoRemovedCheck, redoRemovedCheck, checkAccess, merging);
		}

		MDFUndoableMethodInvocation(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs, boolean checkAccess, boolean merging) {
			this(obj, undoMethod, undoArgs, redoMethod, redoArgs, false, false, checkAccess, merging);
		}

		private short computeFlags(boolean undoRemovedCheck, boolean redoRemovedCheck, boolean checkAccess, boolean merging) {
			short flags = 0;
			if (undoRemovedCheck) {
				flags |= UNDO_REMOVED_CHECK_FLAG;
			}
			if (redoRemovedCheck) {
				flags |= REDO_REMOVED_CHECK_FLAG;
			}
			if (checkAccess) {
				flags |= CHECK_ACCESS_FLAG;
			}
			if (merging) {
				flags |= MERGING_FLAG;
			}
			return flags;
		}

		public boolean isFlagSet(short f) {
			// All bits of f must be set, not just one. Example: with flags 0x5 (undo check and
			// check access), isFlagSet(0x4) is true but isFlagSet(0x6) is false.
			if ((f & flags) == f) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			// The identity hash tells targets apart without calling their own toString.
			return System.identityHashCode(target) + " Undo " + undoMethod.getName() + " <- " + (undoArgs != null ? Arrays.toString(undoArgs)
					: "no undoArgs") + " |-| Redo " + redoMethod.getName() + " -> " + (redoArgs != null ? Arrays.toString(redoArgs) : "no redoArgs");
		}

		@Override
		public void undo() {
			// When the target object was removed and its package is known, listeners are told and
			// the action is skipped without an exception.
			if (isFlagSet(UNDO_REMOVED_CHECK_FLAG)) {
				RemovedSourceInfo removalInfo = getRemovalInfo();
				if (removalInfo.isRemoved() && (removalInfo.getOutermostPackage() != null)) {
					removalInfo.getOutermostPackage().fireInvalidUndoRedoAction(removalInfo.getSource(), removalInfo.getErrorType());
					return;
				}
			}

			try {
				// Reflection failures, including exceptions thrown by the invoked method, are
				// logged and then rethrown as IllegalStateException.
				undoMethod.invoke(target, undoArgs);
			} catch (Exception e) {
				Log.errorMessage("undoMethod = " + undoMethod);
				Log.errorMessage("obj = " + target);
				Log.errorMessage("undoArgs = " + Arrays.toString(undoArgs));
				throw new IllegalStateException("invalid undo object", e);
			}
		}

		@Override
		public void redo() {
			if (isFlagSet(REDO_REMOVED_CHECK_FLAG)) {
				RemovedSourceInfo removalInfo = getRemovalInfo();
				if (removalInfo.isRemoved() && (removalInfo.getOutermostPackage() != null)) {
					removalInfo.getOutermostPackage().fireInvalidUndoRedoAction(removalInfo.getSource(), removalInfo.getErrorType());
					return;
				}
			}

			// The package is resolved from the target field; the argument passed to
			// findOutermostPackage is not used.
			MDFOutermostPackage outermostPackage = findOutermostPackage(target);
			boolean previousCheckAccess = outermostPackage.isCheckAccess();
			// The redo runs with the merging mode and check-access setting captured when the
			// change was made. The resource closes before the finally block restores the caller's
			// check-access setting.
			try (MDFAutoCloseable c = ((MDFOutermostPackageImpl) outermostPackage).execWithIsMerging(isFlagSet(MERGING_FLAG))) {
				outermostPackage.setCheckAccess(isFlagSet(CHECK_ACCESS_FLAG));
				redoMethod.invoke(target, redoArgs);
			} catch (Exception e) {
				throw new IllegalStateException("invalid undo object", e);
			} finally {
				outermostPackage.setCheckAccess(previousCheckAccess);
			}
		}

		private MDFOutermostPackageImpl findOutermostPackage(Object mdfOp) {
			if (target instanceof MDFObject) {
				return (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
			} else if (target instanceof MDFListImpl) {
				return (MDFOutermostPackageImpl) ((MDFListImpl) target)._owner.mdfGetOutermostPackage();
			} else if (target instanceof MDFOutermostPackageImpl) {
				return (MDFOutermostPackageImpl) target;
			}
			return null;
		}

		private RemovedSourceInfo getRemovalInfo() {
			RemovedSourceInfo removalInfo = new RemovedSourceInfo(false, null, null, null);
			// Only MDFObjectImpl targets and MDFRestrictedFeatureListWrapper owners are detected
			// as removed; any other target is reported as not removed.
			if (target instanceof MDFObjectImpl) {
				MDFObjectImpl targetAsMDFObjectImpl = (MDFObjectImpl) target;
				if (targetAsMDFObjectImpl.refIsRemoved()) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) targetAsMDFObjectImpl.mdfGetOutermostPackage();
					removalInfo = new RemovedSourceInfo(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, targetAsMDFObjectImpl);
				}
			} else if (target instanceof MDFRestrictedFeatureListWrapper) {
				MDFRestrictedFeatureListWrapper mdfRestrictedFeatureListWrapper = (MDFRestrictedFeatureListWrapper) target;
				if (mdfRestrictedFeatureListWrapper._owner.refIsRemoved()) {
					MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfRestrictedFeatureListWrapper._owner.mdfGetOutermostPackage();
					removalInfo = new RemovedSourceInfo(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, mdfRestrictedFeatureListWrapper._owner);
				}
			}
			return removalInfo;

		}

		static class RemovedSourceInfo {

			private final MDFOutermostPackageImpl _outermostPackage;
			private final IMDFInvalidUndoRedoActionListener.ErrorType errorType;
			private final boolean removed;
			private final MDFObject _source;

			public RemovedSourceInfo(boolean removed, IMDFInvalidUndoRedoActionListener.ErrorType errorType, MDFOutermostPackageImpl outermostPackage, MDFObject source) {
				super();
				this.removed = removed;
				this.errorType = errorType;
				_outermostPackage = outermostPackage;
				_source = source;

			}

			public MDFOutermostPackageImpl getOutermostPackage() {
				return _outermostPackage;
			}

			public IMDFInvalidUndoRedoActionListener.ErrorType getErrorType() {
				return errorType;
			}

			public boolean isRemoved() {
				return removed;
			}

			public MDFObject getSource() {
				return _source;
			}

		}
	}

	public static class DeSerializationClassCount {
		private final MDFClassImpl mdfClass;
		private final int _count;

		public DeSerializationClassCount(MDFClassImpl mdfClass, int count) {
			super();
			this.mdfClass = mdfClass;
			_count = count;
		}

		public MDFClassImpl getMdfClass() {
			return mdfClass;
		}

		public int getCount() {
			return _count;
		}

	}

	class IgnoreCheckInStatesAndLocksExecution extends IgnoreCheckInStatesAndLocksResult implements IExecutionWithIgnoreCheckInStatesAndLocks {

		public IgnoreCheckInStatesAndLocksExecution(MDFOutermostPackage mdfOutermostPackage) {
			super(mdfOutermostPackage);
			// Opening happens in the constructor, so every instance must be closed exactly once,
			// e.g. with try-with-resources.
			openIgnoreCheckInStatesAndLocks();
		}

		@Override
		public void close() {
			closeIgnoreCheckInStatesAndLocks();
		}

		@Override
		public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
			// The getters read the package-wide result held in _ignoreCheckInStatedAndLocksResult,
			// not state of this instance, so nested executions all see the same shared result.
			return _ignoreCheckInStatedAndLocksResult.getChangeAttributes();
		}

		@Override
		public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations() {
			return _ignoreCheckInStatedAndLocksResult.getChangeRelations();
		}

		@Override
		public MissingArtifactsStates getMissingArtefactsStates() {
			return _ignoreCheckInStatedAndLocksResult.getMissingArtefactsStates();
		}

		@Override
		public Set<MDFObjectWrapper> getReusedArtefactSet() {
			return _ignoreCheckInStatedAndLocksResult.getReusedArtefactSet();
		}

		@Override
		public Map<String, String> getChangedUUIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedUUIDMap();
		}

		@Override
		public Map<String, String> getChangedXMIIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedXMIIDMap();
		}

		@Override
		public String toString() {
			return _ignoreCheckInStatedAndLocksResult.toString();
		}

		@Override
		public MDFObjectWrapper getMDFObjectWrapper(String name) {
			return _ignoreCheckInStatedAndLocksResult.getMDFObjectWrapper(name);
		}

		@Override
		public boolean isNestedExecution() {
			// a counter above one means an enclosing execution is still open
			if (_ignoreCheckInStatedAndLocksResultCounter > 1) {
				return true;
			}
			return false;
		}

		@Override
		public void validateMissingStates() {
			_ignoreCheckInStatedAndLocksResult.validateMissingStates();
		}
	}
}
