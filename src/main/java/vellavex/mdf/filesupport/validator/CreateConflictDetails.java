/*
 * Carries the File where a creation conflict was found. Equality and hash code depend only on that
 * file, so the HashSet inside a Conflict keeps one such detail per file. Two details whose files
 * are both null also count as equal.
 */
package vellavex.mdf.filesupport.validator;

import java.io.File;

/**
 * Contains the folder where the conflict took place
 */
public class CreateConflictDetails implements IConflictDetail {
	private File _file;
	
	public CreateConflictDetails(File file){
		_file = file;
	}
	
	public File getFile() {
		return _file;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the usual 31-based hash over the single field, with null hashing to 0, so the hash
		// agrees with equals below.
		result = prime * result + ((_file == null) ? 0 : _file.hashCode());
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
		CreateConflictDetails other = (CreateConflictDetails) obj;
		if (_file == null) {
			if (other._file != null)
				return false;
		} else if (!_file.equals(other._file))
			return false;
		return true;
	}
}
