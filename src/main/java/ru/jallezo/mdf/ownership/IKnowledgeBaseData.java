package ru.jallezo.mdf.ownership;

import vellavex.utilities.collections.MultiValueMap;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

public interface IKnowledgeBaseData  {

	Map<String,IMappingInformation> getClassMappingInformation();

	MultiValueMap<Class<? extends MDFObject>, String> getMap();
	
	/**
	 * Returns the attribute name for the uuid of the Preevision in the artifacts.
	 */
	String getPreevisionUUIDAttributeName();

	/**
	 * May return null when no user attribute exists.
	 */
	String getUserAttributeName();
	
}
