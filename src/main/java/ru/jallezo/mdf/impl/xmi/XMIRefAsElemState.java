/*
 * Collects the xmi.idref values of the reference elements nested in a property element. On the
 * property's closing tag, it passes them to the reader's referenceSetting as one space-separated
 * attribute named refName on the owning object. Nesting is tracked with a counter rather than by
 * element name.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIRefAsElemState extends State {
    private StringBuffer refIds = new StringBuffer();
    private String refName = null;

    public void setRefName(String s) {
        refName = s;
    }

    public XMIRefAsElemState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIRefAsElemState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        String idref = atts.getValue("", "xmi.idref");
        // Each idref is prefixed with a space; for example, refs a then b give " a b". A start tag
        // with no xmi.idref appends the text null.
        refIds.append(" " + idref);
        nestingDepth++;
    }

    /**
     * Starts at 1 for the property element that is already open, so it reaches 0 only on that
     * element's end tag. For refs a and b it goes 2, 1, 2, 1, 0.
     */
    private byte nestingDepth = 1;

    public void endElement(String namesp, String name, String qname) throws SAXException {
        nestingDepth--;
        if (nestingDepth == 0) {
            XMIElementState s = (XMIElementState) outer;
            MDFObject e = s.element;
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", refName, refName, "CDATA", refIds.toString());
            sax2.referenceSetting(e, atts);
            pop();
            sax2.setState(getUpperState());
        }
    }

    /**
     * Always pops the parent and leaves this state's own stack untouched.
     */
    public void pop() {
        outer.pop();
    }
}
