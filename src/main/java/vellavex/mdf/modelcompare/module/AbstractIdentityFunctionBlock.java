/*
 * Base for one link in a chain of identity function blocks that narrow the candidates in model 2
 * for a model-1 object. Each block either computes its own matches or, when it does not apply to
 * the object, passes the candidates on unchanged. A single valid candidate ends the chain, unless
 * the block only filters; otherwise the narrowed set goes to the next block, and the chain yields
 * null when candidates run out or no block is left.
 */
package vellavex.mdf.modelcompare.module;

import vellavex.mdf.modelcompare.AbstractBaseIdentityFunction;
import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractIdentityFunctionBlock extends AbstractBaseIdentityFunction implements
		IIdentityFunctionBlock {

	/**
	 * Next block in the chain; null marks the last one.
	 */
	protected IIdentityFunctionBlock _next;

	public AbstractIdentityFunctionBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	public Collection<IIdentityFunctionMatch> calculateBlock(IIdentityFunctionModelInfo modelInfo) {
		Collection<MDFObject> model2 = null;
		if (isValidFunctionBlock(modelInfo.getModel1MdfObject())) {
			model2 = ModelCompareUtil.buildMDF(calculateIdentityMatches(modelInfo));

		} else {
			model2 = modelInfo.getModel2();
		}
		// An empty or null candidate set ends the chain with null.
		if ((model2 != null) && (model2.size() > 0)) {
			// Filtering blocks never return a result themselves; a single candidate that fails
			// isValidMatch is also handed on, so the next block may still reject or confirm it.
			if (!isJustFiltering() && (model2.size() == 1)
					&& isValidMatch(modelInfo, model2.iterator().next())) {
				return ModelCompareUtil.build(model2);
			}
			IIdentityFunctionBlock nextFunctionBlock = getNext();
			if (null != nextFunctionBlock) {
				// The next block sees the same model-1 object and model 1, but only the candidates
				// left by this block.
				return nextFunctionBlock.calculateBlock(new IdentityFunctionModelInfo(modelInfo.getModel1MdfObject(),
						modelInfo.getModel1(), model2));
			}
		}
		return null;
	}

	protected boolean isValidMatch(IIdentityFunctionModelInfo modelInfo, MDFObject match) {
		return ModelCompareUtil.isValidMatch(modelInfo, match, this._compareEnvironment);
	}

	public abstract Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo);

	public boolean isValidFunctionBlock(MDFObject object) {
		return true;
	}

	public void setNext(IIdentityFunctionBlock nextFunctionBlock) {
		_next = nextFunctionBlock;
	}

	public IIdentityFunctionBlock getNext() {
		return _next;
	}

	public boolean isJustFiltering() {
		return false;
	}
}
