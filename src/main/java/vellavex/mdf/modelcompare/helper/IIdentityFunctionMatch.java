package vellavex.mdf.modelcompare.helper;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Wrapperklasse fŸr das Ergebnis einer Identit‰tsfunktion
 *
 */
public interface IIdentityFunctionMatch {

	/**
	 * The wrapped model object found by an identity function.
	 */
	public MDFObject getMatch();

}
