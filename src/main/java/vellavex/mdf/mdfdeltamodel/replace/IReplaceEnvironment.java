package vellavex.mdf.mdfdeltamodel.replace;

/**
 * Identifies the environment for which a {@link MDFDeltaModelReplaceTransformation} is done.
 */
public interface IReplaceEnvironment
{
}
