package vellavex.mdf.filesupport;

import java.util.Map;

/**
 * The resources to store with {@link IMDFFileManager#putFiles} and how to store them.
 */
public class PutFilesEnvironment {
	/**
	 * The map is kept as passed and is not copied.
	 */
	private final Map<IMDFResource, FileStoreData> resources;

	/**
	 * The total size is taken as given and is not summed from the resources.
	 */
	private final long totalSize;

	/**
	 * The commit comment defaults to empty, not null.
	 */
	private String commitComment = ""; //$NON-NLS-1$

	/**
	 * Defaults to false, so stored files get new file ids unless this is set.
	 */
	private boolean keepFileId;

	/**
	 * @param resources
	 *            the resources to store with the data known of them
	 * @param totalSize
	 *            the size of all files to store
	 */
	public PutFilesEnvironment(Map<IMDFResource, FileStoreData> resources, long totalSize) {
		this.resources = resources;
		this.totalSize = totalSize;
	}

	public Map<IMDFResource, FileStoreData> getResources() {
		return resources;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
	}

	/**
	 * @return <code>true</code> if the stored files keep their file ids, <code>false</code> if they get new ones
	 */
	public boolean isKeepFileId() {
		return keepFileId;
	}

	public void setKeepFileId(boolean keepFileId) {
		this.keepFileId = keepFileId;
	}
}
