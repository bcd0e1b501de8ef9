/*
 * Contract for a link in a chain of identity function blocks: each block computes matches for a
 * model-1 object and can hand the remaining candidates to the block set as its next.
 */
package vellavex.mdf.modelcompare.module;

import vellavex.mdf.modelcompare.ICompareEnvironmentProvider;
import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;

import java.util.Collection;

public abstract interface IIdentityFunctionBlock extends ICompareEnvironmentProvider {
	public abstract Collection<IIdentityFunctionMatch> calculateBlock(IIdentityFunctionModelInfo modelInfo);

	public abstract void setNext(IIdentityFunctionBlock nextIdentityFunction);

	public abstract IIdentityFunctionBlock getNext();
}
