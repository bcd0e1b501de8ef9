package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AssociationEnd;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Class for checking, if an Object is deletable or not.
 */
public class DeletableChecker {

	/**
	 * The private constant DOT
	 */
	private static final String DOT = ".";

	/**
	 * The private constant DELETEABLE_ATTRIBUTE
	 */
	private static final String DELETEABLE_ATTRIBUTE = "deleteable";
	
	/**
	 * The private static boolean alternateCheck
	 */
	private static boolean alternateCheck = false;

	/**
	 * Checks if all the given objects are deletable.
	 * 
	 * @param objects the objects
	 * @return true if all the given objects are deletable
	 */
	public static boolean allDeletable(List objects) {
		// Elements must be MDFObject or the cast throws; an empty list counts as all deletable.
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			MDFObject obj = (MDFObject) iter.next();
			if (!isDeletable(obj)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the given object is deletable.
	 * @param obj the object
	 * @return true if the given object is deletable
	 */
	public static boolean isDeletable(MDFObject obj) {
		// Objects that refuse change are never deletable, whichever attribute check is set.
		if (!obj.refIsAllowedToChange())
			return false;
		
		boolean result = false;
		// The flag is static, so setting it changes the check for all callers at once.
		if (alternateCheck)
			result = AttributeChecker.checkAttributeAlternative(obj, DELETEABLE_ATTRIBUTE);
		else
			result = AttributeChecker.checkAttribute(obj, DELETEABLE_ATTRIBUTE);
		return result;
	}
	
	/**
	 * Getter for the alternateCheck boolean.
	 * 
	 * @return boolean alternateCheck 
	 */
	public static boolean isAlternateCheck() {
		return alternateCheck;
	}

	/**
	 * Setter for the alternateCheck boolean.
	 * If true, an alternative check is made.
	 * 
	 * @param alternateCheck 
	 */
	public static void setAlternateCheck(boolean alternateCheck) {
		DeletableChecker.alternateCheck = alternateCheck;
	}

	/**
	 * For caching the information from
	 * {@link #findAssociationEnd(String, MDFObject)}.
	 */
	private static Map<String, AssociationEnd> associationEndCache = new HashMap<String, AssociationEnd>();

	/**
	 * Method for looking up the name in the given object. This is done by caching this associations
	 *
	 * @param association Name of the association which should be looked for.
	 * @param obj Object which should be used for searching the association.
	 * @return the
	 *         {@link javax.jmi.model.AssociationEnd} the name
	 *         refers to.
	 */
	public static AssociationEnd findAssociationEnd(String association,
			MDFObject obj) {

		// The cache is keyed on the full name only, so the first object passed for a name decides
		// the result for later objects with the same name.
		AssociationEnd cachedAEnd = associationEndCache.get(association);
		if (cachedAEnd == null) {
			// Only the part after the last dot is looked up; a name with no dot is used whole.
			cachedAEnd = MDFObjectUtil.getAssociationEnd(obj, association
					.substring(association.lastIndexOf(DOT) + 1));
			// A null lookup result is stored too, but it looks the same as a miss, so the lookup
			// runs again each time.
			associationEndCache.put(association, cachedAEnd);
		}

		return cachedAEnd;
	}

}
