package vellavex.utilities.service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class OSGIServiceUtil {

	private OSGIServiceUtil() {
	}

	/**
	 * @return the reference of the service registered under the class whose property has the given
	 *         value; of several, the one of highest ranking; null if there is none
	 */
	public static <T> ServiceReference<T> getSingleServiceReference(BundleContext context, Class<T> serviceClass, String property,
			String value) {
		// Example: property "name" and value "a(b" give "(name=a\(b)".
		return getBestServiceReference(context, serviceClass, "(" + property + "=" + escape(value) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return of the references of the service matching the filter, the one of highest ranking
	 *         (it compares greatest); null if there is none
	 */
	static <T> ServiceReference<T> getBestServiceReference(BundleContext context, Class<T> serviceClass, String filter) {
		try {
			ServiceReference<T> best = null;
			// This returns an empty collection when nothing matches, so best stays null.
			for (ServiceReference<T> reference : context.getServiceReferences(serviceClass, filter)) {
				// A higher ranking compares greater, and at equal ranking the lower service id
				// does.
				if (best == null || reference.compareTo(best) > 0) {
					best = reference;
				}
			}
			return best;
		} catch (InvalidSyntaxException e) {
			// A malformed filter is a bad argument of the caller.
			throw new IllegalArgumentException(e);
		}
	}

	/** escapes the characters with a meaning in filter values */
	private static String escape(String value) {
		StringBuilder b = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// The backslash is escaped too, so it is not read as an escape. An unescaped '*' would
			// be a wildcard.
			if (c == '\\' || c == '(' || c == ')' || c == '*') {
				b.append('\\');
			}
			b.append(c);
		}
		return b.toString();
	}
}
