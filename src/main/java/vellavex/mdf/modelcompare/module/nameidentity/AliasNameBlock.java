package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.utilities.ObjectUtils;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same alias (context name) as the object to match.
 */
public class AliasNameBlock extends AbstractNameIdentityFunctionBlock {

	public AliasNameBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Only the context names are compared; no other property of the objects counts.
		return ObjectUtils.equalsSafely(mdfObject1.mdfGetContextName(), mdfObject2.mdfGetContextName());
	}
}
