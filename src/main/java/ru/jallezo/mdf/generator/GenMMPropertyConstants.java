/*
 * Holds the string keys of generator configuration properties as interface constants, so code that
 * implements or references the interface shares one spelling for each key. The values are lookup
 * names only; nothing here reads, defaults or validates them.
 */
package ru.jallezo.mdf.generator;

public interface GenMMPropertyConstants {
	/**
	 * The plug-in keys share the "gen.plugin" root; the path and id keys extend it by one segment.
	 */
	public static final String GENERATE_PLUGIN           = "gen.plugin";

	public static final String GENERATE_PLUGIN_PATH      = "gen.plugin.path";

	public static final String GENERATE_PLUGIN_ID        = "gen.plugin.id";

	/**
	 * This key sits under "gen.mm", not under "gen.mof" like the MOF settings that follow.
	 */
	public static final String MOF_FILE_NAME             = "gen.mm.moffilename";

	/**
	 * Unlike its neighbours, this key has no "gen." root.
	 */
	public static final String BUILD_PATH                = "build.dir";

	public static final String MOF_VERSION               = "gen.mof.version";

	/**
	 * Authority check and container support each have a second, separate key ending in "Enabled";
	 * setting one does not set the other.
	 */
	public static final String MOF_AUTHORITYCHECK        = "gen.mof.authorityCheck";

	public static final String MOF_AUTHORITYCHECK_ENABLED = "gen.mof.authorityCheckEnabled";

	public static final String MOF_IMPL_HIERARCHIE       = "gen.mof.implHierarchie";

	public static final String MOF_CONTAINERSUPPORT      = "gen.mof.containerSupport";

	public static final String MOF_CONTAINERSUPPORT_ENABLED = "gen.mof.containerSupportEnabled";

	public static final String MOF_ASSOCIATION_META_ACESS = "gen.mof.associationMetaAccess";
	public static final String GEN_CONFIG_FILE           = "gen.config.file";
	public static final String GEN_METAMODEL_FILE        = "gen.metamodel.file";
	/**
	 * The constant name ends in AS_RESULT but its key ends in "AsDefault", so look the property up
	 * through the constant, not by a name built from it.
	 */
	public static final String GEN_MOF_LAZY_FEATURES_AS_RESULT = "gen.mof.lazyFeaturesAsDefault";
	public static final String GEN_MOF_NAMESPACE_SUPPORT = "gen.mof.namespaceSupport";
	public static final String GEN_ENUM_INTERFACES       = "gen.enum.interfaces";

	/**
	 * Activator and metadata keys use their own dotted roots rather than "gen.".
	 */
	public static final String ACTIVATOR_CLASS_NAME      = "activator.classname";

	public static final String META_MODEL_META_DATA_CLASS_NAME = "meta.model.meta.data.classname";

	public static final String ACTIVATOR_PACKAGE_NAME    = "activator.package.name";

	public static final String METAMODEL_METADATA_PROPERTIES_NAME = "metamodel.metadata.properties.name";
	/**
	 * This key is one camel-case word with no dots, unlike the activator keys around it.
	 */
	public static final String MANAGE_SERVICE_LIFE_CYCLE = "isManageServiceLifeCycle";
	public static final String GENERATE_ACTIVATOR_CLASS  = "generate.new.activator.class";
	public static final String GENERATE_METAMODEL_METADATA_CLASS = "generate.new.metamodelMetadata.class";
	public static final String GENERATE_ACTIVATOR_PACKAGE = "generate.new.activatorPackage";

	/**
	 * The gen.name keys form five parallel entries: outermost has only an impl form, while object
	 * and file have both interface and impl forms.
	 */
	public static final String GEN_NAME_IMPL_OUTERMOST   = "gen.name.impl.outermost";

	public static final String GEN_NAME_INTERFACE_OBJECT = "gen.name.interface.object";

	public static final String GEN_NAME_IMPL_OBJECT      = "gen.name.impl.object";

	public static final String GEN_NAME_INTERFACE_FILE   = "gen.name.interface.file";

	public static final String GEN_NAME_IMPL_FILE        = "gen.name.impl.file";
	public static final String BUSINESSHOOKPREFIX        = "businessHookPrefix";
	public static final String GENERATEALLHELPERS        = "generateAllHelpers";
	/**
	 * The key keeps the exact spelling "generateBuisinessHook"; a property written any other way
	 * is a different key.
	 */
	public static final String GENERATEBUISINESSHOOK     = "generateBuisinessHook";
	public static final String INTERFACES_SUFFIX         = "interfaces.suffix";
	public static final String INTERFACES_PREFIX         = "interfaces.prefix";
	public static final String INTERFACES_PACKAGE_TAGID  = "interfaces.package.tagId";
	/**
	 * These three keys embed the package name javax.jmi.PrimitiveTypes in the key itself, giving
	 * separate map, prefix and suffix settings for that one package.
	 */
	public static final String INTERFACES_PACKAGE_MAP_JAVAX_JMI_PRIMITIVETYPES = "interfaces.package.map.javax.jmi.PrimitiveTypes";
	public static final String INTERFACES_PACKAGE_PREFIX_JAVAX_JMI_PRIMITIVETYPES = "interfaces.package.prefix.javax.jmi.PrimitiveTypes";
	public static final String INTERFACES_PACKAGE_SUFFIX_JAVAX_JMI_PRIMITIVETYPES = "interfaces.package.suffix.javax.jmi.PrimitiveTypes";
	/**
	 * XMI namespace maps are also per package: PrimitiveTypes and UML each get their own key.
	 */
	public static final String IMPL_XMI_NAMESPACE_MAP_PRIMITIVETYPES = "impl.xmi.namespace.map.PrimitiveTypes";
	public static final String IMPL_XMI_NAMESPACE_MAP_UML = "impl.xmi.namespace.map.UML";
	public static final String IMPL_PREFIX               = "impl.prefix";
	public static final String IMPL_GENERATE             = "impl.generate";
	public static final String IMPL_REPOSITORY_NAME      = "impl.repository.name";
	public static final String IMPL_REPOSITORY_PACKAGE   = "impl.repository.package";
	public static final String IMPL_PACKAGE_MAP_JAVAX_JMI_PRIMITIVETYPES = "impl.package.map.javax.jmi.PrimitiveTypes";
	public static final String IMPL_SUFFIX               = "impl.suffix";
	public static final String IMPL_XMI_PARSER           = "impl.xmi.parser";
	public static final String IMPL_PACKAGE_TAGID        = "impl.package.tagId";
	/**
	 * This key uses an underscore, "jmi_interfaces", while the next uses a dot, "jmi.".
	 */
	public static final String JMI_INTERFACES_GENERATE   = "jmi_interfaces.generate";
	public static final String JMI_PACKAGEPREFIX         = "jmi.packagePrefix";
	public static final String SIMPLEBEHAVIORHOOK_GENERATE = "simpleBehaviorHook.generate";
	public static final String SIMPLEBEHAVIORHOOK_PACKAGE_TAGID = "simpleBehaviorHook.package.tagId";
	public static final String SIMPLEBEHAVIORHOOK_PREFIX = "simpleBehaviorHook.prefix";
	public static final String CREATE_MULTISITE_TRANSLATIONTABLE = "multisite.translationtable";
	/**
	 * A bare camel-case key with no prefix.
	 */
	public static final String GENERATE_TIMESLICE_SUPPORT = "timesliceSupport";
	
	public static final String GENERATE_GETTER_FINAL = "generate.getter.final";
}
