/*
 * Static helpers for identity matching: conversions between MDF objects and match wrappers, tests
 * that compare two objects' composite role, cardinality, metaclass and position under their
 * parent, and the validity test for a candidate match. The validity test first rejects UUID pairs
 * listed in the environment, then, unless already running in reverse, looks the candidate up again
 * in the opposite direction and accepts it only if that lookup returns the very object it started
 * from.
 */
package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityFunctionMatch;
import vellavex.mdf.modelcompare.IdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityMatchProviderFactory;
import vellavex.utilities.ObjectUtils;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.jmi.model.MultiplicityType;

import ru.jallezo.mdf.ext.MDFObject;

public class ModelCompareUtil {
	/**
	 * Konvertiert eine Liste von Objekten fŸr die
	 * Identit‰tsmatchFactory-Funktion
	 * 
	 * @param objects
	 *            zu konvertierende Objekte
	 * @return konvertierte Objekte
	 */
	public static Collection<MDFObject> buildMDF(Collection<IIdentityFunctionMatch> objects) {
		// Keeps the iteration order of the input; an empty input gives an empty list.
		Collection<MDFObject> result = new ArrayList<>(objects.size());
		for (IIdentityFunctionMatch ident : objects) {
			result.add(ident.getMatch());
		}

		return result;
	}

	/**
	 * Konvertiert eine Liste von Objekten fŸr die
	 * Identit‰tsmatchFactory-Funktion
	 * 
	 * @param objects
	 *            zu konvertierende Objekte
	 * @return konvertierte Objekte
	 */
	public static Collection<IIdentityFunctionMatch> build(Collection<MDFObject> objects) {
		Collection<IIdentityFunctionMatch> result = new ArrayList<>(objects.size());
		for (MDFObject ident : objects) {
			result.add(new IdentityFunctionMatch(ident));
		}

		return result;
	}

	/**
	 * Two objects with no composite attribute (both null) count as having an equal role.
	 */
	public static boolean isEqualCompositeRole(MDFObject matchObject, MDFObject mdfObject) {
		if (ObjectUtils.equalsSafely(getCompositeRole(matchObject), getCompositeRole(mdfObject))) {

			return true;

		}

		return false;
	}

	public static String getCompositeRole(MDFObject matchObject) {

		return matchObject.mdfGetImmediateCompositeAttribute();
	}

	public static boolean isEqualRelationCardinality(MDFObject matchObject, MDFObject object) {
		// getRelationCardinality returns null for an object without a composite parent; the
		// comparison is null-tolerant, so two such objects compare as equal.
		if (ObjectUtils.equalsSafely(getRelationCardinality(matchObject), getRelationCardinality(object))) {
			return true;
		}

		return false;
	}

	/**
	 * Finds the association end on the parent whose name is the object's composite attribute and
	 * returns that end's multiplicity.
	 */
	public static MultiplicityType getRelationCardinality(MDFObject object) {
		if (object.refImmediateComposite() == null) {
			return null;
		}
		return MDFObjectUtil.getAssociationEnd(object.refImmediateComposite(), getCompositeRole(object))
				.getMultiplicity();
	}

	/**
	 * True only for a parent end with upper bound 1; any other upper bound, or no parent, gives
	 * false.
	 */
	public static boolean isTo1CompositeRelation(MDFObject object) {
		MultiplicityType relationCardinality = getRelationCardinality(object);
		if (relationCardinality == null) {
			return false;
		}
		return relationCardinality.getUpper() == 1;
	}

	public static boolean isEqualMetaClass(MDFObject matchObject, MDFObject object) {
		if (matchObject.refMetaObject().equals(object.refMetaObject())) {
			return true;
		}

		return false;
	}

	/**
	 * Both the role name and the position under the parent must agree; the indices alone could
	 * match across different roles.
	 */
	public static boolean isEqualOrderInSameCompositeRole(MDFObject matchObject, MDFObject object) {
		if (isEqualCompositeRole(matchObject, object) && isSameIndexInParentCompositeRelation(matchObject, object)) {
			return true;
		}

		return false;
	}

	private static boolean isSameIndexInParentCompositeRelation(MDFObject matchObject, MDFObject object) {
		int index = MDFObjectUtil.getIndexOfChildInParentCompositeRelation(matchObject);
		int index2 = MDFObjectUtil.getIndexOfChildInParentCompositeRelation(object);

		// An index of -1 means the child was not found, so two such objects never count as the
		// same position; indices 2 and 2 give true, -1 and -1 give false.
		if ((index == -1) || (index2 == -1)) {
			return false;
		}
		if (index == index2) {
			return true;
		}
		return false;
	}

	/**
	 * Every call returns a new environment with all flags false and an empty invalid-match map.
	 */
	public static ICompareEnvironment getDefaultCompareEnvironment() {
		return new CompareEnvironment();
	}

	public static boolean isValidMatch(IIdentityFunctionModelInfo modelInfo, IIdentityFunctionMatch match,
			ICompareEnvironment compareEnvironment) {
		return isValidMatch(modelInfo, match.getMatch(), compareEnvironment);
	}

	public static boolean isValidMatch(IIdentityFunctionModelInfo modelInfo, MDFObject match,
			ICompareEnvironment compareEnvironment) {
		// The forbidden-pair check runs only when the map is non-null and non-empty.
		if ((compareEnvironment.getInvalidmatches() != null)
				&& (!compareEnvironment.getInvalidmatches().keySet().isEmpty())) {

			String model1UUID = modelInfo.getModel1MdfObject().getUUID();
			String matchUUID = match.getUUID();

			if (compareEnvironment.getInvalidmatches().containsKey(model1UUID)
					|| compareEnvironment.getInvalidmatches().containsKey(matchUUID)) {
				// The key for the model-1 UUID is tested first; only when it is absent is the
				// match UUID looked up as a key, and either test rejects only when the stored
				// value is the other UUID.
				if (compareEnvironment.getInvalidmatches().containsKey(model1UUID)) {
					if (compareEnvironment.getInvalidmatches().get(model1UUID).equals(matchUUID)) {
						return false;
					}

				} else if (compareEnvironment.getInvalidmatches().containsKey(matchUUID)) {
					if (compareEnvironment.getInvalidmatches().get(matchUUID).equals(model1UUID)) {
						return false;
					}
				}
			}

		}
		// The reverse lookup runs only for a left-to-right check; the clone sets rightToLeftCheck
		// so that validity checks made with it skip this step instead of recursing again.
		if (!compareEnvironment.isRightToLeftCheck()) {

			ICompareEnvironment newEnvironment = compareEnvironment.clone();
			newEnvironment.setJustRootCompare(true);
			newEnvironment.setRightToLeftCheck(true);

			// Searches with the match as the source object and model 1 as the candidates, limited
			// to a root compare.
			MDFObject leftToRightMatch = IdentityMatchProviderFactory.buildIdentityMatchProvider(newEnvironment,
					match).getMatch(new IdentityFunctionModelInfo(match, modelInfo.getModel2(),
					modelInfo.getModel1()));

			// Compared by reference: the reverse lookup must return the same instance as the
			// original model-1 object, so a one-sided match is rejected.
			if ((leftToRightMatch == null) || (leftToRightMatch != modelInfo.getModel1MdfObject())) {
				return false;
			}

		}

		return true;
	}
}
