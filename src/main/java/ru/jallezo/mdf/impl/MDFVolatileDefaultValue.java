package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import almeRel.TimeSliceLockedObject;

import ru.jallezo.mdf.ext.IShadowableObject;

/**
 * Diese Klasse kapselt einen Default-Wert und ein "defaultValueSet"-Flag, um
 * zu signalisieren, daß der Default-Wert gesetzt wurde.
 */
public class MDFVolatileDefaultValue extends TimeSliceLockedObject implements Cloneable,
		IShadowableObject {

	/**
	 * Decides whether time-slice handling is active and provides the shadow copies.
	 */
	protected final MDFOutermostPackageImpl _repository;

	protected Object _defaultValue;

	protected boolean _defaultValueSet;
	
	/**
	 * True for a shadow copy; such an object reads and writes its own fields without locking or
	 * delegating.
	 */
	private boolean shadowObject;

	public MDFVolatileDefaultValue(MDFOutermostPackageImpl repository) {
		_repository = repository;
	}

	/**
	 * Signalisiert, ob der Standard-Wert dieses Objektes gesetzt wurde.
	 * 
	 * @return <code>true</code>, falls ein Standard-Wert für dieses Objekt
	 *         gesetzt ist.
	 */
	public boolean isDefaultValueSet() {
        // While a time slice is active, a shadow made for this object takes precedence over its
        // own fields.
        if (_repository.isTimeSliceActive()) {
            _repository.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                // Passing false only looks up an existing shadow and creates none.
                MDFVolatileDefaultValue myShadow = _repository.getShadowArtifact(this, false);
                if (myShadow != null) {
                    // The read lock is released before delegating, so the finally block below is
                    // never reached on this path.
                    releaseTimeSliceReadLock();
                    return myShadow.isDefaultValueSet();
                }
            }
        }
		try {
		return _defaultValueSet;
		} finally {
            // Releases exactly the lock taken above: a non-shadow object while a time slice is
            // active.
            if (_repository.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
	}

	/**
	 * Liefert den Standard-Wert. Ein Standard-Wert kann mittels der
	 * {@link #setDefaultValue(Object) setDefaultValue}-Methode gesetzt werden.
	 * 
	 * @return Standard-Wert
	 */
	public Object getDefaultValue() {
        if (_repository.isTimeSliceActive()) {
            _repository.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFVolatileDefaultValue myShadow = _repository.getShadowArtifact(this, false);
                if (myShadow != null) {
                    releaseTimeSliceReadLock();
                    return myShadow.getDefaultValue();
                }
            }
        }
		try {
		return _defaultValue;
		} finally {
            if (_repository.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
	}

	/**
	 * Setzt einen Flag, der signalisiert, daß ein Standard-Wert für dieses
	 * Objekt gesetzt ist.
	 * <p>
	 * Das Aktivieren des defaultValueSet-Flags ist nötig, da ein
	 * Standard-Wert <code>null</code> sein kann.
	 * 
	 * @param set
	 *            neuer Wert für das defaultValueSet-Flag. Ein Wert von
	 *            <code>true</code> signalisiert, daß ein Standard-Wert
	 *            gesetzt ist.
	 */
	public void setDefaultValueSet(boolean set) {
        if (_repository.isTimeSliceActive()) {
            _repository.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                // Passing true creates the shadow if needed; writes then go to the shadow only
                // until commit copies them back.
                MDFVolatileDefaultValue myShadow = _repository.getShadowArtifact(this, true);
                myShadow.setDefaultValueSet(set);
                return;
            }
        }
        _defaultValueSet = set;
	}

	/**
	 * Setzt einen neuen Standard-Wert.
	 * 
	 * @param object
	 *            Objekt, welches als Standard-Wert verwendet werden soll.
	 *            Dieses Objekt kann <code>null</code> sein.
	 */
	public void setDefaultValue(Object object) {
        if (_repository.isTimeSliceActive()) {
            _repository.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                MDFVolatileDefaultValue myShadow = _repository.getShadowArtifact(this, true);
                myShadow.setDefaultValue(object);
                return;
            }
        }
        _defaultValue = object;
	}
	
	@Override
	public boolean isShadowObject() {
		return shadowObject;
	}

	@Override
	public void setShadowObject(boolean shadowObject) {
		this.shadowObject = shadowObject;
	}

	@Override
	public IShadowableObject createShadow() {
		IShadowableObject myClone;
		try {
			myClone = (IShadowableObject) clone();
		} catch (CloneNotSupportedException e) {
			throw new MDFRuntimeException(e);
		}
		return myClone;
	}

	@Override
	public void commit(IShadowableObject shadowObject) {
		// Copies the shadow's value and flag back into this object as one change.
		MDFVolatileDefaultValue myShadow = (MDFVolatileDefaultValue) shadowObject;
		_defaultValue = myShadow._defaultValue;
		_defaultValueSet = myShadow._defaultValueSet;
	}
	
	protected boolean needsTimeSliceLock() {
		if (_repository.isTimeSliceActive() && !isShadowObject()) {
			return true;
		}
		return false;
	}

}
