package vellavex.mdf;

import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Tells FrameworkUtil the bundle of a class of the runtime (target/classes) while the runtime bundle
 * runs on the host's class path ({@link RuntimeInEquinox}): those classes are loaded by the
 * application class loader, so FrameworkUtil cannot find their bundle by itself.
 */
public class SharedClassPathBundles implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		MDFActivator activator = MDFActivator.getDefault();
		if (activator == null || !location(MDFActivator.class).equals(location(classFromBundle))) {
			return Optional.empty();
		}
		return Optional.of(activator.getBundle());
	}

	private static Optional<String> location(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		return source == null ? Optional.empty() : Optional.of(source.getLocation().toString());
	}
}
