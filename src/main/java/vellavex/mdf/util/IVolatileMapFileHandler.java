package vellavex.mdf.util;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Saves and reads maps to and from workspace files.
 */
public interface IVolatileMapFileHandler<T1,T2> {
	/**
	 * Saves a map.
	 * 
	 * @param map
	 *            to save.
	 * @return true on success; otherwise false.
	 */
	public boolean saveMap(Map<T1, T2> map, MDFOutermostPackage targetOutermostPackage, FILE_WORKSAPCES_FILE_NAME workspacesFileName);
	
	/**
	 * Reads a map from the given workspaces file.
	 * 
	 * @return the read map
	 */
	public Map<T1, T2> readMap(MDFOutermostPackage targetOutermostPackage, FILE_WORKSAPCES_FILE_NAME workspacesFileName);
	
	/**
	 * Names of the workspace files a map can be saved to or read from; the same constant must be
	 * passed to saveMap and readMap to reach the same file.
	 */
	public enum FILE_WORKSAPCES_FILE_NAME {
		PERSONAL_FILE_WORKSPACES_FILE("FileWorkspaces.xml"),
		/**
		 * The spelling of the constant names is part of the API and must stay as written.
		 */
		GLOABAL_FILE_WORKSPACES_FILE("GlobalWorkspaces.xml");
		
		private String _fileWorkspaceFileName;
		
		private FILE_WORKSAPCES_FILE_NAME(String fileWorkspaceFileName) {
			_fileWorkspaceFileName = fileWorkspaceFileName;
		}
		
		/**
		 * Returns the bare file name only; where the file lives is decided by the implementing
		 * handler.
		 */
		public String getFileWorkspacesFileName() {
			return _fileWorkspaceFileName;
		}
	}
	
}
