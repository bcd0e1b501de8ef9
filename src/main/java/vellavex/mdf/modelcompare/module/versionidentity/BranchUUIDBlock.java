package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.util.ComposedUUIDUtilMDF;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates on the same branch as the object to match.
 */
public class BranchUUIDBlock extends AbstractUUIDPartBlock {

	public BranchUUIDBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isSamePart(MDFObject mdfObject, MDFObject candidate) {
		// Negated because the utility reports a difference; candidates pass only when the branch
		// parts do not differ.
		return !ComposedUUIDUtilMDF.isBranchUUIDDifferent(mdfObject, candidate);
	}
}
