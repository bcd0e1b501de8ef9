/*
 * Sets a boolean attribute on the parent element's object. The value comes from a preset XMI value
 * or, failing that, from the element's text. The result either replaces the attribute's value or
 * is added to the collection the attribute already holds. Control then returns to the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMISimpleAttrBooleanState extends State {
    private StringBuffer buf = new StringBuffer();
    private String xmiValue = null;
    private boolean isSingle = true;
    private String attrName = null;

    public void setAttrName(String s) {
        attrName = s;
    }

    public void setIsSingle(boolean b) {
        isSingle = b;
    }

    public XMISimpleAttrBooleanState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public void setXmiValue(String s) {
        xmiValue = s;
    }

    public XMISimpleAttrBooleanState() {
        super();
    }

    public void startElement(String namesp, String name, String
            qname, Attributes atts) throws SAXException {

    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        XMIElementState outer = (XMIElementState) this.outer;
        Object o = null;
        // A preset xmiValue takes precedence over element text. new Boolean(String) yields true
        // only for true in any letter case, so an empty body or text with whitespace, such as "
        // true", gives false.
        if (xmiValue != null) {
            Boolean b = new Boolean(xmiValue);
            o = b;
        } else {
            Boolean b = new Boolean(buf.toString());
            o = b;
        }
        // In the multi-valued case, the attribute must already hold a Collection, and the value is
        // added to it in place.
        if (isSingle) {
            outer.element.mdfSetValue(attrName, o);
        } else {
            ((Collection) (outer.element.mdfGetValue(attrName))).add(o);
        }
        pop();
        sax2.setState(getUpperState());
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        buf.append(ch, start, length);
    }

    /**
     * Restores isSingle to true and clears the buffer and preset value so a reused instance starts
     * fresh.
     */
    protected State cleanup() {
        outer = null;
        stack.clear();
        attrName = null;
        buf.delete(0, buf.length());
        isSingle = true;
        xmiValue = null;
        return this;
    }
}
