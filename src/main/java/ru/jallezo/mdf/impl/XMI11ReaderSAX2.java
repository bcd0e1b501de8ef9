package ru.jallezo.mdf.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelElement;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.impl.xmi.IncompleteXMIException;
import ru.jallezo.mdf.impl.xmi.State;
import ru.jallezo.mdf.impl.xmi.TopLevelState;
import ru.jallezo.mdf.impl.xmi.XMICompositionState;
import ru.jallezo.mdf.impl.xmi.XMIContentState;
import ru.jallezo.mdf.impl.xmi.XMIElementState;
import ru.jallezo.mdf.impl.xmi.XMIRefAsElemState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrBooleanState;
import ru.jallezo.mdf.impl.xmi.XMIStructAttrState;

/**
 * Reads XMI 1.1 into a repository with SAX2. The parse runs through the State classes of
 * ru.jallezo.mdf.impl.xmi; this class creates the objects, sets their attribute values and keeps
 * xmi.id to object in id2obj. References and association links are collected while parsing and
 * resolved when the document ends, so forward references work. A subclass supplies only the
 * metamodel lookups: the class for an element name, the association class, enum values and struct
 * objects. Feature types are taken from the getters of the object's interface class; a feature is
 * set with mdfSetValue, a link with RefAssociation.refAddLink.
 */
public abstract class XMI11ReaderSAX2 extends XMIReader
{
    protected MDFOutermostPackage repository;

    /**
     * xmi.id to the object read with that id.
     */
    public Map<String, MDFObject> id2obj = new HashMap<String, MDFObject>();

    private State state;
    private final List<MDFObject> topLevelObjects = new ArrayList<MDFObject>();
    /** object, feature name, space separated xmi.idrefs */
    private final List<Object[]> pendingReferences = new ArrayList<Object[]>();
    /** association class, first role, first idref, second role, second idref */
    private final List<Object[]> pendingLinks = new ArrayList<Object[]>();
    private final Map<String, Class<?>> featureTypes = new HashMap<String, Class<?>>();

    public XMI11ReaderSAX2()
    {
    }

    // ---------------------------------------------------------------- metamodel lookups

    /**
     * Returns the interface class of the metamodel class named by an element's local or qualified
     * name, or null if the name denotes no class.
     */
    public abstract Class<?> getClass4LocalName(String name);

    /**
     * Returns the class proxy class (the interface name + "Class") of the named class, the key of
     * MDFOutermostPackage.getMetaObject_2.
     */
    public abstract Class<?> getClassClass(String nsURI, String name);

    /**
     * Returns the qualified name of the class with the given namespace URI and name.
     */
    public abstract String getQualifiedName(String nsURI, String name);

    /**
     * Returns the interface class of the association an element denotes, or null.
     */
    public abstract Class<?> getAssociationClass(String namesp, String name);

    /**
     * Returns the enumeration constant of enumClass with the given label.
     */
    public abstract Object getEnumValue(Class enumClass, String label);

    /**
     * Builds a struct of structClass from its field values, given as strings in document order.
     */
    public abstract Object getStructObject(Class structClass, List fields);

    // ---------------------------------------------------------------- reading

    @Override
    public void read(MDFOutermostPackage ext, InputStream isstream)
    {
        repository = ext;
        try
        {
            parse(isstream);
        }
        catch (Exception e)
        {
            throw new RuntimeException("XMI 1.1 could not be read", e);
        }
    }

    @Override
    public void read(MDFOutermostPackage ext, String filename)
    {
        try (InputStream is = new FileInputStream(filename))
        {
            read(ext, is);
        }
        catch (IOException e)
        {
            throw new RuntimeException("XMI 1.1 could not be read from " + filename, e);
        }
    }

    /**
     * Reads into the outermost package of modelPackage and returns the objects of the XMI.content
     * top level.
     */
    @Override
    public Collection read(InputStream inputStream, RefPackage modelPackage)
    {
        // an outermost package answers null to refOutermostPackage
        read(modelPackage instanceof MDFOutermostPackage ? (MDFOutermostPackage) modelPackage
                : (MDFOutermostPackage) modelPackage.refOutermostPackage(), inputStream);
        return new ArrayList<MDFObject>(topLevelObjects);
    }

    private void parse(InputStream is) throws Exception
    {
        id2obj.clear();
        topLevelObjects.clear();
        pendingReferences.clear();
        pendingLinks.clear();
        state = new TopLevelState(this);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.newSAXParser().parse(new InputSource(is), new DefaultHandler()
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
            {
                state.startElement(uri, localName, qName, atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException
            {
                state.endElement(uri, localName, qName);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException
            {
                state.characters(ch, start, length);
            }

            @Override
            public void endDocument() throws SAXException
            {
                resolveReferences();
                resolveLinks();
            }
        });
    }

    public void setState(State s)
    {
        state = s;
    }

    // ---------------------------------------------------------------- callbacks of the states

    /**
     * Creates the object for a model element, or returns null if the name denotes no class.
     */
    public MDFObject createMDFObject(String namesp, String name)
    {
        Class<?> cls = getClass4LocalName(name);
        if (cls == null)
        {
            return null;
        }
        return repository.create(cls);
    }

    /**
     * Pushes the state that reads the content of a just created element onto the current state.
     */
    public void createElementState(MDFObject e)
    {
        if (state instanceof XMIContentState)
        {
            topLevelObjects.add(e);
        }
        XMIElementState s = new XMIElementState(this);
        s.bindObject(e);
        state.push(s);
        state = s;
    }

    /**
     * Called when a nested element of a composition has ended: the element is added to the
     * composite feature of its parent, in document order.
     */
    public void insertElementState(XMIElementState s)
    {
        XMICompositionState composition = (XMICompositionState) s.getParentState();
        MDFObject parent = ((XMIElementState) composition.getParentState()).element;
        parent.refAddChild(composition.getPropName(), s.element);
    }

    /**
     * Sets the features given as XML attributes of a model element: data values directly,
     * references (xmi.idref lists) when the document has ended.
     */
    public void processElementAttributes(MDFObject e, Attributes atts)
    {
        for (int i = 0; i < atts.getLength(); i++)
        {
            String name = atts.getLocalName(i);
            if (name == null || name.length() == 0)
            {
                name = atts.getQName(i);
            }
            if (name.startsWith("xmi.") || name.indexOf(':') >= 0 || "href".equals(name))
            {
                continue;
            }
            Class<?> type = getFeatureType(e, name);
            if (type == null)
            {
                continue;
            }
            if (Collection.class.isAssignableFrom(type) && repository.supportsFeatureInfo()
                && e.mdfGetClass().mdfGetFeatureInfo(name) instanceof MDFAttributeInfo)
            {
                // a multi-valued data feature: its values separated by commas, as its list prints them
                Collection<Object> values = (Collection<Object>) e.mdfGetValue(name);
                values.clear();
                for (StringTokenizer tok = new StringTokenizer(atts.getValue(i), ","); tok.hasMoreTokens();)
                {
                    values.add(convert(e, name, type, tok.nextToken()));
                }
            }
            else if (isObjectType(type))
            {
                pendingReferences.add(new Object[] { e, name, atts.getValue(i) });
            }
            else
            {
                e.mdfSetValue(name, convert(e, name, type, atts.getValue(i)));
            }
        }
    }

    /**
     * Records reference features given as attributes whose values are space separated xmi.idrefs.
     */
    public void referenceSetting(MDFObject e, Attributes atts)
    {
        for (int i = 0; i < atts.getLength(); i++)
        {
            pendingReferences.add(new Object[] { e, atts.getLocalName(i), atts.getValue(i) });
        }
    }

    /**
     * Records a link of the association cls when atts name both ends, each by its role name with
     * one xmi.idref. Returns false when atts do not give both ends.
     */
    public boolean processAssociationAttributes(Attributes atts, Class cls)
    {
        List<String> roles = new ArrayList<String>();
        List<String> idrefs = new ArrayList<String>();
        for (int i = 0; i < atts.getLength(); i++)
        {
            String name = atts.getLocalName(i);
            if (!name.startsWith("xmi.") && atts.getValue(i) != null)
            {
                roles.add(name);
                idrefs.add(atts.getValue(i).trim());
            }
        }
        if (roles.size() < 2)
        {
            // an unknown element has no association to fill
            return cls == null;
        }
        if (cls != null)
        {
            pendingLinks.add(new Object[] { cls, roles.get(0), idrefs.get(0), roles.get(1), idrefs.get(1) });
        }
        return true;
    }

    /**
     * Chooses the state for a child element of a model element. Its local name is "Type.feature";
     * the feature decides: booleans, structs and other data values, references given by xmi.idref
     * children and nested objects. Children that name no feature are skipped.
     */
    public void createStateByName(String namesp, String name, Attributes atts)
    {
        MDFObject e = ((XMIElementState) state).element;
        String feature = name.substring(name.lastIndexOf('.') + 1);
        Class<?> type = getFeatureType(e, feature);
        State s;
        if ((type == boolean.class || type == Boolean.class))
        {
            XMISimpleAttrBooleanState b = new XMISimpleAttrBooleanState(this);
            b.setAttrName(feature);
            b.setXmiValue(atts.getValue("xmi.value"));
            s = b;
        }
        else if (type != null && RefStruct.class.isAssignableFrom(type))
        {
            XMIStructAttrState st = new XMIStructAttrState(this);
            st.setPropName(feature);
            st.setStructClass(type);
            s = st;
        }
        else
        {
            s = new PropertyState(e, type == null ? null : feature, type, atts.getValue("xmi.value"));
        }
        state.push(s);
        state = s;
    }

    // ---------------------------------------------------------------- resolution

    private void resolveReferences()
    {
        for (Object[] ref : pendingReferences)
        {
            MDFObject e = (MDFObject) ref[0];
            String feature = (String) ref[1];
            List<MDFObject> targets = new ArrayList<MDFObject>();
            for (String id : ((String) ref[2]).trim().split("\\s+"))
            {
                if (id.length() > 0)
                {
                    targets.add(resolve(id));
                }
            }
            Object current = e.mdfGetValue(feature);
            // A link that is already there (set from its other end or by the composition) is not
            // set again.
            if (current instanceof Collection)
            {
                if (!new ArrayList<Object>((Collection<?>) current).equals(targets))
                {
                    e.mdfSetValue(feature, targets);
                }
            }
            else
            {
                MDFObject target = targets.isEmpty() ? null : targets.get(0);
                if (current != target)
                {
                    e.mdfSetValue(feature, target);
                }
            }
        }
        pendingReferences.clear();
    }

    private void resolveLinks()
    {
        for (Object[] link : pendingLinks)
        {
            RefAssociation association = (RefAssociation) repository.getMetaObject_2((Class<?>) link[0]);
            MDFObject first = resolve((String) link[2]);
            MDFObject second = resolve((String) link[4]);
            // the link is added in the order of the association ends
            if (link[3].equals(firstEndName(association)))
            {
                MDFObject o = first;
                first = second;
                second = o;
            }
            if (!association.refLinkExists(first, second))
            {
                association.refAddLink(first, second);
            }
        }
        pendingLinks.clear();
    }

    private static String firstEndName(RefAssociation association)
    {
        for (Iterator<?> it = ((javax.jmi.model.Association) association.refMetaObject()).getContents().iterator(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof AssociationEnd)
            {
                return ((ModelElement) o).getName();
            }
        }
        return null;
    }

    private MDFObject resolve(String id)
    {
        MDFObject o = id2obj.get(id);
        if (o == null)
        {
            throw new IncompleteXMIException();
        }
        return o;
    }

    // ---------------------------------------------------------------- features and values

    /**
     * Returns the value type of a feature: the return type of its getter in the object's interface
     * class (get&lt;Name&gt;, is&lt;Name&gt; or the feature name itself); for an association end
     * without a getter, RefObject if the MDF metaclass info has a relation of that name; else
     * null.
     */
    protected Class<?> getFeatureType(MDFObject e, String feature)
    {
        Class<?> itf = e.mdfGetInterfaceClass();
        String key = itf.getName() + '#' + feature;
        Class<?> type = featureTypes.get(key);
        if (type == null && !featureTypes.containsKey(key))
        {
            String cap = Character.toUpperCase(feature.charAt(0)) + feature.substring(1);
            for (String getter : new String[] { "get" + cap, "is" + cap, feature })
            {
                try
                {
                    Method m = itf.getMethod(getter);
                    type = m.getReturnType();
                    break;
                }
                catch (NoSuchMethodException ex)
                {
                    // next candidate
                }
            }
            if (type == null && repository.supportsFeatureInfo() && e.mdfGetClass().mdfGetRelationInfo(feature) != null)
            {
                // an association end without a JMI reference
                type = RefObject.class;
            }
            featureTypes.put(key, type);
        }
        return type;
    }

    private static boolean isObjectType(Class<?> type)
    {
        return RefObject.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type);
    }

    /**
     * Converts a value read as text into the feature's type. The element type of a multi-valued
     * data feature comes from the MDF attribute info where the repository has one, else it is
     * String.
     */
    protected Object convert(MDFObject e, String feature, Class<?> type, String value)
    {
        if (Collection.class.isAssignableFrom(type))
        {
            type = String.class;
            if (repository.supportsFeatureInfo())
            {
                MDFAttributeInfo info = e.mdfGetClass().mdfGetAttributeInfo(feature);
                if (info != null && info.getFeatureType() != null)
                {
                    type = info.getFeatureType();
                }
            }
        }
        if (type == String.class || type == Object.class)
        {
            return value;
        }
        if (RefEnum.class.isAssignableFrom(type))
        {
            return getEnumValue(type, value.trim());
        }
        String v = value.trim();
        if (type == boolean.class || type == Boolean.class)
        {
            return Boolean.valueOf(v);
        }
        if (type == int.class || type == Integer.class)
        {
            return Integer.valueOf(v);
        }
        if (type == long.class || type == Long.class)
        {
            return Long.valueOf(v);
        }
        if (type == short.class || type == Short.class)
        {
            return Short.valueOf(v);
        }
        if (type == byte.class || type == Byte.class)
        {
            return Byte.valueOf(v);
        }
        if (type == float.class || type == Float.class)
        {
            return Float.valueOf(v);
        }
        if (type == double.class || type == Double.class)
        {
            return Double.valueOf(v);
        }
        if (type == char.class || type == Character.class)
        {
            return Character.valueOf(value.charAt(0));
        }
        try
        {
            // BigInteger, BigDecimal and other types built from their text
            return type.getConstructor(String.class).newInstance(value);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("cannot read a value of " + type.getName() + " for feature " + feature + ": " + value, ex);
        }
    }

    /**
     * Reads one feature given as a child element of a model element: data values as xmi.value, as
     * text or as XMI.any items (multi-valued), references as children with xmi.idref, nested
     * objects through an XMICompositionState. The first child decides between the last two. A
     * child of an element that names no feature is skipped whole.
     */
    private final class PropertyState extends State
    {
        private final MDFObject element;
        private final String feature;
        private final Class<?> type;
        private final String xmiValue;
        private final StringBuilder buf = new StringBuilder();
        private final List<String> items = new ArrayList<String>();
        private int depth = 0;

        PropertyState(MDFObject element, String feature, Class<?> type, String xmiValue)
        {
            super(XMI11ReaderSAX2.this);
            this.element = element;
            this.feature = feature;
            this.type = type;
            this.xmiValue = xmiValue;
        }

        @Override
        public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException
        {
            if (depth == 0 && feature != null && !"XMI.any".equals(name) && isObjectType(type))
            {
                // hand over to the state for references or for nested objects
                State s;
                if (atts.getValue("xmi.idref") != null)
                {
                    XMIRefAsElemState r = new XMIRefAsElemState(XMI11ReaderSAX2.this);
                    r.setRefName(feature);
                    s = r;
                }
                else
                {
                    XMICompositionState c = new XMICompositionState(XMI11ReaderSAX2.this);
                    c.setPropName(feature);
                    s = c;
                }
                State parent = getParentState();
                pop();
                parent.push(s);
                setState(s);
                s.startElement(namesp, name, qname, atts);
                return;
            }
            depth++;
            buf.setLength(0);
        }

        @Override
        public void endElement(String namesp, String name, String qname) throws SAXException
        {
            if (depth > 0)
            {
                depth--;
                if (depth == 0)
                {
                    items.add(buf.toString());
                    buf.setLength(0);
                }
                return;
            }
            if (feature != null)
            {
                if (xmiValue != null)
                {
                    element.mdfSetValue(feature, convert(element, feature, type, xmiValue));
                }
                else if (Collection.class.isAssignableFrom(type))
                {
                    // added, not replaced: a writer may give each item in its own element
                    Collection<Object> values = (Collection<Object>) element.mdfGetValue(feature);
                    for (String item : items)
                    {
                        values.add(convert(element, feature, type, item));
                    }
                }
                else if (!isObjectType(type))
                {
                    element.mdfSetValue(feature, convert(element, feature, type, items.isEmpty() ? buf.toString() : items.get(0)));
                }
            }
            pop();
            setState(getUpperState());
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            buf.append(ch, start, length);
        }
    }
}
