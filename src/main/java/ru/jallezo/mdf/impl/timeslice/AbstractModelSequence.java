/*
 * Holds the bookkeeping for one model sequence: its lifecycle state, the time it was created, and
 * three maps. The maps link shadow objects to their originals plus a flag, originals to their
 * shadows, and modified time-slice-sensitive collections to their shadow collections. Subclasses
 * supply mutability, sequence numbers and the base sequence. The state stays null until setState
 * is first called, and toString reads both the state and the subclass's isMutuable.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

import vi.collections.concurrent.IdentityDirtyReadHashMap;

/**
 * Pojo for bringing together all information that describes the "state" of a model at a given time
 *
 */
public abstract class AbstractModelSequence implements IModelSequence {
	/**
	 * The current state of the transaction
	 */
	private ModelSequenceState state;
	/**
	 * Captured once in the constructor from the default Calendar's current time and never changed
	 * afterwards; toString prints it.
	 */
	private final Date creationTime;

	/**
	 * Describes the state of the ModelSequence.
	 */
	public static enum ModelSequenceState {
		ACTIVE, COMMITING, COMMITED, ROLLEDBACKED, DISPOSED, ERROR
	};

	/**
	 * Keyed by the shadow. Each value records that shadow's original and its flag.
	 */
	private final Map<IShadowableObject, ShadowInfo> shadowInfos = new IdentityDirtyReadHashMap(IShadowableObject.class, ShadowInfo.class);

	private final Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> modifiedCollections =
	    new IdentityDirtyReadHashMap(ITimeSliceSensitiveCollection.class, IShadowCollection.class);

	/**
	 * Points the opposite way to shadowInfos, from the first argument of registerShadow to the
	 * second.
	 */
	private final Map<IShadowableObject, IShadowableObject> shadows = new IdentityDirtyReadHashMap(IShadowableObject.class,
	    IShadowableObject.class);

	/**
	 * Stays null until setOutermostPackageStates is called.
	 */
	private MDFOutermostPackageStates _outermostPackageStates = null;

	public AbstractModelSequence() {
		creationTime = Calendar.getInstance().getTime();
	}

	/**
	 * sets the state of the model sequence
	 * 
	 * @param state
	 *            the new state
	 */
	public void setState(ModelSequenceState state) {
		this.state = state;
	}

	/**
	 * Fetches the current model sequence state
	 * 
	 * @return the current model sequence state
	 */
	public ModelSequenceState getState() {
		return this.state;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public boolean isValid() {
		// Calling equals on the constant means a state that was never set yields false instead of
		// throwing.
		return ModelSequenceState.ACTIVE.equals(state);
	}

	public void registerShadow2Original(IShadowableObject shadow, IShadowableObject original, boolean shadowFlag) {
		// Each call builds a new ShadowInfo, and registering the same shadow again replaces the
		// earlier entry.
		shadowInfos.put(shadow, new ShadowInfo(original, shadowFlag));
	}

	public ShadowInfo getShadowInfo(IShadowableObject object) {
		return shadowInfos.get(object);
	}

	public MDFOutermostPackageStates getOutermostPackageStates() {
		return _outermostPackageStates;
	}

	public void setOutermostPackageStates(MDFOutermostPackageStates packageStates) {
		_outermostPackageStates = packageStates;
	}

	public void registerModifiedCollection(ITimeSliceSensitiveCollection<?> key, IShadowCollection value) {
		modifiedCollections.put(key, value);
	}

	public IShadowCollection getShadowCollection(ITimeSliceSensitiveCollection<?> key) {
		return modifiedCollections.get(key);
	}

	public IShadowableObject getShadow(IShadowableObject object) {
		return shadows.get(object);
	}

	/**
	 * @return Returns the modifiedCollections.
	 */
	Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> getModifiedCollections() {
		// Hands out the field itself, not a copy, so package callers see and can alter the live
		// registrations.
		return modifiedCollections;
	}

	Map<IShadowableObject, IShadowableObject> getShadows() {
		return shadows;
	}

	public void registerShadow(IShadowableObject object, IShadowableObject shadow) {
		this.shadows.put(object, shadow);
	}

	@Override
	public String toString() {

		// A new DateFormat is created on every call because DateFormat instances are not safe to
		// share between threads. It uses the default locale.
		final DateFormat instance = DateFormat.getDateTimeInstance();
		String toString = "";

		toString += "Creation Time: " + instance.format(creationTime);
		toString += " Transaction Type: ";
		// ExistingModelSequence answers false here, giving "read"; FutureModelSequence answers
		// true, giving "write".
		if (isMutuable()) {
			toString += "write";
		} else {
			toString += "read";
		}
		// Before setState has been called, this prints "State: null".
		toString += " State: " + state;
		return toString;
	}

}
