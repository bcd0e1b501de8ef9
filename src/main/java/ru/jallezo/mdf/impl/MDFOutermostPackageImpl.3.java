package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.GProgressMonitor;
import com.elredor.generalStore.utilities.UnmodifableMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import almeRel.FilteredMap;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Outermost package of a model. It owns the UUID and XMI-id lookup maps, the single undo manager
 * and all feature and refused-action listeners, and it queues feature events until flushEvents
 * delivers them.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, ITimeSliceReservation, IModelSequenceProvider {
	/**
	 * Redeclares close without a checked exception, so try-with-resources blocks around the
	 * exec... modes need no catch clause.
	 */
	public interface MDFAutoCloseable extends AutoCloseable {
		@Override
		void close();
	}
	private MDFUndoManager _undoManager = null;
	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();
	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	private boolean _duringDynamicUnload;
	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();
	/**
	 * -1 switches timing off. Any other value is the threshold in milliseconds above which a slow
	 * listener call is logged.
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1L;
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
		return (MDFObject) getXMIID2MDFObject().get(xmiId);
	}
	@Override
	public final Set<MDFObject> getElementsByXMIID(Set<String> xmiIds) {
		Set<MDFObject> set = new HashSet<>();
		if (isDynamicLoadEnabled()) {
			Set<MDFObjectProxy> toLoad = new HashSet<>();
			for (String xmiId : xmiIds) {
				// Reads only the loaded map. Misses are gathered for one batch load instead of
				// being resolved one by one.
				MDFObject object = (MDFObject) _xmiid2element.getLoadedMap().get(xmiId);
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
				MDFObject object = (MDFObject) _xmiid2element.getLoadedMap().get(proxy.getXmiid());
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
						((MDFSyncContextOnlyListener) listener).contextOnlySyncOccured(syncs);
						((MDFSyncContextOnlyListener) listener).moveInContext(moves);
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
						event = (MDFFeatureEvent) iter.next();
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
								MDFOutermostPackageImpl.this.fireSummarizedEvents(listener, (List<MDFFeatureEvent>) eventCache.get(listener));
							}
							return null;
						}
					});
				} else {
					for (MDFSummarizableFeatureListener listener : eventCache.keySet()) {
						fireSummarizedEvents(listener, (List<MDFFeatureEvent>) eventCache.get(listener));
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
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();
	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
}
