/*
 * Generates the final implementation class of a MOF structure type: private fields, a constructor,
 * typed accessors, two refGetValue lookups, refTypeName and equals. Both constructors write the
 * header, call writeClassBody and close the output in finally. They differ only in the package:
 * the first uses the struct's container, the second the container's outer namespace. The struct's
 * field list drives every generated member, in the order fields() returns. A struct with
 * supertypes is rejected with a RuntimeException while writing.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public final class GenMMImplStruct extends GenMMInterfaceWriter {
	private final StructureType structType;

	public GenMMImplStruct(GenMM genmm, StructureType struct, JMIUtil jmiUtil) throws IOException {
		super(genmm, packageOf(container(struct)), structClassName(struct) + ".java", jmiUtil);

		try {
			// Must be set before writeClassBody, because every writer method reads structType.
			this.structType = struct;
			prolog();
			line("package " + packageOf(container(struct)) + ";");
			writeClassBody();
		} finally {
			close();
		}
	}

	/**
	 * The frontier argument is never read; it only selects this overload, which places the class
	 * one namespace further out via outerOfContainer.
	 */
	public GenMMImplStruct(GenMM genmm, StructureType struct, JMIUtil jmiUtil, boolean frontier) throws IOException {
		super(genmm, packageOf(outerOfContainer(struct)), structClassName(struct) + ".java", jmiUtil);

		try {
			this.structType = struct;
			prolog();
			line("package " + packageOf(outerOfContainer(structType)) + ";");
			writeClassBody();
		} finally {
			close();
		}
	}

	/**
	 * Member order in the output follows this call order, with equals last.
	 */
	private void writeClassBody() {
		writeClassHeader();
		sblock();

		writeFieldDeclarations();
		writeConstructor();
		writeObjectAccessors();
		writeScalarAccessors();
		writeRefGetValueByName();
		writeRefGetValueByObject();
		writeRefTypeName();

		writeEquals();
		eblock();
	}

	private void writeConstructor() {
		writeConstructorHeader();
		sblock();
		for (Iterator it = fields(structType).iterator(); it.hasNext();) {
			StructureField fld = (StructureField) it.next();
			assignField(fld);
		}
		eblock();
	}

	/**
	 * The this. prefix is what distinguishes the field from the identically named constructor
	 * parameter.
	 */
	private void assignField(StructureField fld) {
		StringBuffer buf = new StringBuffer();
		buf.append("this.");
		buf.append(name(fld));
		buf.append(" = ");
		buf.append(name(fld));
		buf.append(";");
		line(buf);
	}

	private void writeConstructorHeader() {
		StringBuffer buf = new StringBuffer();
		buf.append("public ");
		buf.append(structClassName(structType));
		buf.append("(");
		buf.append(fieldsParamList(structType));
		buf.append(")");
		line(buf.toString());
	}

	private void writeFieldDeclarations() {
		for (Iterator it = fields(structType).iterator(); it.hasNext();) {
			StructureField f = (StructureField) it.next();
			line("private " + scalarType(f) + " " + name(f) + ";");
		}
	}

	/**
	 * Only structs without supertypes are supported; for any other struct the exception aborts
	 * generation, and the caller's finally still closes the file.
	 */
	private void writeClassHeader() {
		List supers = superTypes(structType);
		if (supers.size() == 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("public final class ");
			buf.append(structClassName(structType));
			buf.append(" extends ");
			buf.append(MDF_STRUCT_IMPL);
			buf.append(" implements ");
			buf.append(type(structType));
			line(buf);
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * The generated equals runs a null check, then a refTypeName comparison when other is an
	 * MDFStruct, then an instanceof test and cast to m, then the field condition. A struct with no
	 * fields yields an empty condition, so any instance of the type compares equal.
	 */
	private void writeEquals() {
		line("public boolean equals(Object other)");
				sblock();

				nullPointerExceptionControl("other");
				writeRefTypeComparison();
				writeEqualsCast();

				if (buildEqualityCondition().equals("")) {
					line("return true;");
				} else {
					sif(buildEqualityCondition());
					line("return true;");
					eif();
					line("return false;");
				}
				eblock();
	}

	/**
	 * Joins the per-field checks with &&, for example fields a and b give "checkA && checkB"; the
	 * i < size-1 test keeps a trailing && off the last check.
	 */
	private String buildEqualityCondition() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < fields(structType).size(); i++) {
			StructureField fld = fields(structType).get(i);
			buf.append(fieldEqualityCheck(fld));
			if (i < fields(structType).size() - 1) {
				buf.append(" && ");
			}
		}
		return buf.toString();
	}

	private String fieldEqualityCheck(StructureField fld) {
		StringBuffer buf = new StringBuffer();
		buf.append(name(fld));
		// Fields that are neither primitive-wrapped nor strings are compared with equals against
		// the other struct's object accessor. Strings are compared by value through the plain
		// accessor. The rest use ==.
		if (fieldWrapperType(fld) == null
				&& !_jmi.isString(fld.getType())
				) {
			buf.append(".equals( m.");
			buf.append(accessorObject(fld));
			buf.append(" ) ");
		} else if (_jmi.isString(fld.getType())) {
			// The leading parenthesis groups the whole || expression, so it stays one operand when
			// joined with && to other fields. For string field s with accessor X, the result is (s
			// == m.X || s != null && s.equals( m.X )).
			buf.insert(0, "(");
			buf.append(" == m.");
			buf.append(accessor(fld));
			buf.append(" || ");
			buf.append(name(fld));
			buf.append(" != null && ");
			buf.append(name(fld));
			buf.append(".equals( m.");
			buf.append(accessor(fld));
			buf.append(" ))");
		} else {
			buf.append(" == m.");
			buf.append(accessor(fld));
		}
		return buf.toString();
	}

	/**
	 * A non-null result means the field's type has a wrapper class, i.e. it is held as a
	 * primitive; null means it is already an object type.
	 */
	private String fieldWrapperType(StructureField fld) {
		return _jmi.objectPrimitiveType(fld.getType());
	}

	private void writeEqualsCast() {
		sif("!(other instanceof " + type(structType) + ")");
		line("return false;");
		eif();
		StringBuffer buf = new StringBuffer();
		buf.append(type(structType));
		buf.append(" m = (");
		buf.append(type(structType));
		buf.append(") other;");
		line(buf);
	}

	/**
	 * The generated code compares both qualified type-name lists element by element and returns
	 * false on a length or element mismatch. Objects that are not MDFStruct skip this check.
	 */
	private void writeRefTypeComparison() {
			sif("other instanceof " + MDFStruct.class.getCanonicalName());
				line(MDFStruct.class.getCanonicalName()+" mdf_struct = (" + MDFStruct.class.getCanonicalName() + ") other;");
				line("java.util.List type1 = mdf_struct.refTypeName();");
				line("java.util.List type2 = refTypeName();");
				sif("type1.size() != type2.size()");
					line("return false;");
				eif();
				sfor("int i = 0; i < type1.size(); i++");
					sif("!((String)type1.get(i)).equals((String)type2.get(i))");
						line("return false;");
					eif();
				efor();
			eif();
	}

	/**
	 * The name list is computed at generation time and cached lazily at run time in ref_type_name.
	 * Inserting each container at index 0 orders it outermost first; e.g. struct S in Q in P gives
	 * ["P","Q","S"].
	 */
	private void writeRefTypeName() {
		line("private java.util.List ref_type_name = null;");
		line("public final java.util.List refTypeName()");
		sblock();
		sif("ref_type_name == null");
			List names = new ArrayList();
			for (Namespace cnt = container(structType); cnt != null; cnt = cnt.getContainer()) {
				names.add(0, getName(cnt));
			}
			names.add(name(structType));
			line("ref_type_name = new java.util.ArrayList(" + names.size() + ");");
			for (Iterator it = names.iterator(); it.hasNext();) {
				line("ref_type_name.add(\"" + it.next() + "\");");
			}
		eif();
		line("return ref_type_name;");
		eblock();
	}

	/**
	 * Matches the feature by qualified name. Strings return the plain accessor and other fields
	 * the object accessor, matching which accessors exist. An unmatched feature is passed to the
	 * superclass.
	 */
	private void writeRefGetValueByObject() {
		line("public Object refGetValue(javax.jmi.reflect.RefObject feature)");
		sblock();
		for (Iterator it = fields(structType).iterator(); it.hasNext(); ) {
			StructureField fld = (StructureField) it.next();
			sif(MDF_BASE_OBJECT_IMPL+".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList(fld) + ")");
				if (!_jmi.isString(fld.getType())) {
					line("return " + _jmi.accessorObject(fld) + ";");
				} else {
					line("return " + _jmi.accessor(fld) + ";");
				}
			eif();
		}
		line("return super.refGetValue(feature);");
		eblock();
	}

	/**
	 * Matches the plain field name; an unknown name throws InvalidCallException.
	 */
	private void writeRefGetValueByName() {
		line("public final  Object refGetValue(String feature)");
		sblock();
		for (Iterator it = fields(structType).iterator(); it.hasNext();) {
			StructureField fld = (StructureField) it.next();
			sif("\"" + name(fld) + "\".equals( feature )");
			line(fieldReturnStatement(fld));
			eif();
		}
		line("throw new javax.jmi.reflect.InvalidCallException( null );");
		eblock();
	}

	/**
	 * Boxes primitive-held fields in their wrapper, e.g. an int field n with wrapper Integer gives
	 * "return new Integer(n);"; object fields are returned as they are.
	 */
	private String fieldReturnStatement(StructureField fld) {
		StringBuffer buf = new StringBuffer();
		if (fieldWrapperType(fld) != null) {
			buf.append("return new ");
			buf.append(fieldWrapperType(fld));
			buf.append("(");
			buf.append(name(fld));
			buf.append(");");
		} else {
			buf.append("return ");
			buf.append(name(fld));
			buf.append(";");
		}
		return buf.toString();
	}

	/**
	 * String fields get no object accessor, which is why equals and refGetValue use the plain
	 * accessor for them.
	 */
	private void writeObjectAccessors() {
		for (Iterator it = fields(structType).iterator(); it.hasNext();) {
			StructureField fld = (StructureField) it.next();
			if (!_jmi.isString(fld.getType())) {
				writeObjectAccessorHeader(fld);
				sblock();
				line(fieldReturnStatement(fld));
				eblock();
			}
		}
	}

	private void writeScalarAccessors() {
		for (Iterator it = fields(structType).iterator(); it.hasNext();) {
			StructureField fld = (StructureField) it.next();
			StringBuffer buf = new StringBuffer();
			writeScalarAccessorHeader(fld);
			sblock();
			buf.append("return ");
			buf.append(name(fld));
			buf.append(";");
			line(buf);
			eblock();
		}
	}

	private void writeScalarAccessorHeader(StructureField fld) {
		StringBuffer buf = new StringBuffer();
		buf.append("public final ");
		buf.append(scalarType(fld));
		buf.append(" ");
		buf.append(accessor(fld));
		line(buf.toString());
	}

	private void writeObjectAccessorHeader(StructureField fld) {
		StringBuffer buf = new StringBuffer();
		buf.append("public final ");
		buf.append(type(fld));
		buf.append(" ");
		buf.append(accessorObject(fld));
		line(buf.toString());
	}

	private String accessor(StructureField fld) {
		return _jmi.accessor(fld);
	}

	private String accessorObject(StructureField fld) {
		return _jmi.accessorObject(fld);
	}

	/**
	 * These helpers are static because they are evaluated inside the super(...) arguments, before
	 * the instance exists; they read the static _jmi.
	 */
	private static String packageOf(Namespace ns) {
		return _jmi.javaClassPackage(ns);
	}

	private static String structClassName(StructureType struct) {
		return _jmi.nameOfClass(_jmi.getName(struct));
	}
}
