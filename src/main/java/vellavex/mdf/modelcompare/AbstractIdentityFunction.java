/*
 * Runs a chain of identity blocks to pick one counterpart for a left object. It hands the query to
 * the next identity function only when the blocks reach no decision. calculate builds a fresh
 * block chain from getMembers on every call, so subclasses decide which blocks run and in what
 * order.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ChainHelper;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;

import java.util.Collection;
import java.util.List;

public abstract class AbstractIdentityFunction extends AbstractBaseIdentityFunction implements IIdentityFunction {

	protected IIdentityFunction _next;
	
	public AbstractIdentityFunction(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}
	
	@Override	
	public IIdentityFunctionMatch calculate(IIdentityFunctionModelInfo modelInfo) {
		Collection<IIdentityFunctionMatch> matches = calculateIdentityMatches(modelInfo);
		
		// A non-null collection is final: exactly one valid match is returned, while zero or
		// several matches yield null without consulting _next.
		if (matches!=null) {
			if (matches.size()==1) {
				IIdentityFunctionMatch match = matches.iterator().next();
				if (isValidMatch(modelInfo, match))
					return match;
				
			}
			return null;
		}
		else if (_next!=null) {
			return _next.calculate(modelInfo);
		}
		else {
			return null;
		}					
	}
	
	protected boolean isValidMatch(IIdentityFunctionModelInfo modelInfo, IIdentityFunctionMatch match) {
		return ModelCompareUtil.isValidMatch(modelInfo, match, _compareEnvironment);
	}
	
	protected Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		IIdentityFunctionBlock block = this.createBlock(modelInfo);
		
		return block.calculateBlock(modelInfo);
	}
	
	private IIdentityFunctionBlock createBlock(IIdentityFunctionModelInfo modelInfo) {
		List<IIdentityFunctionBlock> members = getMembers(this.getCompareEnvironment(), modelInfo);
		ChainHelper.connectChainIFB(members);		
		// getMembers must return at least one block, because the first element is the one called.
		return members.get(0);
	}
		
	protected abstract List<IIdentityFunctionBlock> getMembers(ICompareEnvironment compareEnvironment, IIdentityFunctionModelInfo modelInfo);
	
	@Override
	public void setNext(IIdentityFunction next) {
		_next = next;		
	}
		
}
