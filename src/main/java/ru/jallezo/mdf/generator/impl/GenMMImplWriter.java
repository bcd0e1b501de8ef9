/*
 * Base class for the implementation generators, adding metamodel queries on top of the output
 * methods of GenMMInterfaceWriter. The queries go through association metaobjects taken from the
 * element's outermost package: IsOfType finds elements typed by a classifier, and RefersTo finds
 * references to an association end. Two helpers filter a class's direct contents into attributes
 * or references.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenMMImplWriter extends GenMMInterfaceWriter {
	public GenMMImplWriter(GenMM genmm, String pck, String name, JMIUtil jmiUtil) throws IOException {
		super(genmm, pck, name, jmiUtil);
	}

	/**
	 * The TreeSet orders results by ModelElementComparator, so generated output is stable between
	 * runs; elements the comparator ranks equal collapse into one.
	 */
	public static Collection elementsByType(Classifier cls) {
		// Get association instance
		IsOfType assoc = (IsOfType) ((MDFObject)cls).mdfGetOutermostPackage().getMetaObject_2(IsOfType.class);

		Set returned = new TreeSet(new ModelElementComparator());
		returned.addAll(assoc.getTypedElements(cls));
		return returned;
	}

	/**
	 * Возвращает единственную ссылку на конец ассоциации или null, если ссылок нет.
	 * При нескольких ссылках бросает исключение.
	 */
	public Reference referenceTo(AssociationEnd assocEnd) {
		Collection col = ((RefersTo) ((MDFObject)assocEnd).mdfGetOutermostPackage().getMetaObject_2(RefersTo.class)).getReferent(assocEnd);

		// More than one referent aborts generation with a message listing each one as
		// container.name:type.
		if (col.size() > 1) {
			StringBuffer buf = new StringBuffer();
			for (Iterator i = col.iterator(); i.hasNext();) {
				Reference ref = (Reference) i.next();
				buf.append(" "+getName(ref.getContainer())+"."+getName(ref)+":"+getName(ref.getType()));
			}
			throw new RuntimeException("Too many references. The program need redesign to handle this model. " + buf);
		}
		if (col.size() == 1) {
			return (Reference)col.iterator().next();
		}
		return null;
	}


	/**
	 * Returns null, not an empty list, when the class directly contains no attributes, so callers
	 * must null-check; inherited attributes are not included.
	 */
	protected List<Attribute> isClassAttributeNotEmpty(MofClass cls) {
		List<Attribute> attrList = new ArrayList<Attribute>();

		for (Object f : cls.getContents()) {
			if (f instanceof Attribute) {
                attrList.add((Attribute)f);
			}
		}
		if (attrList.size() == 0) return null;

		return attrList;
	}

	/**
	 * Same contract as the attribute variant: only direct contents, and null when no Reference is
	 * found.
	 */
	protected List<Reference> isClassReferenceNotEmpty(MofClass cls) {
		List<Reference> refList = new ArrayList<Reference>();

		for (Object f : cls.getContents()) {
			if (f instanceof Reference) {
                refList.add((Reference) f);
			}
		}
		if (refList.size() == 0) return null;

		return refList;
	}
}
