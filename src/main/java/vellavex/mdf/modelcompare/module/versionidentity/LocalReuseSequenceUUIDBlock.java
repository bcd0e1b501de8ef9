package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.util.ComposedUUIDParserMDF;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same local reuse sequence as the object to match.
 */
public class LocalReuseSequenceUUIDBlock extends AbstractUUIDPartBlock {

	public LocalReuseSequenceUUIDBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	protected boolean isSamePart(MDFObject mdfObject, MDFObject candidate) {
		// The composed UUID of the object to match is parsed again for every candidate, since the
		// loop in AbstractUUIDPartBlock calls this per candidate.
		return ComposedUUIDParserMDF.parseComposedUUID(mdfObject).getLocalReuseSequence() == ComposedUUIDParserMDF.parseComposedUUID(candidate).getLocalReuseSequence();
	}
}
