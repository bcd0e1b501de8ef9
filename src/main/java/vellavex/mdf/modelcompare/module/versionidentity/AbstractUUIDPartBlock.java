package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates whose composed UUID has the same part as the one of the object to match.
 */
abstract class AbstractUUIDPartBlock extends AbstractIdentityFunctionBlock {

	AbstractUUIDPartBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	/**
	 * @return true if both objects have the same part in their composed UUID
	 */
	protected abstract boolean isSamePart(MDFObject mdfObject, MDFObject candidate);

	@Override
	public Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		MDFObject mdfObject = modelInfo.getModel1MdfObject();
		Collection<MDFObject> matches = new ArrayList<MDFObject>();
		// Every object of model 2 is tested in iteration order; an empty model 2 leaves matches
		// empty before build is called.
		for (MDFObject candidate : modelInfo.getModel2()) {
			if (isSamePart(mdfObject, candidate)) {
				matches.add(candidate);
			}
		}
		// All candidates that share the part are returned together; no single one is chosen here.
		return ModelCompareUtil.build(matches);
	}
}
