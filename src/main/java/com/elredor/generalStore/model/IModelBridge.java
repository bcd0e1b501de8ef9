package com.elredor.generalStore.model;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.mmregistry.IMetamodelIdentifier;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Access to a model through its metamodel: element names, the metamodel's classes and
 * enumerations, and the creation of elements by class name.
 *
 * @param <T_Element> type of the model elements
 * @param <T_Object> type of the objects of the concrete bridge
 * @param <T_Attribute> type of the attributes of the concrete bridge
 * @param <T_Relation> type of the relations of the concrete bridge
 */
public interface IModelBridge<T_Element extends IM2MModelElement, T_Object, T_Attribute, T_Relation> {

	/**
	 * Name of a model element; the element may also be given as any other model object.
	 */
	String getNameOfElement(Object element);

	void setNameOfElement(Object element, String name);

	/**
	 * @return the name of the metamodel definition
	 */
	String getMetaModelDefinition();

	IMetamodelIdentifier getMetamodelIdentifier();

	/**
	 * Creates an object of the class with the given (qualified) name.
	 */
	MDFObject createMDFObjectByName(String className) throws GModelBridgeException;

	List<Object> getAllEnumerations();

	/**
	 * The attribute is given only by name, not by its owning class.
	 */
	boolean isVolatileAttribute(String attributeName);

	/**
	 * @return the outermost package holding the model
	 */
	IOutermostPackage<T_Element> getGenericExtend();

	/**
	 * The list is untyped; its elements depend on the concrete bridge.
	 */
	List<Object> getAllUMLClasses();

	/**
	 * Creates the value of a kind attribute of the named type from its string form.
	 */
	Object createKindMDFObject(String typeName, String value);

	/**
	 * Takes the local name, where createMDFObjectByName takes the qualified name.
	 */
	Class<?> getClassFromLocalName(String localName);
}
