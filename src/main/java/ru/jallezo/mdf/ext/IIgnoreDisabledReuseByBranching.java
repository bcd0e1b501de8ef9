package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Collects artifacts that would need branching so one failure can list them all.
 */
public interface IIgnoreDisabledReuseByBranching
{
	/**
	 * Artifacts collected by putArtifactRequiringBranch.
	 */
	public Collection<MDFObject> getArtifactsRequiringBranch();

	/**
	 * <p>
	 * Add an artifact to the list of artifacts that can not be branched. Usually all artifacts that can not be branched are accumulated and queried after the operation has finished. This way the operation can fail with e.g. a model difference explanation of all affected artifacts that require branch;
	 * </p>
	 *
	 * <p>
	 * Upon call of this method an entry in <code>previousArtifactStates</code> is created, if none exists, for the given artifact.
	 * </p>
	 *
	 * @param object
	 */
	public void putArtifactRequiringBranch(MDFObject object);
}
