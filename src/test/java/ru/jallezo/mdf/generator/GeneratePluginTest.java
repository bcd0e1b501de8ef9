/*
 * Drives GenMM.doJMILib in plug-in mode with a parameter map and inspects the Eclipse plug-in it
 * writes into the temp directory: generated sources under gen-src, project files, metamodel
 * resources and the OSGi manifest. The first test also checks that each bundle the manifest
 * requires is built by this project, and that the generated activator and metadata classes
 * compile. The second test checks that regeneration rewrites an Export-Package header that is
 * already present. exampleParameters holds the shared settings, and each test adds its own
 * switches to them.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GenMM's map entry in plug-in mode on the example metamodel: the sources and the plug-in around them.
 */
class GeneratePluginTest {

	@TempDir
	Path plugin;

	@Test
	void writesThePluginOfTheExample() throws Exception {
		// This file is planted in gen-src before generation, and the assertion below expects
		// generation to remove it.
		Path stale = plugin.resolve("gen-src/org/example/library/Stale.java");
		Files.createDirectories(stale.getParent());
		Files.writeString(stale, "class Stale {}");

		// The extra switches turn on the activator and metadata classes whose sources are compiled
		// at the end.
		Map<String, String> parameters = exampleParameters();
		parameters.put("gen.mof.associationMetaAccess", "true");
		parameters.put("generate.new.activator.class", "true");
		parameters.put("generate.new.metamodelMetadata.class", "true");
		parameters.put("isManageServiceLifeCycle", "true");
		GenMM.doJMILib(parameters);

		assertTrue(Files.isRegularFile(plugin.resolve("gen-src/org/example/library/Book.java")));
		assertFalse(Files.exists(stale), "stale file in gen-src was not deleted");
		for (String file : new String[] { ".project", ".classpath", "build.properties",
				"res/cp/metamodelMetaData/metamodel.properties", "res/cp/metamodelMetaData/translationTable" }) {
			assertTrue(Files.isRegularFile(plugin.resolve(file)), file + " was not written");
		}
		// Manifest parses the main section, and getValue returns null for a missing header, which
		// then fails the equality checks.
		Attributes manifest;
		try (InputStream in = new FileInputStream(plugin.resolve("META-INF/MANIFEST.MF").toFile())) {
			manifest = new Manifest(in).getMainAttributes();
		}
		assertEquals("org.example.library", manifest.getValue("Bundle-SymbolicName"));
		assertEquals("org.example.library.plugin.LibraryActivator", manifest.getValue("Bundle-Activator"));
		assertEquals("org.eclipse.core.runtime,vellavex.mdf,vellavex.mmregistry", manifest.getValue("Require-Bundle"));
		assertEquals("res/cp/, bin.jar, lib/gen_bin.jar", manifest.getValue("Bundle-ClassPath"), "build.properties puts gen-src into lib/gen_bin.jar");
		assertEquals("org.example.library", manifest.getValue("Export-Package"));

		// each required bundle is built: the runtime bundle (target/classes) or a bundle in target/bundles
		Path classes = Path.of(GenMM.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Collects symbolic names from the runtime's own class directory, which is found through
		// GenMM's code source, and from each jar in the sibling bundles directory.
		Set<String> built = new HashSet<>();
		try (InputStream in = new FileInputStream(classes.resolve("META-INF/MANIFEST.MF").toFile())) {
			// split(";")[0] keeps only the name and drops any directives that follow it in the
			// header.
			built.add(new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0]);
		}
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(classes.resolveSibling("bundles"), "*.jar")) {
			for (Path jar : jars) {
				try (JarFile bundle = new JarFile(jar.toFile())) {
					// String.valueOf turns a missing header into the text null, so split does not
					// throw on a jar without one.
					built.add(String.valueOf(bundle.getManifest().getMainAttributes().getValue("Bundle-SymbolicName")).split(";")[0]);
				}
			}
		}
		// The expected Require-Bundle value has no spaces or attributes, so a plain comma split
		// yields bare bundle names.
		for (String required : manifest.getValue("Require-Bundle").split(",")) {
			assertTrue(built.contains(required), required + " is not built");
		}

		// the activator and the metadata class compile against the runtime
		Path src = plugin.resolve("src/org/example/library/plugin");
		// The class path of this test JVM supplies the runtime types that the two generated
		// classes refer to.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", plugin.resolve("bin").toString(),
				"-cp", System.getProperty("java.class.path"), src.resolve("LibraryActivator.java").toString(),
				src.resolve("LibraryMetamodelMetadata.java").toString());
		assertEquals(0, rc, "the activator or the metadata class does not compile");
	}

	@Test
	void regenerationReplacesAnOutdatedExportPackage() throws Exception {
		Path manifestFile = plugin.resolve("META-INF/MANIFEST.MF");
		Files.createDirectories(manifestFile.getParent());
		// The prepared manifest ends with a blank line, which the manifest format needs after the
		// main section.
		Files.writeString(manifestFile, "Manifest-Version: 1.0\nExport-Package: org.example.old\n\n");

		GenMM.doJMILib(exampleParameters());

		try (InputStream in = new FileInputStream(manifestFile.toFile())) {
			assertEquals("org.example.library", new Manifest(in).getMainAttributes().getValue("Export-Package"));
		}
	}

	/**
	 * Holds the settings every plug-in run needs: plug-in mode, target path, bundle id, metamodel,
	 * configuration, MOF version, the activator package and the names of the activator and
	 * metadata classes. It returns a mutable HashMap so tests can add entries.
	 */
	private Map<String, String> exampleParameters() {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("gen.plugin", "true");
		parameters.put("gen.plugin.path", plugin.toString());
		parameters.put("gen.plugin.id", "org.example.library");
		parameters.put("gen.metamodel.file", "examples/library.xmi");
		parameters.put("gen.config.file", "examples/library.properties");
		parameters.put("gen.mof.version", "1.4");
		parameters.put("activator.package.name", "org.example.library.plugin");
		parameters.put("activator.classname", "LibraryActivator");
		parameters.put("meta.model.meta.data.classname", "LibraryMetamodelMetadata");
		return parameters;
	}
}
