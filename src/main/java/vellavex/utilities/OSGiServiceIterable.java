package vellavex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The OSGi services registered under a name, highest ranking first. Each iteration asks the
 * framework anew; outside a running framework there are none.
 */
public class OSGiServiceIterable<T> implements Iterable<T> {

	private final Class<T> _serviceClass;
	private final String _serviceName;

	/**
	 * @param serviceName
	 *            the name the services are registered under
	 */
	public OSGiServiceIterable(Class<T> serviceClass, String serviceName) {
		_serviceClass = serviceClass;
		_serviceName = serviceName;
	}

	@Override
	public Iterator<T> iterator() {
		// Services are looked up through the bundle of this class, not the caller's. The bundle is
		// null outside a framework.
		Bundle bundle = FrameworkUtil.getBundle(OSGiServiceIterable.class);
		final BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return Collections.<T> emptyList().iterator();
		}
		final List<ServiceReference<?>> references = new ArrayList<ServiceReference<?>>();
		try {
			// The framework returns null rather than an empty array when nothing is registered
			// under the name.
			ServiceReference<?>[] found = context.getServiceReferences(_serviceName, null);
			if (found != null) {
				references.addAll(Arrays.asList(found));
			}
		} catch (InvalidSyntaxException e) {
			// no filter is given
		}
		// ServiceReference orders by ranking, the highest last
		Collections.sort(references, Collections.reverseOrder());
		// The references are fixed when the iterator is created. Services registered later aren't
		// seen by it.
		final Iterator<ServiceReference<?>> referenceIterator = references.iterator();
		return new Iterator<T>() {
			// Holds a service fetched by hasNext but not yet returned, so repeated hasNext calls
			// don't skip one.
			private T _next;

			@Override
			public boolean hasNext() {
				// a service unregistered in the meantime is skipped
				while (_next == null && referenceIterator.hasNext()) {
					_next = _serviceClass.cast(context.getService(referenceIterator.next()));
				}
				return _next != null;
			}

			@Override
			public T next() {
				// This goes through hasNext, so next works even without a prior hasNext call.
				if (!hasNext()) {
					throw new java.util.NoSuchElementException();
				}
				T result = _next;
				_next = null;
				return result;
			}
		};
	}
}
