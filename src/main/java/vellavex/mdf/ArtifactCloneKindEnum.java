package vellavex.mdf;

/**
 * How an artifact is cloned, as decided by an {@link IArtifactCloneCallback}.
 */
public enum ArtifactCloneKindEnum
{
	/** the artifact is not cloned */
	NONE,
	/** the artifact is cloned as a copy with a new identity */
	COPY,
	/** the artifact is cloned as a reuse of the original */
	REUSE
}
