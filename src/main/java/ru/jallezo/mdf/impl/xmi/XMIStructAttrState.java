package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A struct-valued attribute given as an element. Its XMI.field children are read by an
 * XMIFieldAttrState, which builds the struct and stores it under the property name in the
 * enclosing element. The parent must be an XMIElementState.
 */
public class XMIStructAttrState extends State {
    private String propName = null;
    private Class structClass = null;

    public XMIStructAttrState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIStructAttrState() {
        super();
    }

    public void setPropName(String s) {
        propName = s;
    }

    public String getPropName() {
        return propName;
    }

    public void setStructClass(Class c) {
        structClass = c;
    }

    public Class getStructClass() {
        return structClass;
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        // The first field hands over to the field state, which also sees this first field.
        State s = new XMIFieldAttrState(sax2);
        push(s);
        sax2.setState(s);
        // The field state is installed only after this element has started, so the start event is
        // passed on. Without it the first field would be lost.
        s.startElement(namesp, name, qname, atts);
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        // Only reached for a struct element without fields: nothing is stored.
        pop();
        // Any struct with fields ends inside the field state, so this path restores the enclosing
        // state without storing anything.
        sax2.setState(getUpperState());
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        // Clearing these keeps a reused instance from carrying the property name or struct class
        // of the previous struct.
        propName = null;
        structClass = null;
        return this;
    }
}
