package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * State for the children of the XMI root element. XMI.content is read through an XMIContentState;
 * the header, extensions and any other child are skipped with their whole subtree.
 */
public class XMIState extends State {
    /**
     * Depth inside a skipped child; 0 means directly below the XMI element.
     */
    private int skipDepth = 0;

    public XMIState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        // Only an XMI.content directly below the XMI element starts content reading. One nested
        // inside a skipped child just deepens the skip.
        if (skipDepth == 0 && "XMI.content".equals(name)) {
            State s = new XMIContentState(sax2);
            sax2.setState(s);
            push(s);
        } else {
            skipDepth++;
        }
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        if (skipDepth > 0) {
            skipDepth--;
        } else {
            // the XMI element itself ends
            pop();
            // With skipDepth at 0 this end tag closes the XMI element, so control returns to the
            // enclosing state.
            sax2.setState(getUpperState());
        }
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        // Resetting the depth lets a reused instance start again directly below the XMI element.
        skipDepth = 0;
        return this;
    }
}
