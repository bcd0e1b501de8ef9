package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Decides per artifact whether and how it is cloned.
 */
public interface IArtifactCloneCallback
{
	/**
	 * Returns NONE, COPY or REUSE for the given artifact.
	 */
	ArtifactCloneKindEnum cloneArtifact(MDFObject artifact);
}
