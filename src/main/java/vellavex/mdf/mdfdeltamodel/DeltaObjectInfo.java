/*
 * Holds what the delta reader found out about one object: fixed identity data read from the delta,
 * plus mutable flags and a parent link that MDFDeltaMergeAnalyser fills in while it walks the
 * relations. Both flags start out false. Instances come only from createInstance because the
 * constructor is private.
 */
package vellavex.mdf.mdfdeltamodel;

public final class DeltaObjectInfo {
	private final String _xmiid;
	private final String _uuid;
	private final String _name;
	private final String _className;
	
	private final boolean changedObject;
	
	private boolean referenceToModel;
	private boolean addInsteadOfChange;
	private DeltaObjectInfo parent;
	public String getXmiid() {
		return _xmiid;
	}
	
	public String getUuid() {
		return _uuid;
	}
	
	public String getName() {
		return _name;
	}

	public String getClassName() {
		return _className;
	}
	
	/**
	 * Becomes true once the analyser finds a link from this object to the main model, or when a
	 * class-name match or a descendant's match pulls it in.
	 */
	public boolean hasRefenceToModel() {
		return referenceToModel;
	}
	
	public void hasRefenceToModel(boolean refenceToModel) {
		this.referenceToModel = refenceToModel;
	}
	
	public boolean getAddInsteadOfChange(){
		return addInsteadOfChange;
	}
	
	public void setAddInsteadOfChanged(boolean addInsteadOfChange){
		this.addInsteadOfChange = addInsteadOfChange;
	}
	
	public boolean isChangedObject(){
		return changedObject;
	}

	private DeltaObjectInfo(String xmiid, String uuid, String name, String className, boolean changedObject) {
		_xmiid = xmiid;
		_uuid = uuid;
		_name = name;
		_className = className;
		
		referenceToModel = false;
		addInsteadOfChange = false;
		this.changedObject = changedObject;
	}
	
	public static DeltaObjectInfo createInstance(String xmiid, String uuid, String name, String className, boolean changedObject){
		return new DeltaObjectInfo(xmiid, uuid, name, className, changedObject);
	}

	/**
	 * Null until a composite relation names a container, and also null when that container is not
	 * part of the delta.
	 */
	public DeltaObjectInfo getParent() {
		return parent;
	}

	public void setParent(DeltaObjectInfo parent) {
		this.parent = parent;
	}
	

}
