/*
 * A single callback that receives a RevertEnvironment of MDFDeltaModelBinaryTransformation.
 */
package vellavex.mdf.mdfdeltamodel;

public interface IRevertEnvironmentCallback {
	void callback(MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment);
}
