package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates whose composite relation to their parent has the same cardinality as the
 * one of the object to match. An object without composite parent has no such relation, so the
 * block passes the candidates on unchanged for it.
 */
public class RelationCardinalityNameBlock extends AbstractNameIdentityFunctionBlock {

	public RelationCardinalityNameBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isValidFunctionBlock(MDFObject object) {
		// A null composite marks an object without a parent; returning false makes the block not
		// apply, so the candidates pass on unchanged.
		return object.refImmediateComposite() != null;
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		return ModelCompareUtil.isEqualRelationCardinality(mdfObject1, mdfObject2);
	}
}
