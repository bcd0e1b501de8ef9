package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import javax.jmi.reflect.RefFeatured;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Checks boolean attributes that permit an action on an object, such as "deleteable".
 */
public class AttributeChecker {

	/**
	 * An object whose class has no attribute of that name is not restricted by it; otherwise the
	 * attribute must hold true.
	 */
	public static boolean checkAttribute(MDFObject obj, String attributeName) {
		// A null lookup means the class has no such attribute, which leaves the object
		// unrestricted; a false value does restrict it.
		if (MDFObjectUtil.getAttributeByName(obj, attributeName) == null) {
			return true;
		}
		// Boolean.TRUE.equals counts a null value as false.
		return Boolean.TRUE.equals(MDFObjectUtil.getAttributeValueFromMDFObject(obj, attributeName));
	}

	/**
	 * Like {@link #checkAttribute(MDFObject, String)}, but an object whose class has no such
	 * attribute takes the value of its nearest composite that has one.
	 */
	public static boolean checkAttributeAlternative(MDFObject obj, String attributeName) {
		RefFeatured current = obj;
		while (current instanceof MDFObject) {
			MDFObject currentObject = (MDFObject) current;
			if (MDFObjectUtil.getAttributeByName(currentObject, attributeName) != null) {
				return Boolean.TRUE.equals(MDFObjectUtil.getAttributeValueFromMDFObject(currentObject, attributeName));
			}
			// A null composite fails the instanceof test and ends the walk.
			current = currentObject.refImmediateComposite();
		}
		// No object up the chain has the attribute, so nothing restricts the action.
		return true;
	}
}
