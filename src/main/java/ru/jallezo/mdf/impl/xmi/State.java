/*
 * Base for the SAX parse states: each state keeps its child states in stack and links to the state
 * it was pushed onto through outer. pop drops the newest child or, when there is none, pops the
 * parent instead. getUpperState returns the newest child, or climbs through the parents when the
 * stack is empty, and returns this at a childless root. Subclasses handle the element events and
 * register the objects they build in the reader's shared id2obj map.
 */
package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public abstract class State extends DefaultHandler {
	protected List stack = new ArrayList();
	protected XMI11ReaderSAX2 sax2 = null;
	protected State outer = null;

	public State() {
		super();
	}
	
	public State(XMI11ReaderSAX2 sax) {
		super();
		sax2 = sax;
	}

	public void setSAX2(XMI11ReaderSAX2 sax) {
		sax2 = sax;
	}

	/**
	 * The state this one was pushed onto, or null for a root.
	 */
	public State getParentState() {
		return outer;
	}

	public void push(State s) {
		s.outer = this;
		stack.add(s);
	}

	public void pop() {
		if (stack.size() != 0) {
			stack.remove(stack.size() - 1);
		} else if (outer != null) {
			outer.getUpperState();
			outer.pop();
		}
	}

	public abstract void startElement(String namesp, String name, String qname, Attributes atts) throws SAXException;

	public abstract void endElement(String namesp, String name, String qname) throws SAXException;

	protected State getUpperState() {
		State s = this;
		if (stack.size() != 0) {
			s = (State) stack.get(stack.size() - 1);
		} else {
			if (outer != null) {
				s = outer.getUpperState();
			}
		}
		return s;
	}

	protected void putElement(MDFObject e, String id) {
		if (id != null) {
			// A null id skips registration. A duplicate id aborts parsing with a RuntimeException,
			// although put has already stored the new object under that id.
			Object prevWithSameId = sax2.id2obj.put(id, e);
			if (prevWithSameId != null) {
				throw new RuntimeException("State:putElement() : there is another element with the same xmi.id;" + "  e = " + e + "; id = " + id);
			}
		}
	}
}
