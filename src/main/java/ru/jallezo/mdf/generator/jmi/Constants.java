/*
 * Holds text that the generators paste into emitted Java: collection interface and implementation
 * types, empty-collection expressions, canonical names of runtime proxy and container classes, tag
 * identifiers and name suffixes.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

public interface Constants
{
	public static final String BAG = "java.util.Collection";
    public static final String SET = "java.util.Set";
    public static final String LIST = "java.util.List";
    /**
     * The implementation type for each collection kind: sets become HashSet, while bags and lists
     * both become ArrayList.
     */
    public static final String ISET = "java.util.HashSet";
    public static final String IBAG = "java.util.ArrayList";
    public static final String ILIST = "java.util.ArrayList";
    public static final String EMPTY_LIST = "java.util.Collections.EMPTY_LIST";
    public static final String EMPTY_SET = "java.util.Collections.EMPTY_SET";
    /**
     * Bags use the same empty constant as lists.
     */
    public static final String EMPTY_BAG = "java.util.Collections.EMPTY_LIST";
    /**
     * These names are read from the class objects when the interface is initialised, so they
     * follow the runtime classes, and those classes must be on the generator's classpath.
     */
    public static final String ABSTRACT_MDFOBJECT_PROXY = AbstractMDFObjectProxy.class.getCanonicalName();
    public static final String MDFOBJECT_PROXY = MDFObjectProxy.class.getCanonicalName();
    public static final String MDF_NOT_VISIBLE_OBJECT_PROXY = MDFNoReadAccessProxy.class.getCanonicalName();
    public static final String CONTAINER_INSTANCE = MContainerInstance.class.getCanonicalName();
    public static final String CONTAINER_TYPE = MContainerType.class.getCanonicalName();
    public static final String CONTAINER = MContainer.class.getCanonicalName();
    public static final String UNIT_TAG_ID = "unit";
    public static final String UNIT_RELATION_TAG_ID = "unitRelation";
    public static final String NAME_ATTRIBUTE_TAG_ID = "IsNameAttribute";
    public static final String RELATION_INFO_SUFFIX = "_RELATION_INFO";
    public static final String ATTRIBUTE_INFO_SUFFIX = "_ATTRIBUTE_INFO";
    public static final String PRIMITIVE_TYPES = "PrimitiveTypes";
    public static final String TAG_CONSTANTS_SUFFIX = "TagConstants";

}
