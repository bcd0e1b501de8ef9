package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;
import vellavex.mdf.util.ComposedUUIDUtilMDF;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates on the same branch as the object to match.
 */
public class BranchUUIDBlock extends AbstractIdentityFunctionBlock {

	public BranchUUIDBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	public Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		MDFObject mdfObject = modelInfo.getModel1MdfObject();
		Collection<MDFObject> matches = new ArrayList<MDFObject>();
		for (MDFObject candidate : modelInfo.getModel2()) {
			if (!ComposedUUIDUtilMDF.isBranchUUIDDifferent(mdfObject, candidate)) {
				matches.add(candidate);
			}
		}
		return ModelCompareUtil.build(matches);
	}
}
