package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.AbstractBaseIdentityFunction;
import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Link of the name identity chain. It keeps the candidates of model 2 that are identical to the
 * object to match by the pair test isIdentical and hands them on like any block of the chain; a
 * single remaining candidate that passes the bidirectional check ends the chain, unless the block
 * only filters.
 */
public abstract class AbstractNameIdentityFunctionBlock extends AbstractBaseIdentityFunction implements
		IIdentityFunctionBlock {

	protected IIdentityFunctionBlock _next;

	public AbstractNameIdentityFunctionBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	public Collection<IIdentityFunctionMatch> calculateBlock(IIdentityFunctionModelInfo modelInfo) {
		Collection<MDFObject> model2 = null;
		// A block not valid for this object passes the current candidates on unchanged.
		if (isValidFunctionBlock(modelInfo.getModel1MdfObject())) {
			// The candidates are narrowed to those identical to the object.
			model2 = ModelCompareUtil.buildMDF(calculateIdentityMatches(modelInfo));
		} else {
			model2 = modelInfo.getModel2();
		}
		// With no candidates left, the chain stops and returns null.
		if ((model2 != null) && (model2.size() > 0)) {
			// A filtering block never ends the chain, even with one candidate left.
			if (!isJustFiltering() && (model2.size() == 1)
					&& ModelCompareUtil.isValidMatch(modelInfo, model2.iterator().next(), _compareEnvironment)) {
				return ModelCompareUtil.build(model2);
			}
			IIdentityFunctionBlock nextFunctionBlock = getNext();
			// Without a next block the remaining candidates are dropped and null is returned.
			if (null != nextFunctionBlock) {
				// The next block gets the same object and model 1 but only the remaining
				// candidates.
				return nextFunctionBlock.calculateBlock(new IdentityFunctionModelInfo(modelInfo.getModel1MdfObject(),
						modelInfo.getModel1(), model2));
			}
		}
		return null;
	}

	/**
	 * Keeps the candidates of model 2 that are identical to the object to match.
	 */
	protected Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		MDFObject mdfObject = modelInfo.getModel1MdfObject();
		Collection<MDFObject> matches = new ArrayList<MDFObject>();
		// The candidates keep their order in model 2.
		for (MDFObject candidate : modelInfo.getModel2()) {
			if (isIdentical(mdfObject, candidate)) {
				matches.add(candidate);
			}
		}
		return ModelCompareUtil.build(matches);
	}

	/**
	 * The pair test of the block: mdfObject1 is the object to match, mdfObject2 a candidate.
	 */
	protected abstract boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2);

	/**
	 * Always true here. A subclass returning false makes the block pass the candidates on
	 * unchanged.
	 */
	protected boolean isValidFunctionBlock(MDFObject object) {
		return true;
	}

	/**
	 * Returning true keeps a single candidate from ending the chain at this block.
	 */
	protected boolean isJustFiltering() {
		return false;
	}

	@Override
	public void setNext(IIdentityFunctionBlock nextFunctionBlock) {
		_next = nextFunctionBlock;
	}

	@Override
	public IIdentityFunctionBlock getNext() {
		return _next;
	}
}
