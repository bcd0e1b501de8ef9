package vellavex.mdf.modelcompare.module.versionidentity;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.helper.ICompareEnvironment;
import vellavex.mdf.modelcompare.helper.IIdentityFunctionMatch;
import vellavex.mdf.modelcompare.helper.ModelCompareUtil;
import vellavex.mdf.modelcompare.module.AbstractIdentityFunctionBlock;
import vellavex.mdf.util.ComposedUUIDParserMDF;

import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Keeps the candidates with the same local reuse sequence as the object to match.
 */
public class LocalReuseSequenceUUIDBlock extends AbstractIdentityFunctionBlock {

	public LocalReuseSequenceUUIDBlock(ICompareEnvironment compareEnvironment) {
		super(compareEnvironment);
	}

	@Override
	public Collection<IIdentityFunctionMatch> calculateIdentityMatches(IIdentityFunctionModelInfo modelInfo) {
		int localReuseSequence = ComposedUUIDParserMDF.parseComposedUUID(modelInfo.getModel1MdfObject()).getLocalReuseSequence();
		Collection<MDFObject> matches = new ArrayList<MDFObject>();
		for (MDFObject candidate : modelInfo.getModel2()) {
			if (localReuseSequence == ComposedUUIDParserMDF.parseComposedUUID(candidate).getLocalReuseSequence()) {
				matches.add(candidate);
			}
		}
		return ModelCompareUtil.build(matches);
	}
}
