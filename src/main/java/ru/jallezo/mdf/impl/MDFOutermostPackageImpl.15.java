package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeConfiguration;
import vellavex.mdf.util.CheckinUtil;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;

import almeRel.CheckedOutInDatabaseState;
import almeRel.FilteredMap;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

/**
 * Implementation class for the outermost package. That base class
 * (a) defines the interfaces/characteristics of the outermost package
 *     that are implemented in MDF rather than being generated. 
 * (b) provides the implementation for the characteristics defined in (a).
 * (c) implements MDF related utility functions.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IModelSequenceProvider {

	/** resolves UUIDs to their model elements */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

	/** holds states that need to be kept per time slice */
	private MDFOutermostPackageStates _outermostPackageStates = new MDFOutermostPackageStates();


	/** maps branchesUUID to branch names */
	private Map<String/*branchUUID*/, String/*branchName*/> _branchesUuid2name = new HashMap<>();

	/**
	 * A context may have several replacements, but each replacement maps back to one context. The
	 * undo action changes both maps together.
	 */
	private AbstractMultiValueMap<String/*contextUUID*/,String/*replacementUUID*/,Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
	private Map<String/*replacementUUID*/, String/*contextUUID*/> _contextReplacementToUUID = new HashMap<>();


	/** objects to check in */
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();

	/** database access instance */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

	/**
	 * Created lazily and set back to null after each batch write.
	 */
	private Map<String/*idrowpk*/, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;
	private Boolean _richtextDBActivity = null;

	/** flag indicating if UUIDs are disabled on this model */
	private boolean _disableUUIDs = false;

	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

	private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;

	private Boolean _disableAuthorityInvalidation = false;

	private static long SERIALVERSION_ID_OUTERMOST = 7L;

	private IMetamodelIdentifier _metamodelIdentifier;

	private IMDFMetamodelMetadata _metaData;

	private MDFTimeSliceHandler _timeSliceHandler = null;

	private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

	protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService", "false"));

	public interface MDFAutoCloseable extends AutoCloseable {
		/**
		 * Overrides {@link AutoCloseable#close()} so that implementors do not need to define a checked exception.
		 */
		@Override
		void close();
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

	private Boolean _singleThreaded = false;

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

	/**
	 * Each thread gets its own provider, created on its first get.
	 */
	final class AccessCacheProviderLocal extends ThreadLocal {

		private AccessCacheProviderLocal() {
		}

		protected IAccessCacheProvider createAccessCacheProvider() {

			return createInitialAccessCacheProvider();
		}

		@Override
		protected Object initialValue() {

			return createAccessCacheProvider();
		}

	}

	/**
	 * Every thread starts with the same default until it sets its own value.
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
		}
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

	static final class BranchNameUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;

		private final String _key;

		private final String _value;

		public BranchNameUndoAction(MDFOutermostPackageImpl outermostPackage, String key,  String value) {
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
	public Object getMetaObject(Class classIdentifier) {
		return this.getMetaObject_2(classIdentifier);
	}

}
