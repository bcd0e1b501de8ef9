/*
 * Reads the example metamodel with the XMI 1.1 reader of the MOF model package and checks three
 * things: ids from the file are kept, an idref to a missing id fails the read, and a written
 * metamodel reads back with the same ids.
 */
package ru.jallezo.mdf.mof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jmi.model.ModelElement;
import javax.jmi.model.MofPackage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.xmi.IncompleteXMIException;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIWriter;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * Rules of the MOF 1.4 XMI reader on the example metamodel.
 */
class MofXmiReaderRulesTest {

	/**
	 * Reads xmi into a fresh MOF model package and returns the root package named Library,
	 * throwing AssertionError if no root has that name.
	 */
	private static MofPackage readLibrary(String xmi) {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		mof.getXMIReader("1.1").read(mof, new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)));
		for (Object root : mof.getRoots()) {
			if ("Library".equals(((ModelElement) root).getName())) {
				return (MofPackage) root;
			}
		}
		throw new AssertionError("no package Library");
	}

	@Test
	void keepsTheIdsOfTheFileAndRefusesAnUnknownIdref() throws Exception {
		String xmi = Files.readString(Path.of("examples/library.xmi"));
		// lookupElement finds Book inside the package, and mdfGenXmiId must give back c_book, the
		// id written in the file.
		assertEquals("c_book", ((MDFObject) readLibrary(xmi).lookupElement("Book")).mdfGenXmiId());

		// Turns a reference to the t_int primitive type into one to an id that no element has.
		String unknown = xmi.replace("<Model:PrimitiveType xmi.idref='t_int'/>", "<Model:PrimitiveType xmi.idref='t_none'/>");
		RuntimeException e = assertThrows(RuntimeException.class, () -> readLibrary(unknown));
		Throwable cause = e;
		while (cause != null && !(cause instanceof IncompleteXMIException)) {
			cause = cause.getCause();
		}
		assertTrue(cause != null, e.toString());
	}

	@Test
	void writesTheMetamodelSoThatItReadsBack(@TempDir Path dir) throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		mof.getXMIReader("1.1").read(mof, Files.newInputStream(Path.of("examples/library.xmi")));
		Path written = dir.resolve("library.xmi");
		// The metamodel read from the example file is written to a new file, and the read back
		// goes through readLibrary so its ids are checked the same way.
		new MOFRepositoryImplXMIWriter().write(mof, written.toString());
		assertEquals("c_book", ((MDFObject) readLibrary(Files.readString(written)).lookupElement("Book")).mdfGenXmiId());
	}
}
