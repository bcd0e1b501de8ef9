/*
 * Generates the repository implementation class. Its package and name come from the generator
 * properties impl.repository.package and impl.repository.name, and it extends the class named by
 * gen.name.impl.outermost. The constructor writes the imports and an empty no-arg constructor,
 * then writes in order create(Class), createMetaObject, getMetaObject, the XMI reader and writer
 * factories, and forName, and closes the output in finally. Each generated method is a chain of
 * tests over the classes, associations, packages or enumeration types the generator reports, and
 * it ends in a throw or a null return when nothing matches.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.xmi.XMIState;

public class GenMMImplRepository extends GenMMImplWriter {
	/**
	 * Repository class name; generateXMISupport also uses it as the prefix of the reader and
	 * writer class names.
	 */
	private String name;

	public GenMMImplRepository(GenMM genmm, MDFOutermostPackage oPkg, JMIUtil jmiUtil) throws IOException {
		super(genmm,
			genmm.getProperty("impl.repository.package"),
			genmm.getProperty("impl.repository.name") + ".java", jmiUtil);
		name = genmm.getProperty("impl.repository.name");
		try {
			prolog();
			line("package " + genmm.getProperty("impl.repository.package") + ";");
			line("import " + MDFObject.class.getPackage().getName() + ".*;");
			line("import " + XMIReader.class.getPackage().getName() + ".*;");
			line("import javax.jmi.xmi.*;");
			line("import javax.jmi.reflect.*;");
			line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
			line("import " + XMIState.class.getPackage().getName() + ".*;");
			println();

			String outerMostName = getGenerator().getProperties().get("gen.name.impl.outermost");
			line("public class " + name + " extends " + outerMostName);
			sblock();

			line("public " + name + "()");
			sblock();
			eblock();
			println();
			generateCreateByClassMethod();

			writeCreateMetaObject();
			writeGetMetaObject();
			generateXMISupport();
			writeForName();

			eblock();
		} finally {
			close();
		}
	}

	/**
	 * The generated method maps a metaobject to an interface Class through one if/else-if chain.
	 * Each branch is followed by "else ", so the next branch attaches to it. The block opened
	 * after the last "else " throws TypeMismatchException, so an unmatched metaobject throws and a
	 * matched one sets c before the final getMetaObject(c) call.
	 */
	private void writeGetMetaObject() {
		line("public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )");
		sblock();
		line("Class c = null;");
		sline();

		for (Iterator clsit = getGenerator().getAllClasses().iterator();
										clsit.hasNext();) {
			MofClass cls = (MofClass) clsit.next();
			pelseIf(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList(cls) + " )");
			sline("c = " + _jmi.javaInterfacePackage(cls.getContainer()) + "." + _jmi.nameOfInterface(cls));
			// Class branches point at the class proxy interface, e.g. interface Foo gives
			// FooClass.class; associations use the interface itself, and packages append Package.
			println("Class.class;");
			eif();
			sline("else ");
		}
		for (Iterator clsit = getGenerator().getAllAssociations().iterator();
										clsit.hasNext();) {
			Association cls = (Association) clsit.next();
			pelseIf(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList(cls) + " )");
			sline("c = " + _jmi.javaInterfacePackage(cls.getContainer()) + "." + _jmi.nameOfInterface(cls));
			println(".class;");
			eif();
			sline("else ");
		}
		for (MofPackage cls : getGenerator().getAllPackages()) {
			pelseIf(MDFBaseObjectImpl.class.getCanonicalName()+".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList(cls) + " )");
			sline("c = " + _jmi.javaInterfacePackage(cls) + "." + _jmi.nameOfInterface(cls));
			println("Package.class;");
			eif();
			sline("else ");
		}
		sblock();
		line("throw new javax.jmi.reflect.TypeMismatchException(null, null, null);");
		eblock();
		line("return getMetaObject( c );");
		eblock();
	}

	/**
	 * The generated create(Class) tests the requested interface against each non-abstract class
	 * and instantiates the matching implementation, passing the repository. Abstract classes get
	 * no branch, so asking for one reaches the throw.
	 */
	public void generateCreateByClassMethod() {
		println();
		line("public MDFObject create(Class cls)");
		sblock();
		for(Iterator clsit = getGenerator().getAllClasses().iterator();
				clsit.hasNext();) {
			MofClass cls = (MofClass) clsit.next();
			if (!cls.isAbstract()) {
				sif("cls == " + _jmi.type(cls) + ".class");
				line("return new "+_jmi.javaClassPackage(container(cls))+"."+_jmi.nameOfClass(name(cls))+"(this);");
				eif();
			}
		}
		line("throw new RuntimeException(\"Unknown class: \" + cls.getName());");
		eblock();
	}

	/**
	 * The generated factories ignore xmiVersion and always return the name-prefixed reader or
	 * writer class.
	 */
	public void generateXMISupport() {
		println();
		line("public XMIReader getXMIReader( String xmiVersion )");
		sblock();
		line("return new " + name + "XMIReader();");
		eblock();

		println();
		line("public XMIWriter getXMIWriter( String xmiVersion )");
		sblock();
		line("return new " + name + "XMIWriter();");
		eblock();
	}

	/**
	 * The generated createMetaObject maps proxy interfaces (FooClass for classes, the association
	 * interface, FooPackage for packages) to new implementation instances bound to this
	 * repository.
	 */
	private void writeCreateMetaObject() {
		println();
		line("protected MDFBaseObject createMetaObject( Class cls )");
		sblock();
		for(Iterator clsit = getGenerator().getAllClasses().iterator();
				clsit.hasNext();) {
			MofClass cls = (MofClass) clsit.next();
			writeClassCreation(cls);
		}

		for(Iterator clsit = getGenerator().getAllAssociations().iterator();
				clsit.hasNext();) {
			Association cls = (Association) clsit.next();
			writeAssociationCreation(cls);
		}

		for(Iterator clsit = getGenerator().getAllPackages().iterator();
				clsit.hasNext();) {
			MofPackage pkg = (MofPackage) clsit.next();
			writePackageCreation(pkg);
		}
		line("throw new RuntimeException(\"Unknown class: \" + cls.getName());");
		eblock();
	}

	private void writeClassCreation(MofClass cls) {
		sif("cls == " + _jmi.type(cls) + "Class.class");
		line("return new "
				+ _jmi.javaClassPackage(container(cls)) + "."
				+ _jmi.nameOfClass(name(cls), "Class") + "( this );");
		eif();
	}

	private void writeAssociationCreation(Association cls) {
		// Derived associations get no branch, so a request for one falls through to the
		// RuntimeException.
		if (!cls.isDerived()) {
			sif("cls == " + _jmi.type(cls) + ".class");
			line("return new "+_jmi.javaClassPackage(container(cls))+"."+_jmi.nameOfClass(name(cls))+"( this );");
			eif();
		}
	}

	private void writePackageCreation(MofPackage pkg) {
		sif("cls == " + _jmi.javaInterfacePackage(pkg) + "."
				+ _jmi.nameOfInterface(pkg) + "Package.class");
		line("return new "
				+ _jmi.javaClassPackage(pkg) + "." + _jmi.nameOfClass(name(pkg), "Package")
				+ "( this );");
		eif();
	}


	/**
	 * The generated forName nests a label test inside an enumeration-name test. A known
	 * enumeration with an unknown label leaves the outer if and reaches return null, the same as
	 * an unknown enumeration.
	 */
	private void writeForName() {
		line("// enm - enumeration name (repository)");
		line("public final javax.jmi.reflect.RefEnum forName(String enm, String tnm)");
		sblock();
		for (Iterator it = getGenerator().getAllEnumerationTypes().iterator(); it.hasNext();) {
			EnumerationType t = (EnumerationType) it.next();
			sif("\"" + getName(t) + "\".equals(enm)");
			for (Iterator it2 = t.getLabels().iterator(); it2.hasNext();) {
				String label = (String) it2.next();
				// Labels are matched after unprefixEnumLabel, so callers must pass the unprefixed
				// label, which also names the returned constant via getId3.
				sif("\"" + _jmi.unprefixEnumLabel(t, label) + "\".equals(tnm)");
				line("return " + _jmi.javaInterfacePackage(t.getContainer()) + "." + _jmi.nameOfInterface(t) + "Enum." + NameUtil.getId3(_jmi.unprefixEnumLabel(t, label)) + ";");
				eif();
			}
			eif();
		}
		line("return null;");
		eblock();
	}
}
