/*
 * Lists the possible outcomes of trying to load an authority model for a database, each with a
 * numeric result code and an explanation text looked up through Messages. The codes run from 0 to
 * 10 and currently equal each constant's ordinal; a missing bundle key leaves the key itself as
 * the explanation.
 */
package com.elredor.generalStore.model.authority;

/*
 * Mögliche Ergebnisse für Versuch ein AuthorityModell für eine DB zu laden.
 */
public enum DBAuthorityCheckResult {
	
	NO_DB_AUTHORITYMODEL_EXIST(0, Messages.getString("DBAuthorityCheckResult.result1")), //$NON-NLS-1$
	
	ERROR_OPEN_AUTHORITYMODEL(1, Messages.getString("DBAuthorityCheckResult.result2")), //$NON-NLS-1$
	
	NO_SUCHUSER_IN_AUTHORITYMODEL(2, Messages.getString("DBAuthorityCheckResult.result3")), //$NON-NLS-1$
	
	NO_SUCH_ROLE_IN_AUTHORITYMODEL(3, Messages.getString("DBAuthorityCheckResult.result4")), //$NON-NLS-1$
	
	NO_SUCH_PROJECT_IN_AUTHORITYMODEL(4, Messages.getString("DBAuthorityCheckResult.result5")), //$NON-NLS-1$
	
	NO_ROLE_USER_MATCH(5, Messages.getString("DBAuthorityCheckResult.result6")), //$NON-NLS-1$
	
	NO_PROJECT_USER_MATCH(6, Messages.getString("DBAuthorityCheckResult.result7")), //$NON-NLS-1$
	
	OTHER_PRODUCT_VERSION_AUTHORITYMODEL_EXIST(7, Messages.getString("DBAuthorityCheckResult.otherVersionAuthorityModelFound")), //$NON-NLS-1$
	
	SUITABLE_DBAUTHORITYMODEL_EXIST_CONTENT_LOGIN_UNCHECKED(8, Messages.getString("DBAuthorityCheckResult.suitableAuthModelFound")), //$NON-NLS-1$
	
	/**
	 * The bundle key suffix does not follow the code: ALL_OK has code 9 but reads result8, and
	 * NO_ROLE_SPECIFIED has code 10 but reads result9.
	 */
	ALL_OK(9, Messages.getString("DBAuthorityCheckResult.result8")), //$NON-NLS-1$
	
	NO_ROLE_SPECIFIED(10, Messages.getString("DBAuthorityCheckResult.result9"));  //$NON-NLS-1$
	
	private int _resultCode;
	
	private String _explanation;
	
	public int getResultCode() {
		return _resultCode;
	}
	
	public String getExplanation() {
		return _explanation;
	}
	
	/**
	 * Runs once per constant when the enum is initialized, so each explanation is fixed then and
	 * never looked up again.
	 */
	private DBAuthorityCheckResult(int resultCode, String explanation) {
		_resultCode = resultCode;
		_explanation = explanation;
	}
}
