/*
 * Stores one value per MDFObject for a named volatile attribute. A single default value can
 * override it, and while that default is set, get returns it for every key. While the repository's
 * time slice is active, each key is first replaced by its reference object from
 * MDFObjectImpl.getReferenceObjectForTimeSlice, so objects with the same reference share one
 * entry. put, remove, clear and the default-value setters run between operationStarted and
 * operationFinished and schedule property-set events through the repository; silentPut and
 * silentRemove change the map without either. Entries live in a TimeSliceSensitiveMap over a
 * TimeSliceHashMap bound to the repository.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public class MDFVolatileMapImpl implements MDFVolatileMap {

	/**
	 * Name given as the property of every event fired by this map.
	 */
	private final String volatileAttributeName;

	/**
	 * While its flag is set, this holder's value shadows every stored entry for reads through get.
	 */
	private final MDFVolatileDefaultValue defaultValueHolder;

	private Map<MDFObject, Object> _map;

	private MDFOutermostPackageImpl _repository;

	public MDFVolatileMapImpl(MDFOutermostPackageImpl repository,
			String volatileAttributeName) {
		_repository = repository;
		this.volatileAttributeName = volatileAttributeName;
		_map = new TimeSliceSensitiveMap<MDFObject, Object>(_repository,
				new TimeSliceHashMap<MDFObject, Object>(
						_repository, MDFObject.class, Object.class));
		defaultValueHolder = new MDFVolatileDefaultValue(repository);
	}

	/**
	 * Feuert ein Property Set Event.
	 * <p>
	 * Ein Event wird nur gefeuert, wenn der Event-Mechanismus im Repository
	 * eingeschaltet ist.
	 * 
	 * @param featured
	 * @param property
	 * @param oldValue
	 * @param newValue
	 */
	protected final void firePropertySet(MDFFeatured featured,
			String property, Object oldValue, Object newValue) {
		// Events are scheduled through fireEvent only when the repository's event policy is
		// something other than DISABLED.
		if (_repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
			fireEvent(new MDFVolatileFeatureEvent(featured, property,
					2, oldValue, newValue));
		}
	}

	protected void fireEvent(MDFVolatileFeatureEvent event) {
		_repository.scheduleEvent(event);
	}

	/**
	 * getMap and setMap expose and replace the backing map; clear installs a fresh
	 * TimeSliceSensitiveMap regardless of what setMap stored.
	 */
	protected Map<MDFObject, Object> getMap() {
		return _map;
	}

	protected void setMap(Map<MDFObject, Object> map) {
		_map = map;
	}
	
	@Override
	public Object get(MDFObject key) {
	    MDFObject referenceObjectForTimeSlice;
	    if (_repository.isTimeSliceActive()) {
		referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
	    } else {
		referenceObjectForTimeSlice = key;
	    }
		// The default wins over any stored entry, so while it is set, a put still stores a value
		// that get does not return.
		if (defaultValueHolder.isDefaultValueSet()) {
			return defaultValueHolder.getDefaultValue();
		}
		return _map.get(referenceObjectForTimeSlice);
	}

	@Override
	public Object put(MDFObject key, Object value) {
            MDFObject referenceObjectForTimeSlice;
            if (_repository.isTimeSliceActive()) {
            	referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
            } else {
        	referenceObjectForTimeSlice = key;
            }
            // An active default does not block the write; it is only logged with a new
            // RuntimeException, which supplies the caller's stack trace.
            if (defaultValueHolder.isDefaultValueSet()) {
                Log.logExceptionSilent("default value for this VolatileMap is activated! restet default before put.",new RuntimeException(), new Object[0]);
            }
            // The finally block below always balances this call with operationFinished, even when
            // the put or the event throws.
            _repository.operationStarted();
            Object result = null;
		try {
			Object oldValue = this._map.get(referenceObjectForTimeSlice);
			// Compared by identity: storing the same instance again changes nothing, fires no
			// event and returns null, while an equal but distinct instance is written and
			// reported.
			if (oldValue != value) {
				result = this._map.put(referenceObjectForTimeSlice, value);
				// The reference key must be an MDFObjectImpl here, or the cast throws
				// ClassCastException after the value has already been stored.
				if (((MDFObjectImpl)referenceObjectForTimeSlice).needEvent()) {
					this.firePropertySet(referenceObjectForTimeSlice,
							this.volatileAttributeName, oldValue, value);
				}
			}
		} finally {
			_repository.operationFinished();
		}
		return result;
	}

	@Override
	public Object silentPut(MDFObject key, Object value) {
	    MDFObject referenceObjectForTimeSlice;
	    if (_repository.isTimeSliceActive()) {
		referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
	    } else {
		referenceObjectForTimeSlice = key;
	    }
	    if (defaultValueHolder.isDefaultValueSet()) {
		Log.logExceptionSilent("default value for this VolatileMap is activated! restet default before put.",new RuntimeException(), new Object[0]);
	    }
	    Object result = null;
		// Same identity check as put, but with no operation bracket and no event.
		if (this._map.get(referenceObjectForTimeSlice) != value) {
			result = this._map.put(referenceObjectForTimeSlice, value);
		}
		return result;
	}

	@Override
	public Object remove(MDFObject key) {
	    MDFObject referenceObjectForTimeSlice;
	    if (_repository.isTimeSliceActive()) {
		referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
	    } else {
		referenceObjectForTimeSlice = key;
	    }
	    Object result = null;
		_repository.operationStarted();
		try {
			result = this._map.remove(referenceObjectForTimeSlice);
			// A null result, whether the key was absent or mapped to null, fires no event.
			if (((MDFObjectImpl)referenceObjectForTimeSlice).needEvent() && result != null) {
				this.firePropertySet(referenceObjectForTimeSlice, this.volatileAttributeName, result,
						null);
			}
		} finally {
			_repository.operationFinished();
		}
		return result;
	}

	@Override
	public Object silentRemove(MDFObject key) {
	    MDFObject referenceObjectForTimeSlice;
	    if (_repository.isTimeSliceActive()) {
		referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
	    } else {
		referenceObjectForTimeSlice = key;
	    }
	    Object result = null;
	    result = this._map.remove(referenceObjectForTimeSlice);
	    return result;
	}

	@Override
	public void clear() {
		_repository.operationStarted();
		try {
			// One event per stored entry is fired before the map is replaced, each reporting that
			// entry's value changing to null.
			Iterator iter = this._map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				if (((MDFObjectImpl) element.getKey()).needEvent()) {
					this.firePropertySet((MDFObject) element.getKey(),
							this.volatileAttributeName, element.getValue(),
							null);
				}
			}
			// A new map replaces the old one rather than clearing it, so entry and key sets
			// obtained earlier still show the old entries.
			this._map = new TimeSliceSensitiveMap<MDFObject, Object>(_repository,
					new TimeSliceHashMap<MDFObject, Object>(_repository,
							MDFObject.class, Object.class));
		} finally {
			_repository.operationFinished();
		}
	}

	@Override
	public int size() {
		// size, isEmpty, entrySet and keySet see only stored entries, not the default value, and
		// their keys are the reference objects that put stored.
		return this._map.size();
	}

	@Override
	public boolean isEmpty() {
		return this._map.isEmpty();
	}

	@Override
	public boolean containsKey(MDFObject key) {
		// Uses the same time-slice reference lookup that get and put perform.
		MDFObject referenceObjectForTimeSlice;
		if (_repository.isTimeSliceActive()) {
			referenceObjectForTimeSlice = MDFObjectImpl.getReferenceObjectForTimeSlice(key);
		} else {
			referenceObjectForTimeSlice = key;
		}
		return this._map.containsKey(referenceObjectForTimeSlice);
	}

	@Override
	public Set<Map.Entry<MDFObject, Object>> entrySet() {
		return this._map.entrySet();
	}

	@Override
	public Set<MDFObject> keySet() {
		return this._map.keySet();
	}

	@Override
	public void setDefaultValue(Object object) {
		_repository.operationStarted();
		try {
			// The value is stored before the flag is raised. Then every object in the repository's
			// UUID map gets an event with null as the old value, whether or not a default existed
			// before; needEvent is not consulted here.
			this.defaultValueHolder.setDefaultValue(object);
			this.defaultValueHolder.setDefaultValueSet(true);
			for (MDFObject value : this._repository.getUUID2MDFObject().values()) {
				this.firePropertySet(value, this.volatileAttributeName,
						null, object);
			}
		} finally {
			_repository.operationFinished();
		}
	}

	@Override
	public void resetDefaultValue() {
		_repository.operationStarted();
		try {
			// The flag is cleared first, then the old default is read for the events and the value
			// is nulled, so each repository object gets an event from the old default to null.
			this.defaultValueHolder.setDefaultValueSet(false);
			Object oldValue = this.defaultValueHolder.getDefaultValue();
			this.defaultValueHolder.setDefaultValue(null);
			for (MDFObject value : this._repository.getUUID2MDFObject().values()) {
				this.firePropertySet(value, this.volatileAttributeName,
						oldValue, null);
			}
		} finally {
			_repository.operationFinished();
		}
	}

	/**
	 * Protected hook that forwards to the object's own needEvent.
	 */
	protected boolean needEvent(MDFObjectImpl object) {
		return object.needEvent();
	}

	@Override
	public String getVolatileAttributeName() {
		return this.volatileAttributeName;
	}
}
