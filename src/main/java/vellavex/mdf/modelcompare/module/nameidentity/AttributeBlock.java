package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.utilities.ObjectUtils;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same value of the given attribute as the object to match.
 */
public class AttributeBlock extends AbstractNameIdentityFunctionBlock {

	private String attributeName;

	public AttributeBlock(ICompareEnvironment compareEnvironment, String attributeName) {
		super(compareEnvironment);
		this.attributeName = attributeName;
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Both values are read by the same attribute name; a candidate passes when equalsSafely
		// reports the two values equal.
		return ObjectUtils.equalsSafely(mdfObject1.refGetValue(attributeName), mdfObject2.refGetValue(attributeName));
	}
}
