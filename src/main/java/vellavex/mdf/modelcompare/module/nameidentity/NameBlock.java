package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.utilities.ObjectUtils;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same name as the object to match.
 */
public class NameBlock extends AbstractNameIdentityFunctionBlock {

	public NameBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Only the names are compared, so candidates of any metaclass that carry this name pass.
		return ObjectUtils.equalsSafely(mdfObject1.mdfGetName(), mdfObject2.mdfGetName());
	}
}
