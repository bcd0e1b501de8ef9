/*
 * Builds the contained objects of a composition property. Each child element becomes an MDFObject,
 * its id is registered, its attributes are applied and an element state is opened for it. Finished
 * children come back through add2ContentCol. The end tag commits them to the owning object
 * according to colKind and returns control to the upper state. pop differs from the base class:
 * each child state it removes is handed back to the reader.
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

public class XMICompositionState extends XMIElementContentState {
    private String propName = null;
    /**
     * -1 until setColKind is called; any value outside 0 to 3 makes commitValues store nothing.
     */
    public int colKind = -1;
    private Collection contents = new ArrayList();

    public void setColKind(int k) {
        colKind = k;
    }

    public void setPropName(String s) {
        propName = s;
    }

    public String getPropName() {
        return propName;
    }

    public XMICompositionState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMICompositionState() {
        super();
    }

    public void add2ContentCol(Object e) {
        this.contents.add(e);
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {
        MDFObject e = sax2.createMDFObject(namesp, name);
        if (e != null) {
            putElement(e, atts.getValue("xmi.id"));
            sax2.processElementAttributes(e, atts);
            sax2.createElementState(e);
        }
    }

    public void endElement(String namesp, String name, String qname) throws SAXException {
        commitValues();
        this.pop();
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
                    // The field itself is replaced by the set, so duplicates are dropped and any
                    // later add2ContentCol call adds to that set.
                    contents = new HashSet(contents);
                    e.mdfSetValue(propName, contents);
                    break;
                case 2:
                    Object o = ((List) contents).get(0);
                    e.mdfSetValue(propName, o);
                    break;
                case 3:
                    e.mdfSetValue(propName, contents);
                    break;
            }
        }
    }

    public void pop() {
        if (stack.size() != 0) {
            // Every child on the stack must be an XMIElementState for this cast; the removed child
            // is passed to the reader's insertElementState.
            XMIElementState s = (XMIElementState) stack.remove(stack.size() - 1);
            sax2.insertElementState(s);
        } else {
            // With no children left, the parent is popped; there is no null check, so outer must
            // be set.
            outer.getUpperState();
            outer.pop();
        }

    }
}
