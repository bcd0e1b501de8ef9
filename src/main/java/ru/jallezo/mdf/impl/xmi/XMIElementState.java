/*
 * Parse state bound to one MDFObject. Each nested start tag is routed to the reader's
 * createStateByName to open the matching property state. On its own end tag, the object is handed
 * to the parent through add2ContentCol, unless the parent is a content or reference-as-element
 * state. pop drops the newest child or else pops the parent.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIElementState extends State {
    public MDFObject element = null;

    public void bindObject(MDFObject e) {
        element = e;
    }


    public XMIElementState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIElementState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        sax2.createStateByName(namesp, name, atts);
    }

    /**
     * A parent that is neither XMIContentState nor XMIRefAsElemState must be an
     * XMIElementContentState, or the cast throws ClassCastException.
     */
    public void endElement(String namesp, String name, String qname) throws SAXException {
        if (outer instanceof XMIContentState || outer instanceof XMIRefAsElemState) {
            pop();
            sax2.setState(getUpperState());
        } else {
            ((XMIElementContentState) outer).add2ContentCol(element);
            pop();
            sax2.setState(getUpperState());
        }
    }

    public void pop() {
        if (stack.size() != 0) {
            stack.remove(stack.size() - 1);
        } else {
            outer.getUpperState();
            outer.pop();
        }
    }

}
