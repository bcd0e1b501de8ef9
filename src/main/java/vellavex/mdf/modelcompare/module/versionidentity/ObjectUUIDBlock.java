package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.util.ComposedUUIDUtilMDF;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same object UUID as the object to match.
 */
public class ObjectUUIDBlock extends AbstractUUIDPartBlock {

	public ObjectUUIDBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isSamePart(MDFObject mdfObject, MDFObject candidate) {
		// Negated because the utility reports a difference; candidates pass when their object UUID
		// part equals that of the object.
		return !ComposedUUIDUtilMDF.isObjectUUIDDifferent(mdfObject, candidate);
	}
}
