package vellavex.mdf.util;

import vellavex.authentication.CustomDataConstants;
import vellavex.authentication.ILogin;

public class ModelUniquePathUtils {

	private static final String defaultAdminName = "ADMIN";

	/**
	 * Provides a unique short path related to the current host/SID/user/role for a 2 tier data store.
	 * The role is only appended if it is known and the data store is not an authentication model.
	 * It Concatenates with "/" the host, SID, user, role and optionally the data store.
	 */
	public static String getUniquePath2TierModel(ILogin login, boolean includeDataStore) {

		// Example result: "host/sid/user/role/store"; host, user and data store are lower-cased,
		// while the SID and role keep their case.
		StringBuffer uniquePath = new StringBuffer();

		uniquePath.append(login.getHost().toLowerCase() + "/");
		uniquePath.append(login.getCustomData(CustomDataConstants.SID.getKey()) + "/");
		uniquePath.append(login.getLogin().toLowerCase() + "/");
		// The role is left out for data stores whose name starts with "AUTH_MODEL", and also when
		// it is null or empty.
		if (!login.getDataStoreName().startsWith("AUTH_MODEL") && login.getRoleName() != null
				&& !login.getRoleName().equals("")) {
			uniquePath.append(login.getRoleName() + "/");
		}
		// Throws NullPointerException when the data store name is null, unlike the 3-tier variant.
		if (includeDataStore) {
			uniquePath.append(login.getDataStoreName().toLowerCase());
		}
		return uniquePath.toString();
	}

	/**
	 * Like the 2-tier path but without the SID, and the role is added for every data store.
	 */
	public static String getUniquePath3TierModel(ILogin login, boolean includeDataStore) {

		StringBuffer uniquePath = new StringBuffer();

		uniquePath.append(login.getHost().toLowerCase() + "/");
		uniquePath.append(login.getLogin().toLowerCase() + "/");
		if (login.getRoleName() != null && !login.getRoleName().equals("")) {
			uniquePath.append(login.getRoleName() + "/");
		}

		if (includeDataStore) {
			// A null data store becomes "ADMIN", kept upper case, while real names are
			// lower-cased.
			if (login.getDataStoreName() == null) {
				uniquePath.append(defaultAdminName);
			} else {
				uniquePath.append(login.getDataStoreName().toLowerCase());
			}
		}
		return uniquePath.toString();
	}

	public static String getUniquePathFileSystemModel(ILogin login, boolean includeDataStore) {

		StringBuffer uniquePath = new StringBuffer();

		// An empty host becomes "localhost"; a null host throws NullPointerException.
		if ("".equals(login.getHost())) {
			uniquePath.append("localhost/");
		} else {
			uniquePath.append(login.getHost().toLowerCase() + "/");
		}
		if (includeDataStore) {
			String uniquePathFileSystemModelBuffer = login.getDataStoreName().toLowerCase();
			// Only a trailing ".eea" is stripped: "Model.EEA" becomes "model", while "a.eea.b"
			// stays as it is.
			if (uniquePathFileSystemModelBuffer.endsWith(".eea")) {
				uniquePathFileSystemModelBuffer = uniquePathFileSystemModelBuffer.substring(0, uniquePathFileSystemModelBuffer.lastIndexOf(".eea"));
			}

			uniquePath.append(uniquePathFileSystemModelBuffer.trim());
		}

		return uniquePath.toString();
	}

}
