package com.elredor.generalStore.model.transfer;

/**
 * General interface to overwrite the Copy-Factories to get the Information for the Copy Process. This Interface to get the prefix / postfix
 * information for the copying to identify automatically generated names.
 *
 */
public interface ICopyGenerateNameHandler {

	/**
	 * use prefix for copy process.
	 * <p>
	 * for example "COPY_"
	 * </p>
	 *
	 * @return prefix which should used instead of "copy_"
	 */

	String getPrefixToUse();

	/**
	 * use postfix for copy process.
	 * <p>
	 * for example "_COPY"
	 * </p>
	 *
	 * @return postfix which should used instead of "_copy"
	 */

	String getPostfixToUse();

	/**
	 * Is automatic number generation for the copy process is active?<br>
	 * for example: copy1<br>
	 * copy2<br>
	 * copy3<br>
	 * But name filtering is not supported!<br>
	 * for example:<br>
	 * copy1<br>
	 * price2<br>
	 * copy3<br>
	 * The 2nd and 3rd copy number would be then copy2 / copy3.<br>
	 * Filtering is not implemented and to complex...<br>
	 *
	 * @return boolean that defines if the automatic number indexing is active or not
	 */
	boolean isAutomaticNumberGenerationActive();

}
