package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates of the same metaclass as the object to match.
 */
public class MetaClassNameBlock extends AbstractNameIdentityFunctionBlock {

	public MetaClassNameBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Only the metaclass is compared, so candidates of any name pass; NameMetaClassNameBlock
		// checks both together.
		return ModelCompareUtil.isEqualMetaClass(mdfObject1, mdfObject2);
	}
}
