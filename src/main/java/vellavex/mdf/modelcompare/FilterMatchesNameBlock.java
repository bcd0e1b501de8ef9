/*
 * Narrows the candidate objects to those whose meta-class attribute info equals the configured
 * one, as the first block of a parametrized identity function. The result comes entirely from this
 * filter, because the pairwise identity test accepts every pair.
 */
package vellavex.mdf.modelcompare;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.IMetaClassAttributeInfo;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.nameidentity.AbstractNameIdentityFunctionBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public class FilterMatchesNameBlock extends AbstractNameIdentityFunctionBlock {

	private IMetaClassAttributeInfo attributeInfo;
	private IMetaClassAttributeInfoProvider attributeInfoProvider;

	public FilterMatchesNameBlock(ICompareEnvironment compareEnvironment, IMetaClassAttributeInfo attributeInfo, IMetaClassAttributeInfoProvider attributeInfoProvider) {
		super(compareEnvironment);
		this.attributeInfo = attributeInfo;
		this.attributeInfoProvider = attributeInfoProvider;
	}

	@Override
	protected Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		
		// Holds the right-hand candidates taken from getModel2.
		Collection<MDFObject> model1 = new ArrayList<MDFObject>();
		model1.addAll(modelInfo.getModel2());
		
		// Keyed by object, so a candidate listed twice is looked up and kept once.
		Map<MDFObject, IMetaClassAttributeInfo> mdfObjectToInfoMap = new HashMap<MDFObject, IMetaClassAttributeInfo>();
		for (MDFObject mdfObject : model1)
			mdfObjectToInfoMap.put(mdfObject, attributeInfoProvider.getMetaClassAttributeInfo(mdfObject));
		
		Collection<MDFObject> filtered = new ArrayList<MDFObject>();
		
		// Iteration follows the HashMap, so the filtered order need not match the candidate order.
		for (Map.Entry<MDFObject, IMetaClassAttributeInfo> entry : mdfObjectToInfoMap.entrySet())
			if (attributeInfo.equals(entry.getValue()))
				filtered.add(entry.getKey());
		
		return ModelCompareUtil.build(filtered);
	}
	
	@Override
	protected boolean isIdentical(MDFObject mdfObject1, MDFObject mdfObject2) {
		// Every pair counts as identical here, since the selection already happened in
		// calculateIdentityMatches.
		return true;
	}
	
	@Override
	protected boolean isJustFiltering() {
		return true;
	}	
	
}
