/*
 * Immutable pair of class name and role name, both fixed at construction and returned unchanged.
 */
package ru.jallezo.mdf.ownership;

public class MappingInformation implements IMappingInformation {

	private String _className;
	private String _roleName;
	
	public MappingInformation(String className, String roleName) {
		super();
		this._className = className;
		this._roleName = roleName;
	}

	public String getClassName() {
		return _className;
	}

	public String getRoleName() {
		return _roleName;
	}

}
