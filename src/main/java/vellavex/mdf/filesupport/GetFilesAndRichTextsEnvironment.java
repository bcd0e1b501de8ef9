package vellavex.mdf.filesupport;

import java.util.Set;

/**
 * The resources of files and rich texts to fetch with {@link IMDFFileManager#getFiles} and how to fetch them.
 */
public class GetFilesAndRichTextsEnvironment {
	public enum EXEC_AS {
		/**
		 * Fetch in a background job.
		 */
		JOB,
		/**
		 * Fetch in the calling thread.
		 */
		SYNC
	}

	/**
	 * Kept as passed and not copied, so later changes to the set are seen here.
	 */
	private final Set<? extends IMDFResource> resources;

	/**
	 * Fetching runs as a background job unless SYNC is set.
	 */
	private EXEC_AS execAsJob = EXEC_AS.JOB;

	/**
	 * The check that every resource was fetched is on by default.
	 */
	private boolean checkNumberOfFiles = true;

	/**
	 * -1 means the latest version.
	 */
	private long pvSuccNumberForFiles = -1L;

	public GetFilesAndRichTextsEnvironment(Set<? extends IMDFResource> resources) {
		this.resources = resources;
	}

	public Set<? extends IMDFResource> getResources() {
		return resources;
	}

	public EXEC_AS getExecAsJob() {
		return execAsJob;
	}

	public void setExecAsJob(EXEC_AS execAsJob) {
		this.execAsJob = execAsJob;
	}

	/**
	 * @return <code>true</code> if it is to be checked that every resource was fetched
	 */
	public boolean isCheckNumberOfFiles() {
		return checkNumberOfFiles;
	}

	public void setCheckNumberOfFiles(boolean checkNumberOfFiles) {
		this.checkNumberOfFiles = checkNumberOfFiles;
	}

	/**
	 * @return the succession number of the version whose files are fetched, or -1 for the latest
	 */
	public long getPvSuccNumberForFiles() {
		return pvSuccNumberForFiles;
	}

	public void setPvSuccNumberForFiles(long pvSuccNumberForFiles) {
		this.pvSuccNumberForFiles = pvSuccNumberForFiles;
	}
}
