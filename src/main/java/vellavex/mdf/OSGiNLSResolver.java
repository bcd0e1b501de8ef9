package vellavex.mdf;

import vellavex.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;

/**
 * Finds the national language texts of a metamodel in the installed bundles: the file
 * res/cp/nls/&lt;name&gt;&lt;version&gt;.properties that the generator writes into the metamodel's plug-in
 * (the version reduced to the characters valid in a Java identifier), with the variant
 * _&lt;language&gt; of the default locale before it when there is one.
 */
public class OSGiNLSResolver implements INLSResolver
{
	private static final String NLS_DIRECTORY = "/res/cp/nls/";

	@Override
	public ResourceBundle getResourceBundle(String bundleName, String version)
	{
		// Outside a running OSGi framework there are no bundles to search.
		if (MDFActivator.getDefault() == null)
		{
			return null;
		}
		StringBuilder baseName = new StringBuilder(NLS_DIRECTORY).append(bundleName);
		if (version != null)
		{
			// Only identifier characters are kept. For example, name "Foo" with version "1.2.0"
			// gives /res/cp/nls/Foo120.properties.
			for (char c : version.toCharArray())
			{
				if (Character.isJavaIdentifierPart(c))
				{
					baseName.append(c);
				}
			}
		}
		// The first bundle holding the base file wins. Bundles are visited in the order the
		// framework lists them.
		for (Bundle bundle : MDFActivator.getDefault().getBundle().getBundleContext().getBundles())
		{
			URL base = bundle.getEntry(baseName + ".properties");
			if (base != null)
			{
				try
				{
					ResourceBundle result = load(base, null);
					// The language file is looked up only in the bundle that holds the base file.
					URL localized = bundle.getEntry(baseName + "_" + Locale.getDefault().getLanguage() + ".properties");
					return localized == null ? result : load(localized, result);
				}
				catch (IOException e)
				{
					// If either file cannot be read, the result is null, not the base bundle
					// alone.
					Log.logException("Cannot read the resource bundle {0}", e, base);
					return null;
				}
			}
		}
		return null;
	}

	private static ResourceBundle load(URL url, ResourceBundle parent) throws IOException
	{
		try (InputStream in = url.openStream())
		{
			return new NLSBundle(in, parent);
		}
	}

	private static class NLSBundle extends PropertyResourceBundle
	{
		NLSBundle(InputStream in, ResourceBundle parent) throws IOException
		{
			super(in);
			// With the base bundle as parent, a key missing from the language file falls back to
			// the base text.
			setParent(parent);
		}
	}
}
