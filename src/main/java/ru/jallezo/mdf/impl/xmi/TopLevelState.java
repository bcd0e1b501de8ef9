/*
 * Root parse state. It reacts only to a start tag whose local name is XMI: it creates an XMIState,
 * makes it the reader's current state and pushes it as its child. Any end tag pops. cleanup clears
 * the parent link and children so the instance can be reused.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class TopLevelState extends State {
    public TopLevelState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public TopLevelState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        if ("XMI".equals(name)) {
            State s = new XMIState(sax2);
            sax2.setState(s);
            push(s);
        }
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        pop();
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        return this;
    }
}
