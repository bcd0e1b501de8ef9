package ru.jallezo.mdf.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.xmi.writers.XMLWriter;
import vellavex.log.Log;

/**
 * Writes a repository as XMI 1.1 through SAX-style events. Each object becomes an element named by
 * getElementName, carrying xmi.id and the values collectAttributes puts into its attributes;
 * processContentAsElements writes what follows as child elements: nested (composite) objects,
 * structs, multi-valued data and values a subclass writes in element form. References are lists
 * of xmi.id. A subclass writes one metamodel through these hooks and the process* helpers. When the
 * hooks of a generated writer report that they are not supported, the objects are written from
 * the MDF metaclass info instead: data attributes as XML attributes, links as reference
 * attributes, composite children nested below an element named by their role.
 */
public abstract class XMI11WriterSAX2 extends XMIWriter
{
    private static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

    protected MDFOutermostPackage repository;

    private XMLWriter dw;

    /** the attributes of the element whose content is being written */
    private AttributesImpl currentAttributes;

    /** true while writing with the metaclass info, because the hooks are not supported */
    private boolean hooksRetired;

    public XMI11WriterSAX2()
    {
    }

    // ---------------------------------------------------------------- entry points

    @Override
    public void write(MDFOutermostPackage op, String filename)
    {
        try (OutputStream os = new FileOutputStream(filename))
        {
            write(op, os);
        }
        catch (IOException e)
        {
            throw new RuntimeException("XMI 1.1 could not be written to " + filename, e);
        }
    }

    @Override
    public void write(MDFOutermostPackage op, OutputStream os)
    {
        write(op, op.getRoots(), os);
    }

    @Override
    public void write(OutputStream outputStream, RefPackage modelPackage)
    {
        write((MDFOutermostPackage) modelPackage.refOutermostPackage(), outputStream);
    }

    /**
     * Writes the given objects, with their composite children, as the top level of XMI.content.
     */
    @Override
    public void write(OutputStream outputStream, Collection objects)
    {
        if (!objects.isEmpty())
        {
            write(((MDFObject) objects.iterator().next()).mdfGetOutermostPackage(), objects, outputStream);
        }
    }

    private void write(MDFOutermostPackage op, Collection objects, OutputStream os)
    {
        repository = op;
        hooksRetired = false;
        dw = new XMLWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        try
        {
            for (String[] ns : forceNSInfo())
            {
                dw.forceNSDecl(ns[1], ns[0]);
            }
            dw.startDocument();
            AttributesImpl xmiAttrs = new AttributesImpl();
            xmiAttrs.addAttribute("", "xmi.version", "xmi.version", "CDATA", "1.1");
            dw.startElement("", "XMI", "XMI", xmiAttrs);
            dw.startElement("", "XMI.header", "XMI.header", NO_ATTRIBUTES);
            fillXMIHeader();
            dw.endElement("", "XMI.header", "XMI.header");
            dw.startElement("", "XMI.content", "XMI.content", NO_ATTRIBUTES);
            for (Object o : objects)
            {
                processElement((MDFObject) o);
            }
            if (!hooksRetired)
            {
                processAssociations();
            }
            dw.endElement("", "XMI.content", "XMI.content");
            dw.endElement("", "XMI", "XMI");
            dw.endDocument();
        }
        catch (SAXException e)
        {
            throw new RuntimeException("XMI 1.1 could not be written", e);
        }
    }

    protected XMLWriter getDw()
    {
        return dw;
    }

    /**
     * Writes an element for the object, its attributes and its content.
     */
    protected void processElement(MDFObject mdfObject) throws SAXException
    {
        String[] names = new String[] { "", null };
        if (!hooksRetired)
        {
            try
            {
                getElementName(mdfObject.mdfGetInterfaceClass(), names);
            }
            catch (UnsupportedOperationException e)
            {
                hooksRetired = true;
            }
        }
        if (names[1] == null)
        {
            names[0] = "";
            names[1] = mdfObject.mdfGetClass().mdfGetMofName();
        }
        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", "xmi.id", "xmi.id", "ID", mdfObject.getXMIID());
        if (hooksRetired)
        {
            collectAttributesByMetaInfo(mdfObject, attributes);
        }
        else
        {
            collectAttributes(mdfObject, attributes);
        }

        dw.startElement(names[0], names[1], "", attributes);
        AttributesImpl outerAttributes = currentAttributes;
        currentAttributes = attributes;
        if (hooksRetired)
        {
            processContentByMetaInfo(mdfObject);
        }
        else
        {
            processContentAsElements(mdfObject);
        }
        currentAttributes = outerAttributes;
        dw.endElement(names[0], names[1], "");
    }

    // ---------------------------------------------------------------- hooks of a metamodel writer

    /**
     * Sets names[0] to the namespace URI and names[1] to the element name of objects of mdfType.
     * Here: no namespace and the MOF name of the class.
     */
    public void getElementName(Class mdfType, String[] names)
    {
        names[0] = "";
        names[1] = repository.getMetaObjectProxyFromInterface(mdfType).mdfGetMofName();
    }

    /**
     * Adds the values written as XML attributes of the object's element.
     */
    protected void collectAttributes(MDFObject mdfObject, AttributesImpl attributes) throws SAXException
    {
        collectAttributesByMetaInfo(mdfObject, attributes);
    }

    /**
     * Writes the content of the object's element.
     */
    protected void processContentAsElements(MDFObject mdfObject) throws SAXException
    {
        processContentByMetaInfo(mdfObject);
    }

    /**
     * Writes links that are not written with their objects, after all objects. Here: none, links
     * are written as reference attributes of their objects.
     */
    protected void processAssociations() throws SAXException
    {
    }

    /**
     * Returns the XMI label of an enumeration constant.
     */
    protected String getValueForEnum(Object value)
    {
        return value.toString();
    }

    /**
     * Returns the {prefix, namespace URI} pairs declared on the XMI element.
     */
    protected String[][] forceNSInfo()
    {
        return new String[0][];
    }

    /**
     * Writes the content of XMI.header: the metamodel name and version of the repository.
     */
    protected void fillXMIHeader() throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "xmi.name", "xmi.name", "CDATA", String.valueOf(repository.mdfGetModelName()));
        attrs.addAttribute("", "xmi.version", "xmi.version", "CDATA", String.valueOf(repository.mdfGetModelVersion()));
        dw.startElement("", "XMI.metamodel", "XMI.metamodel", attrs);
        dw.endElement("", "XMI.metamodel", "XMI.metamodel");
    }

    /**
     * Returns the attribute values of the object by qualified attribute name, as strings. Here: the
     * attributes every MDF object has.
     */
    public Map getAttributes(MDFObject mdfObject) throws SAXException
    {
        Map attrs = new HashMap();
        attrs.put("ru.jallezo.mdf.ext.MDFObject.globalWorkingDirectory", mdfObject.getGlobalWorkingDirectory());
        attrs.put("ru.jallezo.mdf.ext.MDFObject.personalWorkingDirectory", mdfObject.getPersonalWorkingDirectory());
        attrs.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", mdfObject.getNameUniquenessSuffix());
        return attrs;
    }

    /**
     * Returns the rich text values of the object by attribute name; a null value only if
     * includeEmptyAttributes is set.
     */
    public Map<String, MDFRichText> getMDFRichTextAttributes(MDFObject mdfObject, boolean includeEmptyAttributes) throws SAXException
    {
        Map<String, MDFRichText> result = new HashMap<String, MDFRichText>();
        if (mdfObject.mdfGetOutermostPackage().supportsFeatureInfo())
        {
            for (MDFAttributeInfo info : mdfObject.mdfGetClass().mdfGetAttributeInfos())
            {
                if (MDFRichText.class.isAssignableFrom(info.getFeatureType()))
                {
                    Object value = mdfObject.mdfGetValue(info.getName());
                    if (value != null || includeEmptyAttributes)
                    {
                        result.put(info.getName(), (MDFRichText) value);
                    }
                }
            }
        }
        return result;
    }

    protected String getStringValue(Object value)
    {
        return MDFObjectUtil.getStringValue(value);
    }

    /**
     * Reports a value of a data type that XMI 1.1 writing does not support; the value is left out.
     */
    protected void unsupportedDataType(String typeName)
    {
        Log.warning("XMI 1.1: values of data type " + typeName + " are not written");
    }

    // ---------------------------------------------------------------- values as XML attributes

    protected void processString(AttributesImpl attributes, String name, String value)
    {
        if (value != null)
        {
            attributes.addAttribute("", name, name, "CDATA", value);
        }
    }

    protected void processBoolean(AttributesImpl attributes, String name, boolean value)
    {
        attributes.addAttribute("", name, name, "CDATA", String.valueOf(value));
    }

    protected void processInt(AttributesImpl attributes, String name, int value)
    {
        attributes.addAttribute("", name, name, "CDATA", String.valueOf(value));
    }

    protected void processEnum(AttributesImpl attributes, String name, Object value)
    {
        if (value != null)
        {
            attributes.addAttribute("", name, name, "CDATA", getValueForEnum(value));
        }
    }

    protected void processReference(AttributesImpl attributes, String name, Object value)
    {
        if (value != null)
        {
            attributes.addAttribute("", name, name, "IDREFS", ((RefObject) value).getXMIID());
        }
    }

    protected void processReferenceList(AttributesImpl attributes, String name, Collection values)
    {
        if (values != null && !values.isEmpty())
        {
            attributes.addAttribute("", name, name, "IDREFS", idrefs(values));
        }
    }

    private static String idrefs(Iterable<?> values)
    {
        StringBuilder ids = new StringBuilder();
        for (Object o : values)
        {
            if (ids.length() > 0)
            {
                ids.append(' ');
            }
            ids.append(((RefObject) o).getXMIID());
        }
        return ids.toString();
    }

    // ---------------------------------------------------------------- values as elements

    /**
     * A value in element form is left out when the element already carries it as an attribute
     * named by the feature part of name ("Type.feature").
     */
    private boolean writtenAsAttribute(String name)
    {
        return currentAttributes != null && currentAttributes.getIndex(name.substring(name.lastIndexOf('.') + 1)) >= 0;
    }

    private void textElement(String uri, String name, String text) throws SAXException
    {
        dw.startElement(uri, name, "", NO_ATTRIBUTES);
        dw.characters(text);
        dw.endElement(uri, name, "");
    }

    private void xmiValueElement(String uri, String name, String value) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "xmi.value", "xmi.value", "CDATA", value);
        dw.startElement(uri, name, "", attrs);
        dw.endElement(uri, name, "");
    }

    protected void stringValueAsElement(String uri, String name, String value) throws SAXException
    {
        if (value != null && !writtenAsAttribute(name))
        {
            textElement(uri, name, value);
        }
    }

    protected void intValueAsElement(String uri, String name, int value) throws SAXException
    {
        if (!writtenAsAttribute(name))
        {
            textElement(uri, name, String.valueOf(value));
        }
    }

    protected void booleanValueAsElement(String uri, String name, boolean value) throws SAXException
    {
        if (!writtenAsAttribute(name))
        {
            xmiValueElement(uri, name, String.valueOf(value));
        }
    }

    protected void enumValueAsElement(String uri, String name, Object value) throws SAXException
    {
        if (value != null && !writtenAsAttribute(name))
        {
            xmiValueElement(uri, name, getValueForEnum(value));
        }
    }

    /**
     * Writes the reference as an element holding an element of typeName with the xmi.idref.
     */
    protected void refValueAsElement(String uri, String name, String typeName, Object value) throws SAXException
    {
        if (value != null && !writtenAsAttribute(name))
        {
            dw.startElement(uri, name, "", NO_ATTRIBUTES);
            idrefElement(uri, typeName, (RefObject) value);
            dw.endElement(uri, name, "");
        }
    }

    protected void refListValuesAsElements(String uri, String name, String typeName, Collection values) throws SAXException
    {
        if (values != null && !values.isEmpty() && !writtenAsAttribute(name))
        {
            dw.startElement(uri, name, "", NO_ATTRIBUTES);
            for (Object o : values)
            {
                idrefElement(uri, typeName, (RefObject) o);
            }
            dw.endElement(uri, name, "");
        }
    }

    private void idrefElement(String uri, String typeName, RefObject value) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "xmi.idref", "xmi.idref", "IDREF", value.getXMIID());
        dw.startElement(uri, typeName, "", attrs);
        dw.endElement(uri, typeName, "");
    }

    /**
     * Writes the owned objects, each with its content, nested in one element named name.
     */
    protected void processOwnedElements(String uri, String name, String qname, Collection elements) throws SAXException
    {
        if (elements != null && !elements.isEmpty())
        {
            dw.startElement(uri, name, qname, NO_ATTRIBUTES);
            for (Object o : elements)
            {
                processElement((MDFObject) o);
            }
            dw.endElement(uri, name, qname);
        }
    }

    /**
     * Writes the strings as XMI.any items of one element named name.
     */
    protected void processStringCollection(String uri, String name, String qname, Collection strings) throws SAXException
    {
        if (strings != null && !strings.isEmpty())
        {
            createStartFieldElement(uri, name, qname);
            for (Object s : strings)
            {
                createStartFieldElement("", "XMI.any", "XMI.any");
                dw.characters(s instanceof RefEnum ? getValueForEnum(s) : getStringValue(s));
                createEndFieldElement("", "XMI.any", "XMI.any");
            }
            createEndFieldElement(uri, name, qname);
        }
    }

    protected void createStartFieldElement(String uri, String name, String qname) throws SAXException
    {
        dw.startElement(uri, name, qname, NO_ATTRIBUTES);
    }

    protected void createEndFieldElement(String uri, String name, String qname) throws SAXException
    {
        dw.endElement(uri, name, qname);
    }

    /**
     * Writes one field of a struct as an XMI.field element.
     */
    protected void processField(Object value) throws SAXException
    {
        textElement("", "XMI.field", value instanceof RefEnum ? getValueForEnum(value) : String.valueOf(value));
    }

    // ---------------------------------------------------------------- writing by metaclass info

    private void collectAttributesByMetaInfo(MDFObject mdfObject, AttributesImpl attributes) throws SAXException
    {
        for (MDFAttributeInfo info : mdfObject.mdfGetClass().mdfGetAttributeInfos())
        {
            Object value = info.isVolatile() ? null : mdfObject.mdfGetValue(info.getName());
            if (value == null || value instanceof Collection)
            {
                continue;
            }
            if (value instanceof RefStruct || value instanceof MDFRichText)
            {
                unsupportedDataType(value.getClass().getName());
            }
            else if (value instanceof RefEnum)
            {
                processEnum(attributes, info.getName(), value);
            }
            else
            {
                processString(attributes, info.getName(), getStringValue(value));
            }
        }
        for (Iterator<MDFReference> it = mdfObject.mdfCreateReferenceIterator(MDFReferenceIteratorKind.ALL_ASSOCIATIONS); it.hasNext();)
        {
            MDFReference ref = it.next();
            if (ref.iterator().hasNext())
            {
                attributes.addAttribute("", ref.getRoleName(), ref.getRoleName(), "IDREFS", idrefs(ref));
            }
        }
    }

    private void processContentByMetaInfo(MDFObject mdfObject) throws SAXException
    {
        MDFClass mdfClass = mdfObject.mdfGetClass();
        String prefix = mdfClass.mdfGetMofName() + ".";
        for (MDFAttributeInfo info : mdfClass.mdfGetAttributeInfos())
        {
            Object value = info.isVolatile() ? null : mdfObject.mdfGetValue(info.getName());
            if (value instanceof Collection)
            {
                processStringCollection("", prefix + info.getName(), "", (Collection) value);
            }
        }
        for (Iterator<MDFReference> it = mdfObject.mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN); it.hasNext();)
        {
            MDFReference ref = it.next();
            if (ref.iterator().hasNext())
            {
                dw.startElement("", prefix + ref.getRoleName(), "", NO_ATTRIBUTES);
                for (MDFObject child : ref)
                {
                    processElement(child);
                }
                dw.endElement("", prefix + ref.getRoleName(), "");
            }
        }
    }
}
