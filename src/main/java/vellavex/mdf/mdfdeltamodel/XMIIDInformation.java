package vellavex.mdf.mdfdeltamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to store the modified XMIIDs.
 * It stores a map which assigns each new XMIID its old XMIID.
 */
public class XMIIDInformation {
	/**
	 * Keyed by new XMIID, so putting the same new XMIID twice keeps only the last old XMIID.
	 */
	private Map<String, String> xmiIdMap = new HashMap<String, String>();
	
	public void put(String newXMIID, String oldXMIID) {
		xmiIdMap.put(newXMIID, oldXMIID);
	}
	
	public String getOldForNewXMIID(String newXMIID) {
		// Returns null both for an unknown new XMIID and for one stored with a null old XMIID.
		return xmiIdMap.get(newXMIID);
	}

	/**
	 * get a map, which assigns each new XMIID its old XMIID
	 * 
	 * @return the map from new to old XMIIDs
	 */
	public Map<String, String> getMap() {
		// Returns the live map, so edits by callers change this object's state.
		return xmiIdMap;
	}

}
