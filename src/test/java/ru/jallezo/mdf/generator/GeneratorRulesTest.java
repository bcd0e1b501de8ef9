/*
 * Tests generation rules that need a changed metamodel or configuration, along with constant
 * naming and argument parsing. generate copies the example XMI with text replacements, appends
 * extra properties to the example configuration, and runs the GenMM constructor with a parameter
 * map, writing into a directory of its own under dir. Other tests check constant names against
 * MDFFile2, failures of the command line, what the configuration can leave out, a refused pair of
 * association ends, and equality of a struct after compiling and loading its generated class.
 */
package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFFile2;

/**
 * Rules of GenMM: constant names, the command line, the configuration and the checks on the metamodel.
 */
class GeneratorRulesTest {

	@TempDir
	Path dir;

	/** Generates the example, changed by the replacements (pairs of old and new text), into out/src. */
	private Path generate(String out, String extraConfig, Map<String, String> parameters, String... replace) throws Exception {
		String xmi = Files.readString(Path.of("examples/library.xmi"));
		// replace holds pairs, so i steps by two: replace[i] is the old text and replace[i + 1] is
		// its replacement. Callers pass an even number of strings.
		for (int i = 0; i < replace.length; i += 2) {
			// Asserting that the old text is present keeps a test from running on the unchanged
			// example without notice.
			assertTrue(xmi.contains(replace[i]), replace[i]);
			xmi = xmi.replace(replace[i], replace[i + 1]);
		}
		Path model = Files.writeString(dir.resolve(out + ".xmi"), xmi);
		Path config = Files.writeString(dir.resolve(out + ".properties"),
				Files.readString(Path.of("examples/library.properties")) + "\n" + extraConfig + "\n");
		// Each call uses its own out name, so the model, configuration and build directory of one
		// call stay apart from another's in the same test.
		parameters.put("build.dir", dir.resolve(out).toString());
		parameters.put("gen.metamodel.file", model.toString());
		parameters.put("gen.config.file", config.toString());
		parameters.put("gen.mof.version", "1.4");
		new GenMM(parameters);
		// The returned path is the generated org/example root, and callers resolve subpackages
		// such as library or types from it.
		return dir.resolve(out).resolve("src/org/example");
	}

	@Test
	void constantNamesAreThoseOfTheRuntime() throws Exception {
		// generated MofFile classes refer to MDFFile2.<getConstantName(feature)>
		for (Field field : MDFFile2.class.getFields()) {
			// Only the String constants are compared: each value is a feature name, and the
			// field's name must be what getConstantName derives from it.
			if (field.getType() == String.class) {
				assertEquals(field.getName(), NameUtil.getConstantName((String) field.get(null)));
			}
		}
	}

	@Test
	void commandLineOptionWithoutValueOrTwiceEndsInUsage() {
		// In the first case -d lacks its value, and in the second -config appears twice.
		for (String[] argv : new String[][] { { "-model", "examples/library.xmi", "-d" },
				{ "-config", "a", "-config", "b" } }) {
			// Both faults end in a RuntimeException with the same message.
			RuntimeException e = assertThrows(RuntimeException.class, () -> GenMM.main(argv));
			assertEquals("command line is incorrect", e.getMessage());
		}
	}

	@Test
	void configLeavesOutPackagesAndEnumInterfaces() throws Exception {
		// the packagePrefix tag also on PrimitiveTypes, mapped to a Java package of its own
		String[] ownPackage = { "<Model:Package xmi.idref='lib'/>", "<Model:Package xmi.idref='lib'/><Model:Package xmi.idref='pt'/>" };
		// Maps both the interface package and the implementation package of PrimitiveTypes to
		// org.example.types.
		String map = "interfaces.package.map.org.example.PrimitiveTypes=org.example.types\n"
				+ "impl.package.map.org.example.PrimitiveTypes=org.example.types.impl";
		Map<String, String> noEnumInterfaces = new HashMap<>();
		noEnumInterfaces.put("gen.enum.interfaces", "false");
		// With gen.enum.interfaces set to false, Genre is generated as a final class and no
		// GenreEnum interface is written.
		Path all = generate("all", map, noEnumInterfaces, ownPackage);
		assertTrue(Files.isRegularFile(all.resolve("types/PrimitiveTypesPackage.java")));
		assertFalse(Files.exists(all.resolve("library/GenreEnum.java")), "enum interfaces were switched off");
		assertTrue(Files.readString(all.resolve("library/Genre.java")).contains("public final class Genre extends"));

		// The generate.org.example.types=false line leaves the mapped package out. Enum interfaces
		// stay on here, so GenreEnum is written again.
		Path without = generate("without", map + "\ngenerate.org.example.types=false", new HashMap<>(), ownPackage);
		assertFalse(Files.exists(without.resolve("types")), "generate.org.example.types=false");
		assertTrue(Files.isRegularFile(without.resolve("library/LibraryPackage.java")));
		assertTrue(Files.isRegularFile(without.resolve("library/GenreEnum.java")));
	}

	@Test
	void listEndOppositeAListEndIsRefused() {
		// Wrote with both ends non-unique, i.e. two lists
		String written = "<XMI.field>0</XMI.field><XMI.field>-1</XMI.field><XMI.field>false</XMI.field><XMI.field>true</XMI.field></Model:AssociationEnd.multiplicity>";
		// The fields are lower, upper (-1 meaning unbounded), isOrdered and isUnique. Only the
		// last field changes, from true to false.
		String both = "<XMI.field>0</XMI.field><XMI.field>-1</XMI.field><XMI.field>false</XMI.field><XMI.field>false</XMI.field></Model:AssociationEnd.multiplicity>";
		// The refusal happens while generating, as a GGenException.
		GGenException e = assertThrows(GGenException.class, () -> generate("lists", "", new HashMap<>(), written, both));
		// String.valueOf keeps contains from throwing if the message is null.
		assertTrue(String.valueOf(e.getMessage()).contains("may not be a list"), e.getMessage());
	}

	@Test
	void structsWithEqualStringsAreEqual() throws Exception {
		// Inserts a struct type Place with one string field room before the class c_item. It
		// replaces the opening of that class and restores that opening at the end of the inserted
		// text.
		String struct = "<Model:StructureType xmi.id='st_place' name='Place' annotation='' isRoot='true' isLeaf='true' isAbstract='false' visibility='public_vis'><Model:Namespace.contents>"
				+ "<Model:StructureField xmi.id='sf_room' name='room' annotation=''><Model:TypedElement.type><Model:PrimitiveType xmi.idref='t_str'/></Model:TypedElement.type></Model:StructureField>"
				+ "</Model:Namespace.contents></Model:StructureType><Model:Class xmi.id='c_item'";
		Path src = generate("struct", "", new HashMap<>(), "<Model:Class xmi.id='c_item'", struct).resolve("library");
		Path bin = dir.resolve("struct/bin");
		// Compiles only the struct's interface and implementation into bin, with the test class
		// path for the runtime.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", bin.toString(), "-cp", System.getProperty("java.class.path"),
				src.resolve("Place.java").toString(), src.resolve("impl/PlaceImpl.java").toString()));
		// The loader's parent is the test class loader, so runtime types resolve from the test
		// class path while PlaceImpl comes from bin.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { bin.toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> place = loader.loadClass("org.example.library.impl.PlaceImpl");
			// new String makes two distinct but equal strings, so the equality of the structs must
			// rest on comparing the field values and not on string identity.
			assertEquals(place.getConstructor(String.class).newInstance(new String("hall")), place.getConstructor(String.class).newInstance(new String("hall")));
		}
	}
}
