/*
 * Identity function configured by one meta-class attribute info. It first filters candidates to
 * those with the same info, then compares by meta-class and by each listed attribute. The factory
 * uses it in place of the plain name function whenever the environment's provider returns info.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IMetaClassAttributeInfo;
import vellavex.mdf.modelcompare.module.IIdentityFunctionBlock;
import vellavex.mdf.modelcompare.module.nameidentity.AttributeBlock;
import vellavex.mdf.modelcompare.module.nameidentity.ParametrizedMetaClassNameBlock;

import java.util.ArrayList;
import java.util.List;

public class ParametrizedIdentityFunction extends AbstractIdentityFunction {

	private IMetaClassAttributeInfo attributeInfo;
	private IMetaClassAttributeInfoProvider attributeInfoProvider;

	public ParametrizedIdentityFunction(ICompareEnvironment compareEnvironment, IMetaClassAttributeInfo attributeInfo, IMetaClassAttributeInfoProvider attributeInfoProvider) {
		super(compareEnvironment);
		this.attributeInfo = attributeInfo;
		this.attributeInfoProvider = attributeInfoProvider;
	}

	@Override
	protected List<IIdentityFunctionBlock> getMembers( ICompareEnvironment compareEnvironment, IIdentityFunctionModelInfo modelInfo) {
		List<IIdentityFunctionBlock> blocks = new ArrayList<IIdentityFunctionBlock>();

		// Placed first, the filter block receives the model info before the meta-class and
		// attribute blocks.
		blocks.add(new FilterMatchesNameBlock(compareEnvironment, attributeInfo, attributeInfoProvider));
		
		Class<?> mdfClass = attributeInfo.getMetaClass();
		blocks.add(new ParametrizedMetaClassNameBlock(compareEnvironment, mdfClass));
		
		// Adds one AttributeBlock per attribute name, in list order. A null or empty list adds
		// none, leaving two blocks.
		List<String> attributes = attributeInfo.getAttributeNames();
		if (attributes!=null && attributes.size()>0) {
			for (String attribute : attributes) {
				blocks.add(new AttributeBlock(compareEnvironment, attribute));
			}
		}

		return blocks;
	}	
	
}
