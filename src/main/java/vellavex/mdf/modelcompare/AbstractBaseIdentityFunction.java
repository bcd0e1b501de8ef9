/*
 * Base for identity functions that keeps the comparison environment given at construction and
 * returns it from getCompareEnvironment.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

public abstract class AbstractBaseIdentityFunction implements ICompareEnvironmentProvider {

	/**
	 * Public and non-final, so subclasses read it directly.
	 */
	public ICompareEnvironment _compareEnvironment;
	
	public AbstractBaseIdentityFunction(ICompareEnvironment compareEnvironment) {
		_compareEnvironment = compareEnvironment;
	}
	
	@Override
	public ICompareEnvironment getCompareEnvironment() {
		return _compareEnvironment;
	}
	
}
