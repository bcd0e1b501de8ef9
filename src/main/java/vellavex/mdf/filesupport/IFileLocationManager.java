package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Decides where the local copies of files are placed.
 */
public interface IFileLocationManager {
	/**
	 * @return the directory holding the local copies of the files of the given model
	 */
	IPath getRootFilesDirectoryInWorkspace(MDFOutermostPackage model);

	/**
	 * @param create
	 *            <code>true</code> if the directory is to be created when missing
	 * @param rootDirectory
	 *            the root directory to place the file directory in
	 * @return the directory of the file beneath the given root directory
	 */
	IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath rootDirectory);

	/**
	 * @return the directory of the file with the given UUID beneath the given root directory
	 */
	IPath getLocationByUUID(IPath rootDirectory, String uuid, MDFOutermostPackage model);

	/**
	 * Gives the directory as a string, unlike the IPath methods above.
	 */
	String getDirectoryForImExportConfigurationFile(MDFFile file);

	/**
	 * Also a string. It covers managed files for which isMangedFilesWorkspaceDefiniton does not
	 * apply.
	 */
	String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file);
}
