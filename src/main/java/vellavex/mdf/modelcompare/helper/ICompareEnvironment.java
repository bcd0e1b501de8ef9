/*
 * Comparison settings shared by identity functions and their blocks: flags read while matching, a
 * metaclass attribute provider and the map of forbidden UUID pairs.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.modelcompare.IMetaClassAttributeInfoProvider;

import java.util.Map;

public interface ICompareEnvironment extends Cloneable {

	boolean isIgnoreContext();

	boolean isIgnoreMetaClass();

	void setIgnoreMetaClass(boolean ignoreMetaClass);

	void setIgnoreContext(boolean ignoreContext);

	/**
	 * Narrowed to this interface so callers can derive a modified copy for a nested lookup.
	 */
	ICompareEnvironment clone();

	void setJustRootCompare(boolean justRootCompare);

	boolean isJustRootCompare();

	boolean isRightToLeftCheck();

	void setRightToLeftCheck(boolean rightToLeftCheck);

	IMetaClassAttributeInfoProvider getMetaClassAttributeProvider();

	Map<String, String> getInvalidmatches();

}
