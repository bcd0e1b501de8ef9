/*
 * Exposes the comparison environment whose settings the identity functions read.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

public interface ICompareEnvironmentProvider {

	ICompareEnvironment getCompareEnvironment();
	
}
