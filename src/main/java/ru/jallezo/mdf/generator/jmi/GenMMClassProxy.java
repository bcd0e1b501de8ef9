/*
 * Writes the <Interface>Class.java proxy interface for one MOF class, extending the MDF class
 * type. The constructor first gathers the instance attributes of the class and all its supertypes
 * into attrs. For concrete classes it then declares a no-argument create method and, when attrs is
 * not empty, a create method taking every attribute. After that it adds factories for structure
 * and enumeration types nested in the class, the classifier-level features and constants of the
 * whole supertype hierarchy, and the public classifier-level operations.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Attribute;
import javax.jmi.model.Constant;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;

public final class GenMMClassProxy extends GenMMInterfaceWriter
{

	private JMIUtil jmi;
	private List attrs;
	private HashSet processedReferences;
	private HashSet processedClassifierAttributes;
	private HashSet processedConstants;

	public GenMMClassProxy(GenMM _gen, MofClass _mc, JMIUtil _jmi) throws IOException, GGenException
	{
		super(_gen, _jmi.javaInterfacePackage(_mc.getContainer()), _jmi.nameOfInterface(_mc) + "Class.java", _jmi);
		attrs = new ArrayList();
		processedReferences = new HashSet();
		processedClassifierAttributes = new HashSet();
		processedConstants = new HashSet();
		try
		{					
			jmi = _jmi;
			prolog();
			line("package " + _jmi.javaInterfacePackage(_mc.getContainer()) + ";");
			println();
			sline("public interface " + _jmi.nameOfInterface(_mc) + "Class ");
			println("extends " + MDF_CLASS);
			sblock();
			collectAttributes(_mc);
			if(!_mc.isAbstract())
			{
				// Abstract classes get no create methods, but they still get factories, templates
				// and operations.
				generateCreateMethod(_mc);
				if(!attrs.isEmpty())
					generateCreateMethodSignature(_mc);
			}
			generateStructureFactories(_mc);
			generateTemplates(_mc);
			generateClassOperations(_mc);
			eblock();
		} finally
		{
			close();
		}
	}

	private void generateClassOperations(MofClass _mc) throws IOException
	{
		// Only public, classifier-level operations are collected. The operation generator receives
		// this writer's buffer and counters through CommonState, so its declarations land in the
		// same file.
		Collection ops = new ArrayList();
		for(Iterator it = _mc.getContents().iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if(obj instanceof Operation)
			{
				Operation operation = (Operation)obj;
				if(operation.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && operation.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL)
					ops.add(operation);
			}
		}

		(new GenTemplateOperation(new CommonState(getGenerator(), jmi, _charArray, _iterNum, _indentLevel), ops)).generate();
	}

	private void generateCreateMethod(MofClass _mc)
	{
		line("public " + jmi.type(_mc) + " " + GenMMImplClassProxy.nameOfCreateMethod(_mc) + "();");
	}

	private void generateCreateMethodSignature (MofClass _mc)
	{
		String typeName = jmi.type(_mc);
		sline((new StringBuilder())
				.append("public ")
				.append(typeName)
				.append(" ")
				.append(GenMMImplClassProxy.nameOfCreateMethod(_mc))
				.append("(")
				.toString());
		// There is one parameter per attribute, in the order collectAttributes found them,
		// supertypes first. Each name gets a "__" prefix, and commas go between parameters only;
		// for example, attributes a and b of types A and B give "(A __a, B __b)".
		for(int i = 0; i < attrs.size(); i++)
		{
			Attribute attr = (Attribute)attrs.get(i);
			// The types are those of the attribute's accessors, also for a data type declared
			// in the class.
			String elementType = isInnerDataType(attr) ? jmi.typeInnerDataType((DataType)attr.getType()) : jmi.type(attr.getType());
			// Optional attributes take the plain element type, single ones the scalar or dual
			// type, and multi-valued ones the collection interface of the element type.
			if(jmi.isOptional(attr))
				print(elementType);
			else
			if(jmi.isSingle(attr))
				print(scalarOrDualType(attr));
			else
				print(jmi.javaCollectionInterface(elementType, attr));
			print(" __");
			print(getName(attr));
			if(i != attrs.size() - 1)
				print(", ");
		}

		println(");");
	}

	public void collectAttributes(MofClass _mc)
	{
		ModelElement me;
		// Supertypes are walked first, depth first, so inherited attributes come before the
		// class's own. The contains check stops an attribute reached through two supertype paths
		// from being added twice. Derived and classifier-level attributes are left out.
		for(Iterator it = _mc.getSupertypes().iterator(); it.hasNext(); collectAttributes((MofClass)me))
			me = (ModelElement)it.next();

		for(Iterator it = _mc.getContents().iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if(obj instanceof Attribute && !attrs.contains(obj))
			{
				Attribute a = (Attribute)obj;
				if(!a.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL != a.getScope())
					attrs.add(a);
			}
		}

	}

	private void generateStructureFactories(MofClass _mc)
	{
		for(Iterator it = _mc.getContents().iterator(); it.hasNext();)
		{
			Object obj = it.next();
			if(obj instanceof StructureType)
			{
				StructureType str = (StructureType)obj;
				List fields = getFields(str);
				// A structure type contained in a class is placed in the package of that class's
				// container, hence the two getContainer steps; the enumeration branch below does
				// the same.
				sline("public " + jmi.javaInterfacePackage(str.getContainer().getContainer()));
				print("." + jmi.nameOfInterface(str));
				print(" create" + jmi.nameOfInterface(str) + "(");
				for(int i = 0; i < fields.size(); i++)
				{
					StructureField field = (StructureField)fields.get(i);
					print(jmi.scalarOrObjectType(field.getType()) + " " + getName(field));
					if(i != fields.size() - 1)
						print(", ");
				}

				println(");");
				continue;
			}
			if(obj instanceof EnumerationType)
			{
				EnumerationType str = (EnumerationType)obj;
				sline("public " + jmi.javaInterfacePackage(str.getContainer().getContainer()));
				print("." + jmi.nameOfInterface(str));
				println(" create" + jmi.nameOfInterface(str) + "(String value);");
			}
		}

	}

	public void generateTemplates(MofClass _mc) throws GGenException
	{
		ModelElement me;
		// This is the same supertype-first walk as collectAttributes, but the three processed
		// sets, which persist across the recursion, stop a feature or constant shared through
		// several supertypes from being written twice.
		for(Iterator it = _mc.getSupertypes().iterator(); it.hasNext(); generateTemplates((MofClass)me))
			me = (ModelElement)it.next();

		for(Iterator it = _mc.getContents().iterator(); it.hasNext();)
		{
			Object o = it.next();
			if(o instanceof Attribute && !processedClassifierAttributes.contains(o))
			{
				Attribute a = (Attribute)o;
				if(ScopeKindEnum.CLASSIFIER_LEVEL == a.getScope())
				{
					processedClassifierAttributes.add(a);
					generateAttribute(a);
				}
			} else
			if(o instanceof Reference && !processedReferences.contains(o))
			{
				Reference r = (Reference)o;
				if(ScopeKindEnum.CLASSIFIER_LEVEL == r.getScope())
				{
					processedReferences.add(r);
					generateReference(r);
				}
			} else
			if(o instanceof Constant && !processedConstants.contains(o))
			{
				Constant c = (Constant)o;
				processedConstants.add(o);
				String value = c.getValue();
				StringBuffer text = new StringBuffer(value);
				// Every newline is escaped so that the string literal stays on one line.
				for(int nl = text.indexOf("\n"); nl != -1; nl = text.indexOf("\n", nl + 2))
					text.replace(nl, nl + 1, "\\n");
				// Every constant is written as a quoted string literal, and its name passes
				// through NameUtil.getId3.
				sline("public final " + jmi.type(c.getType()) + " ");
				print(NameUtil.getId3(getName(c)) + " = \"");
				println(text.toString() + "\";");
			}
		}

	}
}
