package vellavex.mdf.bridge;

import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * The facts of a metamodel computed from its MOF model. An end is named "Class.role" as the
 * generated relation infos name it: the MOF path of the class the role is navigated from, and the
 * name of the end.
 */
public class MDFMetaModelInfo implements IMDFMetaModelInfo {

	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private final Set<String> typeOfOrRequiresCheckinEnds = new HashSet<String>();

	/**
	 * computeIfAbsent on this concurrent map computes each class's ends at most once while a value
	 * is stored. A null result is not stored and is computed again on the next call.
	 */
	private final Map<MofClass, Collection<Pair<AssociationEnd, AssociationEnd>>> associationEnds =
			new ConcurrentHashMap<MofClass, Collection<Pair<AssociationEnd, AssociationEnd>>>();

	/**
	 * Reads the tags of the ends of the metamodel's associations.
	 */
	public MDFMetaModelInfo(Collection<?> associations) {
		for (Object association : associations) {
			// Every element passed in must be an Association, or the cast throws.
			for (Object content : ((Association) association).getContents()) {
				if (content instanceof AssociationEnd) {
					AssociationEnd end = (AssociationEnd) content;
					if (MDFObjectUtil.hasTag(end.getTag(), MDFTag.TYPE_OF)
							|| MDFObjectUtil.hasTag(end.getTag(), MDFTag.REQUIRES_CHECKIN)) {
						// The key is the role as navigated from the class at the other end. For
						// example, a tagged end "owner" whose other end has type path "pkg.Part"
						// gives "pkg.Part.owner".
						typeOfOrRequiresCheckinEnds.add(qualifiedName(end.otherEnd(), end));
					}
				}
			}
		}
	}

	private static String qualifiedName(AssociationEnd fromEnd, AssociationEnd end) {
		return MDFObjectUtil.getMofPackagePath(fromEnd.getType()) + "." + end.getName(); //$NON-NLS-1$
	}

	@Override
	public String getOppositeRelationName(MDFObject object, String relationName) {
		return getOppositeRelationName((MofClass) object.refMetaObject(), relationName);
	}

	@Override
	public String getOppositeRelationName(MofClass mofClass, String relationName) {
		for (Pair<AssociationEnd, AssociationEnd> ends : getAssociationEnds(mofClass)) {
			// The pair holds the class's own end first and the opposite end second. The role
			// reached from the class is the opposite end, so that is the end matched by name.
			if (ends.getValue2().getName().equals(relationName)) {
				// Names the class's own end as seen from the target. For example, own end "part"
				// and opposite end "owner" of type Whole give Whole's path plus ".part".
				return qualifiedName(ends.getValue2(), ends.getValue1());
			}
		}
		return null;
	}

	@Override
	public boolean isTypeOfEndOrRequiresCheckin(String relationName) {
		// Only the "Class.role" form built in the constructor matches; a bare role name never
		// does.
		return typeOfOrRequiresCheckinEnds.contains(relationName);
	}

	/**
	 * The ends as {@link MDFObjectUtil#getAssociationEnds(MofClass)} computes them, once a class.
	 */
	@Override
	public Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MofClass mofClass) {
		return associationEnds.computeIfAbsent(mofClass, MDFObjectUtil::getAssociationEnds);
	}
}
