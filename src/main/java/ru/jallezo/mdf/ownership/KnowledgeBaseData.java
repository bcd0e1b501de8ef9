/*
 * Plain holder for the knowledge-base tables. The default constructor starts with empty maps,
 * while the second stores the given map references as they are. The UUID attribute name is never
 * assigned here, so it stays null unless a subclass sets it, and the user attribute name is always
 * null.
 */
package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public class KnowledgeBaseData implements IKnowledgeBaseData {
	protected MultiValueMap<Class<? extends MDFObject>, String> _map = new MultiValueMap<Class<? extends MDFObject>, String>();
	protected Map<String, IMappingInformation> _classMappingInformation = new HashMap<String, IMappingInformation>();
	protected String _preevisionUUIDAttributeName;

	public KnowledgeBaseData() {
		super();
	}
	public KnowledgeBaseData(
			MultiValueMap<Class<? extends MDFObject>, String> map,
			Map<String, IMappingInformation> classMappingInformation) {
		super();
		_map = map;
		_classMappingInformation = classMappingInformation;
	}
	
	public MultiValueMap<Class<? extends MDFObject>, String> getMap() {
		return _map;
	}

	public Map<String, IMappingInformation> getClassMappingInformation() {
		return _classMappingInformation;
	}

	public String getPreevisionUUIDAttributeName() {
		return _preevisionUUIDAttributeName;
	}

	public String getUserAttributeName() {
		return null;
	}

}
