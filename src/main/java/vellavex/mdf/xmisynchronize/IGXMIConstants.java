package vellavex.mdf.xmisynchronize;

/**
 * Constants used within the whole XMI reader / writer use case.
 *
 */
public interface IGXMIConstants
{
    /**
     * Content model kinds stored as int codes.
     */
    static final int CONT_EMPTY = 0;
    static final int CONT_ANY = 1;
    static final int CONT_MIXED = 2;
    static final int CONT_CHILDREN = 3;

    /**
     * Element kind codes; each value is the index of its name in XMI_TYPE.
     */
    static final int XMI_UNKNOWN = 0;
    static final int XMI_CLASS = 1;
    static final int XMI_ASSOCIATION = 2;
    static final int XMI_ATTRIBUTE = 3;
    static final int XMI_META = 4;

    // TODO Better sort these fields according to their functional usage.

    static final String XMI_TYPE[] =
    {
            "XMI_UNKNOWN", "XMI_CLASS", "XMI_ASSOCIATION", "XMI_ATTRIBUTE", "XMI_META"
    };

    // Basic XMI Stuff from the XMI standard
    static final String XMI_ATTR_ID = "xmi.id";
    static final String XMI_ATTR_HREF = "href";

    /**
     * Used to switch on/off the writing of XMIID attributes. Only for the export
     */
    static final String XMI_ATTR_WRITE_XMIID = "isWriteXMIID";

    /**
     * Used to switch on/off the writing of XMIUUID attributes
     */
    static final String XMI_ATTR_WRITE_XMIUUID = "isWriteXMIUUID";

    static final String XMI_ATTR_LABEL = "xmi.label";
    static final String XMI_ATTR_UUID = "xmi.uuid";
    static final String XMI_ATTR_GMDFLAG_CHECKOUT = "gmd.checkout";
    static final String XMI_ATTR_GMDFLAG_NEWESTREVISION = "gmd.latest";

    static final String XMI_ATTR_VALUE = "xmi.value";
    static final String XMI_ATTR_EXTENDER = "xmi.extender";
    static final String XMI_ATTR_EXTENDERID = "xmi.extenderID";
    static final String XMI_ATTR_VERSION = "xmi.version";
    static final String XMI_ATTR_NAME = "xmi.name";
    static final String XMI_ATTR_MAJOR_VERSION = "xmi.majorVersion";
    static final String XMI_ATTR_MINOR_VERSION = "xmi.minorVersion";

    static final String XMI_ELEM_XMI = "XMI";
    static final String XMI_ELEM_HEADER = "XMI.header";
    static final String XMI_ELEM_CONTENT = "XMI.content";
    static final String XMI_ELEM_EXTENSIONS = "XMI.extensions";
    static final String XMI_ELEM_EXTENSION = "XMI.extension";
    static final String XMI_ELEM_DOCUMENTATION = "XMI.documentation";
    static final String XMI_ELEM_OWNER = "XMI.owner";
    static final String XMI_ELEM_CONTACT = "XMI.contact";
    static final String XMI_ELEM_LONGDESCRIPTION = "XMI.longDescription";
    static final String XMI_ELEM_SHORTDESCRIPTION = "XMI.shortDescription";
    static final String XMI_ELEM_EXPORTER = "XMI.exporter";
    static final String XMI_ELEM_EXPORTERVERSION = "XMI.exporterVersion";
    static final String XMI_ELEM_EXPORTERID = "XMI.exporterID";
    static final String XMI_ELEM_NOTICE = "XMI.notice";
    static final String XMI_ELEM_MODEL = "XMI.model";
    static final String XMI_ELEM_METAMODEL = "XMI.metamodel";
    static final String XMI_ELEM_DBMODEL = "XMI.dbmodel";
    static final String XMI_ELEM_METAMETAMODEL = "XMI.metametamodel";
    static final String XMI_ELEM_IMPORT = "XMI.import";
    static final String XMI_ELEM_DIFFERENCE = "XMI.difference";
    static final String XMI_ELEM_DELETE = "XMI.delete";
    static final String XMI_ELEM_ADD = "XMI.add";
    static final String XMI_ELEM_REPLACE = "XMI.replace";
    static final String XMI_ELEM_REFERENCE = "XMI.reference";

    // TODO Check for usage
    // note that I could not find data on XMI.struct in the spec.
    static final String XMI_ELEM_FIELD = "XMI.field";
    static final String XMI_ELEM_STRUCT = "XMI.struct";

    static final String XMI_ELEM_SEQITEM = "XMI.seqItem";
    static final String XMI_ELEM_SEQUENCE = "XMI.sequence";

    static final String XMI_ELEM_ARRAYLEN = "XMI.arrayLen";
    static final String XMI_ELEM_ARRAY = "XMI.array";

    static final String XMI_ELEM_ENUM = "XMI.enum";
    static final String XMI_ELEM_DISCRIM = "XMI.discrim";
    static final String XMI_ELEM_UNION = "XMI.union";
    static final String XMI_ELEM_ANY = "XMI.any";

    // Extensions used locally in XMI files
    static final String XMI_EXTENDER = "xmi.extender";
    static final String XMI_EXTENDER_ID = "xmi.extenderID";
    static final String XMI_EXTENSION = "XMI.extension";
    static final String XMI_EXTENSIONS = "XMI.extensions";

    // This is a pseudo-extension because of its direct position within the
    // xml stream. but in fact it is an extension of OPERATIONAL elements
    static final String GSOWNEDELEMENT = "GSExtension.GSExtendedNamespace.gsownedElement";
    static final String GSEXTENSIONS = "GSExtension.GSExtensions";

    /**
     * Applied extension was defined by extDef
     */
    static final String XMI_EXTENSION_REL = "Element.extension";

    static final String XMI_GSROOT_NODE = "GSExtension.GSRoot";
    static final String XMI_GSROOT_CONTENT = "GSExtension.GSRoot.xmicontent";
    static final String XMI_GSROOT_EXTENSIONS = "GSExtension.GSRoot.xmiextensions";

    /**
     * text for the partial UUID to branch UUID list in ExportInfo at the xml input
     */
    static final String XMI_EXTENSIONS_UUID2BRANCH_LOCAL_NAME = "Branch2UUID";
    static final String XMI_EXTENSIONS_UUID2BRANCH = "Branch2UUID";
    static final String XMI_EXTENSIONS_UUID2BRANCH_UUID_ATTRIBUTE = "uuid";
    static final String XMI_EXTENSIONS_UUID2BRANCH_BRANCH_ATTRIBUTE = "branch";

    static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENTS_LOCAL_NAME = "ContextUUIDReplacements";
    static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENTS = "ContextUUIDReplacements";
    static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENT_ORIGINAL_UUID_ATTRIBUTE = "originaluuid";
    static final String XMI_EXTENSIONS_CONTEXT_UUID_REPLACEMENT_TARGET_UUID_ATTRIBUTE = "replacementuuid";

    /**
     * text for the UUID to checkout status list in ExportInfo at the xml input
     */
    static final String XMI_EXTENSIONS_UUID2CHECKOUT_LOCAL_NAME = "UUID2CheckoutStatus";
    /**
     * This constant carries the "UML:" prefix, while its local name does not.
     */
    static final String XMI_EXTENSIONS_UUID2CHECKOUT = "UML:UUID2CheckoutStatus";
    static final String XMI_EXTENSIONS_UUID2CHECKOUT_UUID_ATTRIBUTE = "uuid";
    static final String XMI_EXTENSIONS_UUID2CHECKOUT_CHECKEDOUT_ATTRIBUTE = "checkedOut";

    /**
     * text for the XMIID to checkout status list in ExportInfo at the xml input
     */
    static final String XMI_EXTENSIONS_XMIID2CHECKOUT_LOCAL_NAME = "XMIID2CheckoutStatus";
    static final String XMI_EXTENSIONS_XMIID2CHECKOUT = "XMIID2CheckoutStatus";
    static final String XMI_EXTENSIONS_XMIID2CHECKOUT_UUID_ATTRIBUTE = "xmiid";
    static final String XMI_EXTENSIONS_XMIID2CHECKOUT_CHECKEDOUT_ATTRIBUTE = "checkedOut";

    /**
     * The namespace string has no scheme.
     */
    static final String UML_NS_URI = "omg.org/UML/1.4";
    static final String UML_NS_PREFIX = "UML";

    static final String XMI_EXTENDER_VECTOR = "Example Software GmbH";
    static final String XMI_EXTENDER_NS_URI_VECTOR = "http://vendor.example/";
    static final String XMI_EXTENDER_NS_PREFIX_VECTOR = "vector";

}
