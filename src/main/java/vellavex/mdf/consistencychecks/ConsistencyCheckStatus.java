package vellavex.mdf.consistencychecks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Result of a consistency check. Its message is the name of the check; it starts as OK and a
 * check that finds a problem sets the severity, a description, the affected artifact and the
 * artifacts related to the problem.
 */
public class ConsistencyCheckStatus extends Status {

	private String description;

	private String uuidOfAffectedArtifact;

	/**
	 * getRelatedArtifacts hands out this list itself, so changes made by callers show here.
	 */
	private final List<RelatedArtifactAndInfo> relatedArtifacts = new ArrayList<>();

	public ConsistencyCheckStatus(String name) {
		// The plug-in id is fixed, and the message is the check name. The severity stays OK until
		// setSeverity is called.
		super(IStatus.OK, "vellavex.mdf", name);
	}

	/**
	 * Status.setSeverity is protected; this override makes it public so a check can set the
	 * severity on the status.
	 */
	@Override
	public void setSeverity(int severity) {
		super.setSeverity(severity);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUuidOfAffectedArtifact() {
		return uuidOfAffectedArtifact;
	}

	public void setUuidOfAffectedArtifact(String uuidOfAffectedArtifact) {
		this.uuidOfAffectedArtifact = uuidOfAffectedArtifact;
	}

	public List<RelatedArtifactAndInfo> getRelatedArtifacts() {
		return relatedArtifacts;
	}

	public void addRelatedArtifacts(String uuid, String info) {
		relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info));
	}

	/**
	 * @param otherUuid a second artifact the problem refers to, may be null
	 */
	public void addRelatedArtifacts(String uuid, String info, String otherUuid) {
		relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info, otherUuid));
	}

	/**
	 * An artifact related to a problem, with a text on how it is related.
	 */
	public static class RelatedArtifactAndInfo {

		private final String uuid;

		private final String info;

		private final String otherUuid;

		public RelatedArtifactAndInfo(String uuid, String info) {
			// A related artifact added this way has a null other UUID.
			this(uuid, info, null);
		}

		public RelatedArtifactAndInfo(String uuid, String info, String otherUuid) {
			this.uuid = uuid;
			this.info = info;
			this.otherUuid = otherUuid;
		}

		public String getUuid() {
			return uuid;
		}

		public String getInfo() {
			return info;
		}

		public String getOtherUuid() {
			return otherUuid;
		}
	}
}
