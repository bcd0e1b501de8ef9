/*
 * Launches an OSGi framework found through ServiceLoader and installs every jar of the sibling
 * bundles folder except the framework's own jar. It then installs the compiled classes folder as a
 * reference bundle and starts it. The rich text class is reached only through reflection on the
 * bundle's class loader, so the calls run the bundle's copy of that class. A rich text built from
 * two lines is zipped from its content map and read back through the byte-array constructor; the
 * plain text and the checksum must survive the round trip. The framework is stopped in finally,
 * whatever the outcome.
 */
package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the runtime bundle (target/classes, the content of the bundle jar) with the bundles it
 * needs (target/bundles) in Equinox and builds a rich text inside it, a path that needs the bundle
 * and its BundleContext.
 */
class MDFBundleTest {

	@TempDir
	Path storage;

	@Test
	@SuppressWarnings("unchecked")
	void richTextBuiltInTheBundleIsReadBackFromItsZip() throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		// Takes the first FrameworkFactory on the class path; with none present, next() throws
		// NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// Resolves the location holding MDFActivator; the dependency jars sit in the bundles
			// folder beside it.
			Path classes = Path.of(MDFActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			try (DirectoryStream<Path> jars = Files.newDirectoryStream(classes.resolveSibling("bundles"), "*.jar")) {
				for (Path jar : jars) {
					// The framework jar is skipped because that framework is already running as
					// the system bundle.
					if (!jar.getFileName().toString().equals("org.eclipse.osgi.jar")) {
						context.installBundle(jar.toUri().toString());
					}
				}
			}
			// The reference: scheme installs the folder in place instead of copying it into the
			// framework storage.
			Bundle mdf = context.installBundle("reference:" + classes.toUri());
			mdf.start();

			// the template content.xml is a bundle entry, and the content passes the registered modifiers
			Object richText = mdf.loadClass("almeRel.RichTextUtil").getMethod("createRichText", String.class, boolean.class)
					.invoke(null, "first line\nsecond  line", false);
			Map<String, byte[]> files = (Map<String, byte[]>) richText.getClass().getMethod("getRichTextContent").invoke(richText);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (Map.Entry<String, byte[]> file : files.entrySet()) {
					out.putNextEntry(new ZipEntry(file.getKey()));
					out.write(file.getValue());
				}
			}
			// The second constructor argument is null, so the zip bytes alone supply the content
			// that is read back.
			Object readBack = richText.getClass().getConstructor(byte[].class, Map.class).newInstance(zip.toByteArray(), null);

			// The newline and the doubled space both have to come back unchanged after being
			// built, zipped and reread.
			assertEquals("first line\nsecond  line", readBack.getClass().getMethod("getPlainText").invoke(readBack));
			assertEquals(richText.getClass().getMethod("getCheckSum").invoke(richText),
					readBack.getClass().getMethod("getCheckSum").invoke(readBack));
		}
		finally {
			// waitForStop gives the framework up to ten seconds to shut down before the test
			// returns.
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
