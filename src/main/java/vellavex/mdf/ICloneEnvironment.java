/*
 * Holds the switches, the artifact, relation and attribute callbacks, and the two maps between
 * clones and originals of one clone operation, one map for each direction.
 */
package vellavex.mdf;

import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Settings and results of one clone operation.
 */
public interface ICloneEnvironment
{
	void setCopyExternalRelations(boolean value);

	boolean getCopyExternalRelations();

	Map<MDFObjectImpl, MDFObjectImpl> getClonesToOriginal();

	Map<MDFObjectImpl, MDFObjectImpl> getOriginalToClone();

	void setOpenExternalRelationTable(boolean value);

	boolean getOpenExternalRelationTable();

	/**
	 * Declared with ICloneEnvironment as its return type, so callers get a copy without casting
	 * from Object.
	 */
	ICloneEnvironment clone();

	void setArtifactCloneCallback(IArtifactCloneCallback callBack);

	void setRelationCloneCallback(IRelationCloneCallback callBack);

	void setAttributeCloneCallback(IAttributeCloneCallback callBack);

	Set<String> getExternalRelationsOfArtifact(MDFObject object);
}
