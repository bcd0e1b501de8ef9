package vellavex.mdf;

import java.util.ResourceBundle;

/**
 * Finds the resource bundle with the national language texts of a metamodel.
 */
public interface INLSResolver
{
	/**
	 * @return the bundle, null if none is found
	 */
	ResourceBundle getResourceBundle(String bundleName, String version);
}
