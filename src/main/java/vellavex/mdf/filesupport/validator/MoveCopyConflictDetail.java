/*
 * Carries the MDFFile behind a move or copy conflict. Equality and hash code depend only on that
 * file, so a Conflict's detail set keeps at most one such detail per file.
 */
package vellavex.mdf.filesupport.validator;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Represents a conflict detail for copy and move conflicts within file system
 */
public class MoveCopyConflictDetail implements IConflictDetail {
	private MDFFile file;
	
	public MoveCopyConflictDetail(MDFFile file) {
		this.file = file;
	}
	
	/**
	 * CanExecuteActionResult.getInTransferFiles adds this file to its result set unchanged,
	 * including a null file.
	 */
	public MDFFile getFile() {
		return file;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MoveCopyConflictDetail other = (MoveCopyConflictDetail) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}
}
