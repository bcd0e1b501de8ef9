package vellavex.mdf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/***
 * 
 * Utility methods to convert different types to each other
 * 
 *
 */

public class ConverterUtil {

	/** Converts the List of Lists with uuids to List of Lists with MDF objects.
	 * @param mdfop the mdf package to get the MDFObjects from
	 * @param uuids List of Lists with uuids to be converted
	 * @return List of Lists with MDFObjects
	 */
	public static List<List<MDFObject>> getListListMDFObject(MDFOutermostPackage mdfop, List<List<String>> uuids) {
		List<List<MDFObject>> ret = new ArrayList<List<MDFObject>>();
		
		if (uuids == null) {
			return ret;
		}
		
		for (List<String> uuidList : uuids) {
			List<MDFObject> list = getMDFObjectsForUUIDs(mdfop, uuidList);
			// A null list means at least one UUID was not found. The whole group is dropped rather
			// than shortened, so the output lists can be fewer than the input lists.
			if (list == null || list.size() == 0) { // skip lists whose objects could not all be found, so there are no empty lists
				continue;
			}
			ret.add(list);	
		}
		return ret;
	}
	
	public static List<MDFObject> getMDFObjectsForUUIDs(MDFOutermostPackage mdfop, List<String> uuidList) {
		// A null input gives an empty list, which callers above also skip.
		if (uuidList == null) {
			return new ArrayList<MDFObject>();
		}
		
		List<MDFObject> objects = new ArrayList<MDFObject>(uuidList.size());
		for (String uuid : uuidList) {
			MDFObject mo = mdfop.getElementByUUID(uuid);
			if (mo == null) {
				// All-or-nothing: one unresolved UUID yields null, not a partial list.
				return null; // if we cant find an objects for the complete list return null so we have no empty lists
			}
			objects.add(mo);
		}
		return objects;
	}
	

	
	/** Converts the List of Lists with MDF objects to List of Lists with uuids.
	 * @param listListMDFObj
	 * @return List of Lists with uuids
	 */
	public static List<List<String>> getListListString(List<List<MDFObject>> listListMDFObj) {
		List<List<String>> ret = new ArrayList<List<String>>();
		if (listListMDFObj == null) {
			return ret;
		}
		
		for (List<MDFObject> list : listListMDFObj) {
			// Unlike the reverse direction, empty lists are kept here, so the outer list stays the
			// same size as the input.
			ret.add(getUUIDsForMDFObjects(list));
		}
		
		return ret;
	}
	




	/**
	 * Converts a list of MDF objects to a list of uuids.
	 * @param mdfObjs objects whose uuids are needed
	 * @return list of uuids
	 */
	public static List<String> getUUIDsForMDFObjects(Collection<? extends RefObject> mdfObjs) {
		if (mdfObjs == null) {
			return new ArrayList<String>();
		}

		List<String> uuids = new ArrayList<String>(mdfObjs.size());
		for (RefObject object : mdfObjs) {
			// Null elements are skipped, so the result can be shorter than the input.
			if(object != null) { 
				uuids.add(object.getUUID());
			}
		}
		return uuids;
	}


	/**
	 * Provides a list of the names of the elements contained in the collection.
	 */
	public static Collection<String> getElementNameCollection(Collection<MDFObject> mdfObjs) {
		ElementNameStringMDFObjectIdentifierProvider provider = new ElementNameStringMDFObjectIdentifierProvider();
		StringMdfCollectionConverter converter = new StringMdfCollectionConverter(mdfObjs, provider);
		return converter.convert();
	}

	/**
	 * Same all-or-nothing rule per entry as getListListMDFObject; keys whose objects are not all
	 * found are omitted.
	 */
	public static Map<String, List<MDFObject>> getMapListMDFObject(MDFOutermostPackage mdfop, Map<String, List<String>> uuidMap) {
		Map<String, List<MDFObject>> ret = new HashMap<String, List<MDFObject>>();
		
		if (uuidMap == null) {
			return ret;
		}
		
		for (Map.Entry<String, List<String>> entry : uuidMap.entrySet()) {
			List<MDFObject> list = getMDFObjectsForUUIDs(mdfop, entry.getValue());
			if (list == null || list.size() == 0) {
				continue;
			}
			ret.put(entry.getKey(), list);
		}
		return ret;
	}
	
	public static Map<String, List<String>> getMapListString(Map<String, List<MDFObject>> listMap) {
		Map<String, List<String>> ret = new HashMap<String, List<String>>();
		if (listMap == null) {
			return ret;
		}
		for (Map.Entry<String, List<MDFObject>> entry : listMap.entrySet()) {
			List<String> list = getUUIDsForMDFObjects(entry.getValue());
			// Entries whose lists are empty or contain only nulls are left out.
			if (list != null && list.size() != 0) {
				ret.put(entry.getKey(), list);
			}
		}
		return ret;
	}
}
