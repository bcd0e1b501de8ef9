/*
 * Assembles a struct-typed attribute from its XMI.field elements. The text of each field is
 * collected in order. When a closing tag that is not XMI.field arrives, the reader builds a struct
 * of the class held by the parent XMIStructAttrState. That struct is then set on the grandparent
 * element's object under the parent's property name.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIFieldAttrState extends State {
    private StringBuffer buf = new StringBuffer();
    private List fields = new ArrayList();

    public XMIFieldAttrState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIFieldAttrState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        // Every start tag clears the buffer, so each field keeps only the text after its own start
        // tag.
        resetBuffer();
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        if ("XMI.field".equals(qname)) {
            fields.add(buf.toString());
        } else {
            // Requires a parent XMIStructAttrState whose own parent is an XMIElementState; the
            // field texts reach getStructObject in the order they appeared.
            MDFObject e = ((XMIElementState) (((XMIStructAttrState) outer).outer)).element;
            String w = ((XMIStructAttrState) outer).getPropName();
            Class structClass = ((XMIStructAttrState) outer).getStructClass();
            Object structObj = sax2.getStructObject(structClass, fields);
            e.mdfSetValue(w, structObj);
            // Both ancestors are popped, and the reader switches straight back to the element
            // state rather than going through getUpperState.
            outer.pop();
            outer.outer.pop();
            sax2.setState(outer.outer);
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        buf.append(ch, start, length);
    }

    private void resetBuffer() {
        buf.delete(0, buf.length());
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        resetBuffer();
        fields.clear();
        return this;
    }
}
