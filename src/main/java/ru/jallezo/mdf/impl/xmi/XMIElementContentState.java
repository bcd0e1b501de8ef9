/*
 * Abstract base for states that receive finished child objects from nested element states through
 * add2ContentCol.
 */
package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public abstract class XMIElementContentState extends State {
    public XMIElementContentState(XMI11ReaderSAX2 sax) {
        super(sax);
    }

    public XMIElementContentState() {
        super();
    }
    public abstract void add2ContentCol(Object e);
}
