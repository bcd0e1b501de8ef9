/*
 * Reads one association element as a small state machine driven by type. The element holds the
 * association tag itself, then a first role that wraps an element carrying an xmi.idref, then a
 * second role wrapped the same way. Start tags move inward through the role and idref states, end
 * tags step back out, and the association's own end tag arrives in ASC_STATE. If the attribute
 * pass did not handle the association, the two role names and idrefs are handed to the reader as
 * synthetic attributes before the state unwinds and returns control to the upper state.
 */
package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMIAssociationContentState extends State {
    public Class cls = null;
    /**
     * Stays PRE_START until the association's own start tag is seen; only cleanup sets it back.
     */
    public int type = PRE_START;
    private String firstIdref = null;
    private String firstRoleName = null;
    private String secondIdref = null;
    private String secondRoleName = null;
    private boolean associationHandled = false;

    public static final int PRE_START = -1;
    public static final int ASC_STATE = 0;
    public static final int FIRST_ROLE_STATE = 1;
    public static final int SECOND_ROLE_STATE = 2;
    public static final int BETWEEN_IDREFS_STATE = 3;
    public static final int FIRST_IDREF_STATE = 4;
    public static final int SECOND_IDREF_STATE = 5;

    public XMIAssociationContentState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIAssociationContentState() {
        super();
    }

    public void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException {

        // Start tags that arrive in an idref or other unlisted state fall through the switch and
        // are ignored.
        switch (type) {
            case PRE_START:
                associationHandled = sax2.processAssociationAttributes(atts, cls);
                type = ASC_STATE;
                break;

            case ASC_STATE:
                type = FIRST_ROLE_STATE;
                // Keeps the text after the first dot; for example, qname Assoc.owner gives owner.
                // With no dot, indexOf returns -1, so the whole qname is kept.
                firstRoleName = qname.substring(qname.indexOf('.') + 1);
                break;

            case BETWEEN_IDREFS_STATE:
                type = SECOND_ROLE_STATE;
                secondRoleName = qname.substring(qname.indexOf('.') + 1);
                break;

            case FIRST_ROLE_STATE:
                type = FIRST_IDREF_STATE;
                firstIdref = atts.getValue("", "xmi.idref");
                break;

            case SECOND_ROLE_STATE:
                type = SECOND_IDREF_STATE;
                secondIdref = atts.getValue("", "xmi.idref");
                break;
        }

    }

    public void endElement(String namesp, String name, String qname) throws SAXException {

        switch (type) {
            case ASC_STATE:
                // Falls back to the collected role names and idrefs when the attribute pass
                // returned false; any of them is still null if that role or idref was never seen.
                if (associationHandled == false) {
                    AttributesImpl atts = new AttributesImpl();
                    atts.addAttribute("", firstRoleName, firstRoleName, "CDATA", firstIdref);
                    atts.addAttribute("", secondRoleName, secondRoleName, "CDATA", secondIdref);
                    sax2.processAssociationAttributes(atts, cls);
                }
                this.pop();
                sax2.setState(getUpperState());
                break;

            case FIRST_IDREF_STATE:
                type = FIRST_ROLE_STATE;
                break;

            case SECOND_IDREF_STATE:
                type = SECOND_ROLE_STATE;
                break;

            case FIRST_ROLE_STATE:
                type = BETWEEN_IDREFS_STATE;
                break;

            case SECOND_ROLE_STATE:
                type = ASC_STATE;
                break;
        }
    }

    protected State cleanup() {
        outer = null;
        stack.clear();
        cls = null;
        associationHandled = false;
        type = PRE_START;
        firstIdref = null;
        secondIdref = null;
        firstRoleName = null;
        secondRoleName = null;
        return this;
    }
}
