package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.data.IBinaryModelWrapper;

import java.util.Collection;
import java.util.Map;

/**
 * Interface to this use case is intended to logically separate its from the
 * rest Do NOT use outside this use case!!!
 * 
 */
public interface IRevertInfo {
    /**
     * Plain holder with public, mutable fields and no validation.
     */
    static class ObjectInfo {
        public String _pathToRoot;
        public String _name;
        public String _uuid;
        public String _xmiid;
        public ObjectInfo(String pathToRoot, String name, String uuid, String xmiid) {
            _pathToRoot = pathToRoot;
            _name = name;
            _uuid = uuid;
            _xmiid = xmiid;
        }
    }
    IBinaryModelWrapper getBinaryModelWrapper();
    boolean isOverwriteContextAttributes();
    /**
     * Controls whether the revert overwrites context attributes.
     */
    void setOverwriteContextAttributes(boolean overwriteContextAttributes);
    Collection<ObjectInfo> getReusesInHead();
	Collection<ObjectInfo> getChildOrTypeReusesInHead();
	Collection<ObjectInfo> getChildOrTypeNotNewestAndCheckedOut();
	/**
	 * A map from string to string.
	 */
	Map<String, String> getSvnPaths();
}
