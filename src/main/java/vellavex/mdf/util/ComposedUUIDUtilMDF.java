/*
 * Compares or inspects the composed UUIDs of model objects by passing their UUID strings to the
 * shared UUID helpers.
 */
package vellavex.mdf.util;

import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUIDUtil;

import ru.jallezo.mdf.ext.MDFObject;

public class ComposedUUIDUtilMDF {
	
	public static boolean isSameRevision(MDFObject o1, MDFObject o2){
		// Compares the revision parts as strings, through equalsSafely, rather than as numbers.
		String r1 = ComposedUUIDParserMDF.extractRevision(o1);
		String r2 = ComposedUUIDParserMDF.extractRevision(o2);
		if(ObjectUtils.equalsSafely(r1, r2)){
			return true;
		}
		return false;
	}
	
	public static boolean isObjectUUIDDifferent(MDFObject o1, MDFObject o2){
		return ComposedUUIDUtil.isObjectUUIDChanged(o1.getUUID(), o2.getUUID());
	}
	
	public static boolean isBranchUUIDDifferent(MDFObject o1, MDFObject o2){
		// Negates isSameBranch, so true means the branches differ.
		return !ComposedUUIDUtil.isSameBranch(o1.getUUID(), o2.getUUID());
	}
	
	public static boolean isRelativeRevision(MDFObject obj) {
		return ComposedUUIDUtil.isRelativeRevision(obj.getUUID());
	}

}
