/*
 * Writes a Java source file declaring a public interface for one metamodel class, named after the
 * class with Helper appended, that extends the class's JMI interface type. All of the work happens
 * in the constructor. The superclass constructor opens the output, then the header, an optional
 * container-support method, members for each association end and an internalClone declaration are
 * written. The file is closed in a finally block even when generation throws. The association-end
 * members come from the typed elements whose type is this class, in the order elementsByType
 * gives.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.core.mm.container.MContainer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Генерирует интерфейс-помощник ...Helper для класса метамодели.
 */
public class GenMMImplHelper extends GenMMImplWriter {
	private final MofClass thisCls;

	public GenMMImplHelper(GenMM genmm, final MofClass cls, JMIUtil jmiUtil) throws IOException {
		// Field access isn't possible before super() returns, so the file name is built with the
		// two-argument static getName overload; the name gets the same Helper suffix as the
		// declared interface, plus .java.
		super(genmm, jmiUtil.javaClassPackage(cls.getContainer()), jmiUtil.nameOfClass(getName(jmiUtil, cls)) + "Helper.java", jmiUtil);
		thisCls = cls;
		String thisClsName = jmiUtil.nameOfClass(getName(cls)) + "Helper";
		try {
			prolog();
			line("package " + jmiUtil.javaClassPackage(cls.getContainer()) + ";");
			println();
			// sline starts the line and println ends it, so the extends clause lands on the same
			// output line as the interface name.
			sline("public interface " + thisClsName);
			println(" extends " + jmiUtil.type(cls));
			sblock();

			if (jmiUtil.isGenerateContainerSupport()) {
				line("public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName);");
			}
			// These are the elements typed by this class, so an AssociationEnd here is the end
			// pointing at this class, and every declaration below describes the opposite end.
			Collection el = elementsByType(cls);
			for (Iterator i = el.iterator(); i.hasNext();) {
				Object o = (TypedElement) i.next();

				if (o instanceof AssociationEnd) {
					AssociationEnd end = (AssociationEnd) o;
					AssociationEnd oppositeEnd = oppositeEnd(end);
					// Only true when the opposite end is a composite, and only then is an
					// updateMDFContainerFor method declared below.
					boolean isCompositeSide = AggregationKindEnum.COMPOSITE == oppositeEnd.getAggregation();

					// Константа с именем противоположного конца
					if (end.isNavigable() && !oppositeEnd.isNavigable()) {
						// The constant is skipped when the end name starts with a digit, since a
						// constant name derived from it could not be a Java identifier.
						if (!NameUtil.isDigit(oppositeEnd.getName().charAt(0))) {
							line("public final static String " + NameUtil.getConstantName(oppositeEnd.getName()) + " = \"" + oppositeEnd.getName() + "\";");
						}
					}
					// Возвращаемое значение
					if (jmiUtil.isMultiple(oppositeEnd)) {
						// A multi-valued opposite end gets only a collection getter. An end with
						// upper bound 1 gets a getter and a setter. In any other case no accessor
						// is declared.
						line("public " + colType(oppositeEnd) + " " + jmiUtil.getter(jmiUtil.genName(oppositeEnd)) + ";");
					} else if (upper(oppositeEnd) == 1) {
						line("public " + scalarOrDualType(oppositeEnd) + " " + jmiUtil.getter(jmiUtil.genName(oppositeEnd)) + ";");
						line("public void " + jmiUtil.setter(jmiUtil.genName(oppositeEnd), scalarOrDualType(oppositeEnd) + " __arg") + ";");
					}
					// Аргумент
					{
						// ref/unref are declared when the opposite end is single, or when both
						// ends are multiple; a single end paired with a multiple opposite end gets
						// neither.
						if (jmiUtil.isSingle(oppositeEnd) || (jmiUtil.isMultiple(end) && jmiUtil.isMultiple(oppositeEnd))) {
							line("public void " + jmiUtil.ref(jmiUtil.genName(oppositeEnd), scalarOrDualType(oppositeEnd) + " __arg") + ";");
							line("public void " + jmiUtil.unref(jmiUtil.genName(oppositeEnd), scalarOrDualType(oppositeEnd) + " __arg") + ";");
						}
					}
					// updateMDFContainerFor...
					if (jmiUtil.isGenerateContainerSupport() && isCompositeSide) {
						line("public void updateMDFContainerFor" + NameUtil.uname(jmiUtil.genName(oppositeEnd)) + "(" + scalarOrDualType(oppositeEnd) + " __arg, " + MContainer.class.getCanonicalName() + "<?> containerToBeReplaced);");
					}
				}
			}

			// Always declared, whatever the ends, returning the full qualified interface of this
			// class.
			line("public " + jmiUtil.getFullQualifiedInterfaceName(thisCls) + " internalClone(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment);");

			eblock();
		} finally {
			close();
		}
	}

	/**
	 * Returns TRUE for every input; neither argument is read.
	 */
	public static Boolean checkEmptyHelper(GenMM genmm, MofClass cls) {
		return Boolean.TRUE;
	}

	/**
	 * Emits one modifier declaration whose old and new element parameters are both typed by the
	 * parent end's type.
	 */
	public void generateJmiModifier(final AssociationEnd cur, final AssociationEnd parent) {
		String typeName = _jmi.type(parent.getType());
		String oldElementArg = typeName + " oldElement";
		String newElementArg = typeName + " newElement";

		line("public void " + _jmi.modifier(_jmi.genName(parent), oldElementArg, newElementArg) + ";");
	}
}
