/*
 * Extends IDeltaModel with a check against a given outermost package.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltaModel;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public interface IDeltaModelVerifier extends IDeltaModel {
	void verifyWithCacheModel(MDFOutermostPackage outermostPackage);
}
