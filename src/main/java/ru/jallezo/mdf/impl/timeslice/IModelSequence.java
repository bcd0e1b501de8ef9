/*
 * Contract shared by read-only and writable model sequences. Each one reports its base sequence,
 * its mutability, its existing sequence number and whether it is still valid. Each also exposes
 * registries linking shadows to originals, originals to shadows, and time-slice-sensitive
 * collections to shadow collections, plus the outermost package states.
 */
package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

/**
 * An model sequence is an opposition to an transaction that encapsulates all changes of a transaction rather than of an object.
 * 
 *
 */
public interface IModelSequence {

	/**
	 * ExistingModelSequence returns null here; FutureModelSequence returns its base.
	 */
	IModelSequence getInitialModelSequence();

	boolean isMutuable();

	long getExistingModelSequenceNumber();

	public boolean isValid();

	void registerShadow2Original(IShadowableObject object, IShadowableObject shadow, boolean isTimeSliceSensitive);

	ShadowInfo getShadowInfo(IShadowableObject object);

	MDFOutermostPackageStates getOutermostPackageStates();

	void setOutermostPackageStates(MDFOutermostPackageStates outermostPackageStates);

	void registerModifiedCollection(final ITimeSliceSensitiveCollection<?> key, final IShadowCollection value);

	IShadowCollection getShadowCollection(final ITimeSliceSensitiveCollection<?> key);

	IShadowableObject getShadow(IShadowableObject original);

	void registerShadow(IShadowableObject partHomeShadow, IShadowableObject partHome);

}
