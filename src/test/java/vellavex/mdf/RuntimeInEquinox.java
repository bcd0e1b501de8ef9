package vellavex.mdf;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the runtime bundle (target/classes) with the bundles it needs (target/bundles) in Equinox as
 * an embedding host does: the bundles share the classes of the host's class path (boot delegation to
 * the application class loader), so the test's generated metamodel and the started
 * {@link MDFActivator} are the same classes.
 */
public final class RuntimeInEquinox implements AutoCloseable {

	private final Framework framework;

	public RuntimeInEquinox(Path storage) throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		// Boot delegation of every package loads the host's classes from the class path, so the
		// test and the bundles share one MDFActivator class.
		configuration.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		configuration.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		// Takes the first FrameworkFactory found on the class path and fails with
		// NoSuchElementException if there is none.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Path classes = Path.of(MDFActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(classes.resolveSibling("bundles"), "*.jar")) {
			for (Path jar : jars) {
				// The framework's own jar is skipped because it already runs as the system bundle.
				if (!jar.getFileName().toString().equals("org.eclipse.osgi.jar")) {
					context.installBundle(jar.toUri().toString());
				}
			}
		}
		// "reference:" installs the classes directory in place. Only this bundle is started; the
		// installed jars resolve when it needs them.
		context.installBundle("reference:" + classes.toUri()).start();
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the stop.
		framework.waitForStop(10000);
	}
}
