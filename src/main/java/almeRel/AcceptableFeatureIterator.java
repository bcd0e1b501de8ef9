package almeRel;

import java.util.NoSuchElementException;

import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFFeatureListIterator;

/**
 * Iterator which iterates over a feature list and returns only objects which
 * are accessible.
 */
public class AcceptableFeatureIterator extends MDFFeatureListIterator {
	/**
	 * Next object which should be returned.
	 */
	private Object nextObject;

	/**
	 * True if the next object is cached.
	 */
	private boolean nextCached = false;

	/**
	 * Previous object which should be returned.
	 */
	private Object previousObject;

	/**
	 * True if the previous object is cached.
	 */
	private boolean previousCached = false;

	/**
	 * Number of the index which is the next index of an object which will be
	 * returned.
	 */
	private int nextIndex = 0;

	/**
	 * Constructor.
	 *
	 * @param featureList The feature list the iterator iterates over.
	 * @param index The index which is the first returned index.
	 */
	public AcceptableFeatureIterator(MDFFeatureListImpl featureList, int index) {
		super(featureList, index);
	}

	/**
	 * {@inheritDoc}.
	 *
	 * This implementation does not call {@link #next()}.
	 */
	public boolean hasNext() {
		if (nextCached) {
			return true;
		} else {
			return findNext();
		}
	}

	/**
	 * {@inheritDoc}.
	 *
	 * This implementation does not call {@link #previous()}.
	 */
	public boolean hasPrevious() {
		if (previousCached) {
			return true;
		} else {
			return findPrevious();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object next() {
		if (nextCached || findNext()) {
			// The position counts only accessible objects returned, not raw positions in the
			// backing list.
			nextIndex++;
			Object result = nextObject;
			clearNext();
			return result;
		} else {
			throw new NoSuchElementException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int nextIndex() {
		return nextIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object previous() {
		if (previousCached || findPrevious()) {
			nextIndex--;
			Object result = previousObject;
			clearPrevious();
			return result;
		} else {
			throw new NoSuchElementException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int previousIndex() {
		return nextIndex - 1;
	}

	/**
	 * Clears all information of the next object.
	 */
	private void clearNext() {
		nextObject = null;
		nextCached = false;
	}

	/**
	 * Searches the next object in the feature list.
	 */
	private boolean findNext() {
		// A cached previous object means the underlying cursor stands one step behind, so one
		// forward search just skips that object and is thrown away before the real search.
		if (previousCached) {
			clearPrevious();
			if (findNext()) {
				clearNext();
			} else {
				return false;
			}
		}

		while (super.hasNext()) {
			Object currentHitObject = super.next();

			// Inaccessible objects are passed over, so the underlying iterator may advance several
			// places for one result.
			if (_actualListToIterate.isObjectAccessible(currentHitObject)) {
				nextObject = currentHitObject;
				nextCached = true;
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears all information of the previous object.
	 */
	private void clearPrevious() {
		previousObject = null;
		previousCached = false;
	}

	/**
	 * Searches the previous object in the feature list.
	 */
	private boolean findPrevious() {
		// The same correction in reverse: the cached next object is skipped once before searching
		// backward.
		if (nextCached) {
			clearNext();
			if (findPrevious()) {
				clearPrevious();
			} else {
				return false;
			}
		}

		while (super.hasPrevious()) {
			Object currentHitObject = super.previous();

			if (_actualListToIterate.isObjectAccessible(currentHitObject)) {
				previousObject = currentHitObject;
				previousCached = true;
				return true;
			}
		}

		return false;
	}
}
