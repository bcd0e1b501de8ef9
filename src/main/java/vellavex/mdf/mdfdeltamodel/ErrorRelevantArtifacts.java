/*
 * Collects the UUIDs of the objects a delta model reports as changed or created into one set.
 * Duplicates across both groups collapse, and containsUUID answers membership questions on that
 * set.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltaModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ErrorRelevantArtifacts {
	private Collection<String> artifacts = new HashSet<String>();

	public void addErrorRelevantArtifacts(IDeltaModel model) {
		addArtifacts(model.getUUIDsOfChangedObjects());
		addArtifacts(model.getUUIDsOfCreatedObjects());
	}

	private void addArtifacts(Set<String> uuidArray) {
		artifacts.addAll(uuidArray);
	}

	public static ErrorRelevantArtifacts buildEmpty() {
		return new ErrorRelevantArtifacts();
	}
	
	public static ErrorRelevantArtifacts build(IDeltaModel model){
		ErrorRelevantArtifacts errorRelevantArtifacts = new ErrorRelevantArtifacts();
		errorRelevantArtifacts.addErrorRelevantArtifacts(model);
		return errorRelevantArtifacts;
	}

	/**
	 * Returns the internal set itself, so anything a caller adds or removes also changes what
	 * containsUUID reports.
	 */
	public Collection<String> getArtifacts() {
		return artifacts;
	}

	public boolean containsUUID(String uuid) {
		return artifacts.contains(uuid);
	}

}
