/*
 * Writes the Java interface of one MOF association, extending RefAssociation, to its own source
 * file in the interface package of the association's container. The constructor does all the work:
 * it emits the package line and interface header, picks out the association's two ends, and passes
 * them to generateMethods. generateMethods declares exists, add and remove over both ends, plus a
 * getter for each navigable end. The file is closed in a finally block, so it is released even
 * when generation fails.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;

import ru.jallezo.mdf.generator.GenMM;

public final class GenMMAssociation extends GenMMInterfaceWriter
{
	private JMIUtil jmi;

	public GenMMAssociation(GenMM _gen, Association _ao, JMIUtil _jmi) throws IOException
	{
		super(_gen, _jmi.javaInterfacePackage(_ao.getContainer()), (new StringBuilder())
						.append(_jmi.nameOfInterface(_ao))
						.append(".java")
						.toString(), _jmi);
		try
		{
			jmi = _jmi;
			String id = _jmi.nameOfInterface(_ao);
			prolog();
			line((new StringBuilder()).append("package ").append(_jmi.javaInterfacePackage(_ao.getContainer())).append(";").toString());
			println();
			sline((new StringBuilder())
							.append("public interface ")
							.append(id)
							.append(" extends javax.jmi.reflect.RefAssociation")
							.toString());
			println();
			sblock();
			AssociationEnd left = null;
			AssociationEnd right = null;
			// Takes the first two AssociationEnd elements, in content order, as left and right,
			// then stops; other contents and any further ends are skipped. generateMethods
			// dereferences both ends, so the association must contain at least two.
			Iterator it = _ao.getContents().iterator();
			do
			{
				if(!it.hasNext())
					break;
				Object f = it.next();
				if(f instanceof AssociationEnd)
				{
					if(left != null)
					{
						right = (AssociationEnd)f;
						break;
					}
					left = (AssociationEnd)f;
				}
			} while(true);
			generateMethods(left, right);
			eblock();
		} finally
		{
			close();
		}
	}

	public void generateMethods(AssociationEnd thisEnd, AssociationEnd thatEnd)
	{		
		String thisIfc = jmi.type(thisEnd.getType());
		String thatIfc = jmi.type(thatEnd.getType());
		String thisId = jmi.nameOfInterface(thisEnd);
		String thatId = jmi.nameOfInterface(thatEnd);
		// The getter of one end takes the object at the other end as its only parameter, so
		// thisArg2 is typed by thatEnd and thatArg2 by thisEnd.
		String thisArg2 = (new StringBuilder()).append(thatIfc).append(" ").append(vname(thatId)).toString();
		String thatArg2 = (new StringBuilder()).append(thisIfc).append(" ").append(vname(thisId)).toString();
		line((new StringBuilder())
						.append("public boolean exists(")
						.append(thisIfc)
						.append(" ")
						.append(vname(thisId))
						.append(", ")
						.append(thatIfc)
						.append(" ")
						.append(vname(thatId))
						.append(");")
						.toString());
		// A navigable end's getter gets its return type from the end's multiplicity: the end's own
		// type when single, java.util.Collection when multi and unordered, and java.util.List when
		// multi and ordered. Non-navigable ends get no getter.
		if(jmi.isSingle(thisEnd) && thisEnd.isNavigable())
			line((new StringBuilder())
							.append("public ")
							.append(thisIfc)
							.append(" ")
							.append(jmi.getter(thisId, (new String[] {
								thisArg2
							})))
							.append(";")
							.toString());
		if(jmi.isSingle(thatEnd) && thatEnd.isNavigable())
			line((new StringBuilder()).append("public ").append(thatIfc).append(" ").append(jmi.getter(thatId, (new String[] {
				thatArg2
			}))).append(";").toString());
		if(jmi.isMulti(thisEnd) && !jmi.isOrdered(thisEnd) && thisEnd.isNavigable())
			line((new StringBuilder()).append("public java.util.Collection ").append(jmi.getter(thisId, (new String[] {
				thisArg2
			}))).append(";").toString());
		if(jmi.isMulti(thatEnd) && !jmi.isOrdered(thatEnd) && thatEnd.isNavigable())
			line((new StringBuilder()).append("public java.util.Collection ").append(jmi.getter(thatId, (new String[] {
				thatArg2
			}))).append(";").toString());
		if(jmi.isMulti(thisEnd) && jmi.isOrdered(thisEnd) && thisEnd.isNavigable())
			line((new StringBuilder()).append("public java.util.List ").append(jmi.getter(thisId, (new String[] {
				thisArg2
			}))).append(";").toString());
		if(jmi.isMulti(thatEnd) && jmi.isOrdered(thatEnd) && thatEnd.isNavigable())
			line((new StringBuilder()).append("public java.util.List ").append(jmi.getter(thatId, (new String[] {
				thatArg2
			}))).append(";").toString());
		// add and remove, like exists, take both ends as parameters in the order left, then right.
		line((new StringBuilder())
						.append("public void add(")
						.append(thisIfc)
						.append(" ")
						.append(vname(thisId))
						.append(", ")
						.append(thatIfc)
						.append(" ")
						.append(vname(thatId))
						.append(");")
						.toString());
		line((new StringBuilder())
						.append("public void remove(")
						.append(thisIfc)
						.append(" ")
						.append(vname(thisId))
						.append(", ")
						.append(thatIfc)
						.append(" ")
						.append(vname(thatId))
						.append(");")
						.toString());
	}
}
