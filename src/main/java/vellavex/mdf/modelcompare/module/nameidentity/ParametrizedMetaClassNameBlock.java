package vellavex.mdf.modelcompare.module.nameidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Metaclass block for a metaclass given from outside: keeps the candidates that, like the object
 * to match, are instances of that class.
 */
public class ParametrizedMetaClassNameBlock extends AbstractNameIdentityFunctionBlock {

	private Class<?> mdfClass;

	public ParametrizedMetaClassNameBlock(ICompareEnvironment compareEnvironment, Class<?> mdfClass) {
		super(compareEnvironment);
		this.mdfClass = mdfClass;
	}

	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Both objects must be instances of the given class, subclasses included by isInstance;
		// their own metaclasses need not be equal.
		return mdfClass.isInstance(mdfObject1) && mdfClass.isInstance(mdfObject2);
	}
}
