/*
 * Handles the children of a content element. A child that the reader can turn into an object is
 * registered and gets its own element state. Any other child is treated as an association: a new
 * XMIAssociationContentState is pushed, given the association class, and fed the same start tag.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIContentState extends State {
    public XMIContentState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIContentState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        MDFObject e = sax2.createMDFObject(namesp, name);
        if (e != null) {
            putElement(e, atts.getValue("xmi.id"));
            sax2.processElementAttributes(e, atts);
            sax2.createElementState(e);
        } else {
            State s = new XMIAssociationContentState(sax2);
            sax2.setState(s);
            push(s);
            ((XMIAssociationContentState) s).cls = sax2.getAssociationClass(namesp, name);
            // cls must be assigned before this replay, because the PRE_START step passes it to
            // processAssociationAttributes along with these attributes.
            s.startElement(namesp, name, qname, atts);
        }
    }

    /**
     * Pops on both sides of the state switch, so the reader moves to the upper state found after
     * the first pop.
     */
    public void endElement(String namesp, String name, String qname) throws SAXException {
        pop();
        sax2.setState(getUpperState());
        pop();
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        return this;
    }
}
