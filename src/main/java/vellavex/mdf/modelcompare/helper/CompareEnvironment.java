/*
 * Holds the settings of one model comparison: four flags that all start as false, an optional
 * metaclass attribute info provider, and a map of UUID pairs that must not be matched.
 * ModelCompareUtil reads the map and the right-to-left flag, and clones an environment to run a
 * reverse lookup without changing the caller's settings.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.log.Log;
import vellavex.mdf.modelcompare.IMetaClassAttributeInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class CompareEnvironment implements ICompareEnvironment {
	private boolean ignoreContext = false;
	private boolean ignoreMetaClass = false;
	private boolean justRootCompare = false;
	private boolean rightToLeftCheck = false;
	private IMetaClassAttributeInfoProvider metaClassAttributeProvider;
	/**
	 * Maps a UUID to the one UUID it must not be matched with; it stays empty unless the
	 * two-argument constructor replaces it.
	 */
	private Map<String, String> invalidMatches = new HashMap<String, String>();

	public CompareEnvironment() {

	}

	public CompareEnvironment(boolean ignoreContext) {
		this.ignoreContext = ignoreContext;
	}

	/**
	 * Stores the given map itself, so later changes by the caller show here; a null map makes
	 * ModelCompareUtil skip the invalid-match check.
	 */
	public CompareEnvironment(IMetaClassAttributeInfoProvider metaClassAttributeProvider,
			Map<String, String> invalidMatches) {
		this.metaClassAttributeProvider = metaClassAttributeProvider;
		this.invalidMatches = invalidMatches;
	}

	public boolean isIgnoreContext() {
		return this.ignoreContext;
	}

	public void setIgnoreContext(boolean ignoreContext) {
		this.ignoreContext = ignoreContext;
	}

	public boolean isIgnoreMetaClass() {
		return this.ignoreMetaClass;
	}

	public void setIgnoreMetaClass(boolean ignoreMetaClass) {
		this.ignoreMetaClass = ignoreMetaClass;
	}

	/**
	 * Object.clone makes a shallow copy: the flags are copied, but the clone shares the same
	 * provider and invalid-match map.
	 */
	public ICompareEnvironment clone() {
		ICompareEnvironment result = null;
		try {
			result = (ICompareEnvironment) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.logException("", e);

		}

		return result;
	}

	public boolean isJustRootCompare() {
		return this.justRootCompare;
	}

	public void setJustRootCompare(boolean justRootCompare) {
		this.justRootCompare = justRootCompare;
	}

	public boolean isRightToLeftCheck() {
		return this.rightToLeftCheck;
	}

	public void setRightToLeftCheck(boolean rightToLeftCheck) {
		this.rightToLeftCheck = rightToLeftCheck;
	}

	public IMetaClassAttributeInfoProvider getMetaClassAttributeProvider() {
		return this.metaClassAttributeProvider;
	}

	public Map<String, String> getInvalidmatches() {
		return this.invalidMatches;
	}

}
