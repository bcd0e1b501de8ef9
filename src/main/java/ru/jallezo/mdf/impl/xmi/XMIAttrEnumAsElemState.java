/*
 * Reads an enum-typed attribute written as an element, in one of two forms. If any child element
 * appears, the objects built from the children are collected and the first one is stored.
 * Otherwise the text of the element is buffered and turned into an enum value by the reader. In
 * both cases, the end tag writes the result to the owning object's attrName and returns control to
 * the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIAttrEnumAsElemState extends XMIElementContentState {
    /**
     * Created lazily on the first add2ContentCol call, so it stays null when no child object was
     * handed back.
     */
    private Collection values = null;
    private StringBuffer buf = new StringBuffer();
    private boolean inChildElement = false;
    private String attrName = null;
    private Class enumClass = null;

    public void setEnumClass(Class e) {
        enumClass = e;
    }

    public void setAttrName(String s) {
        attrName = s;
    }

    public XMIAttrEnumAsElemState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIAttrEnumAsElemState() {
        super();
    }

    public void add2ContentCol(Object e) {
        if (values == null) {
            values = new ArrayList();
        }
        values.add(e);
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        // Once any child start tag is seen, text is no longer buffered and endElement takes the
        // child-object path.
        inChildElement = true;
        XMIElementState outer = (XMIElementState) this.outer;
        MDFObject e = sax2.createMDFObject(namesp, name);
        if (e != null) {
            putElement(e, atts.getValue("xmi.id"));
            sax2.processElementAttributes(e, atts);
            sax2.createElementState(e);
        }
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        // On the child path, only the first collected object is stored. On the text path, all
        // buffered characters, including any whitespace, are passed with enumClass to getEnumValue
        // and the result is stored.
        if (inChildElement == true) {
            ((XMIElementState) outer).element.mdfSetValue(attrName, ((List) values).get(0));
            pop();
            sax2.setState(getUpperState());
        } else {
            ((XMIElementState) outer).element.mdfSetValue(attrName, sax2.getEnumValue(enumClass, buf.toString()));
            pop();
            sax2.setState(getUpperState());
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        if (inChildElement == false) {
            buf.append(ch, start, length);
        }
    }

    /**
     * Clears the buffer, the collected values and the child flag so a reused instance starts on
     * the text path.
     */
    protected State cleanup() {
        outer = null;
        stack.clear();
        attrName = null;
        buf.delete(0, buf.length());
        values = null;
        enumClass = null;
        inChildElement = false;
        return this;
    }

}
