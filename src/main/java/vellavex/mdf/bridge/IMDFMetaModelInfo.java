package vellavex.mdf.bridge;

import vellavex.utilities.Pair;

import java.util.Collection;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Facts about the metamodel of a bridge, kept once per metamodel.
 */
public interface IMDFMetaModelInfo
{
	/**
	 * @return the qualified name of the opposite end of the object's relation, null if unknown
	 */
	String getOppositeRelationName(MDFObject object, String relationName);

	/**
	 * @return the qualified name of the opposite end of the class's relation, null if unknown
	 */
	String getOppositeRelationName(MofClass mofClass, String relationName);

	/**
	 * @return true if the relation end is a type-of end or its target must be checked in
	 */
	boolean isTypeOfEndOrRequiresCheckin(String relationName);

	/**
	 * @return the pairs of own and opposite association ends of the class, null if not known
	 */
	Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass);
}
