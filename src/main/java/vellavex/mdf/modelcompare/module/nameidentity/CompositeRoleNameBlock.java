package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates held in the same composite role of their parent as the object to match.
 */
public class CompositeRoleNameBlock extends AbstractNameIdentityFunctionBlock {

	public CompositeRoleNameBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Only the composite role is compared, so candidates of any name or metaclass in that role
		// pass this block.
		return ModelCompareUtil.isEqualCompositeRole(mdfObject1, mdfObject2);
	}
}
