/*
 * Looks up compare logging provider services through OSGi by the interface's service name and
 * returns the first one's provider, or null when none is registered.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.utilities.OSGiServiceIterable;

import java.util.Iterator;

public class CompareLoggingProviderProvider {
	public static ICompareLoggingProvider getCompareLoggingService() {
		Iterator<ICompareLoggingProviderService> iterator = new OSGiServiceIterable<ICompareLoggingProviderService>(
				ICompareLoggingProviderService.class, ICompareLoggingProviderService.SERVICE_NAME).iterator();
		// Only the first service found is used.
		if (iterator.hasNext()) {
			return iterator.next().getCompareLoggingProvider();
		}
		return null;
	}
}
