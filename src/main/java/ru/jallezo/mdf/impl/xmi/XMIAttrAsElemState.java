/*
 * Collects the objects built from the child elements of a property element and stores them on the
 * owning object. Each child start tag creates an MDFObject, registers its xmi.id, applies its
 * attributes and opens an element state for it. That element state later hands the finished object
 * back through add2ContentCol. On the property's own end tag, commitValues writes the collected
 * list to the owner in the form chosen by colKind, and control then returns to the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIAttrAsElemState extends XMIElementContentState {
    private String propName = null;
    /**
     * Selects the stored form: 0 and 3 store the list itself, 1 stores a HashSet copy, and 2
     * stores the first item alone; any other value stores nothing.
     */
    public int colKind = 0;
    private Collection contents = new ArrayList();

    public void setColKind(int k) {
        colKind = k;
    }

    public void setPropName(String s) {
        propName = s;
    }

    public XMIAttrAsElemState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIAttrAsElemState() {
        super();
    }

    public void add2ContentCol(Object e) {
        contents.add(e);
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        XMIElementState outer = (XMIElementState) this.outer;
        MDFObject e = sax2.createMDFObject(namesp, name);
        // A null result from createMDFObject skips registration and state creation for that child.
        if (e != null) {
            putElement(e, atts.getValue("xmi.id"));
            sax2.processElementAttributes(e, atts);
            sax2.createElementState(e);
        }
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        XMIElementState outer = (XMIElementState) this.outer;
        // commitValues reads the owner from outer, which must be an XMIElementState for any value
        // to be set.
        commitValues();
        pop();
        sax2.setState(getUpperState());
    }

    private void commitValues() {
        if (outer instanceof XMIElementState) {
            MDFObject e = ((XMIElementState) outer).element;
            switch (colKind) {
                case 0:
                    e.mdfSetValue(propName, contents);
                    break;
                case 1:
                    e.mdfSetValue(propName, new HashSet(contents));
                    break;
                case 2:
                    // With colKind 2 only the first collected item is stored; an empty list makes
                    // get(0) throw IndexOutOfBoundsException.
                    Object o = ((List) contents).get(0);
                    e.mdfSetValue(propName, o);
                    break;
                case 3:
                    e.mdfSetValue(propName, contents);
                    break;
            }
        }
    }

    /**
     * Resets colKind to 0, empties contents and clears the property name so the instance can be
     * reused.
     */
    protected State cleanup() {
        outer = null;
        stack.clear();
        colKind = 0;
        contents.clear();
        propName = null;
        return this;
    }
}
