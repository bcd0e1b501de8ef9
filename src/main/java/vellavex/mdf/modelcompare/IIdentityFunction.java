/*
 * Finds one counterpart for a left object, or null, and links to a next function.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

public interface IIdentityFunction extends ICompareEnvironmentProvider {

	IIdentityFunctionMatch calculate(IIdentityFunctionModelInfo modelInfo);
	
	void setNext(IIdentityFunction next);
	
}
