/*
 * Writes an XML document as text to a Writer, one SAX-style call at a time: startDocument, then
 * nested startElement, characters and endElement calls, then endDocument. A start tag is left open
 * until the next call shows whether the element is empty or has content. A stack of per-element
 * states decides whether an end tag goes on its own indented line. Each IOException from the
 * Writer is rethrown as SAXException.
 */
package ru.jallezo.mdf.impl.xmi.writers;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serializes SAX-style events as indented XML text. Elements holding only text stay on one line;
 * an element with child elements gets each child on its own line. Namespace prefixes are forced
 * with forceNSDecl and declared on the root element; an element given with an empty qualified
 * name is written with the prefix bound to its URI.
 */
public class XMLWriter {
    /**
     * Content seen so far in the current element: NOTHING before any, ELEMENT once a child element
     * starts, DATA once text is written; only ELEMENT puts the end tag on a new line.
     */
    private static final int NOTHING = 0;
    private static final int ELEMENT = 1;
    private static final int DATA = 2;

    private final Writer out;
    /**
     * Insertion-ordered, so the root's xmlns attributes follow the order of forceNSDecl calls; a
     * repeated URI gets the new prefix but keeps its place.
     */
    private final Map<String, String> uri2prefix = new LinkedHashMap<String, String>();
    /**
     * Number of open elements, and also the indent level at two spaces per level.
     */
    private int depth = 0;
    private int state = NOTHING;
    /**
     * States of the enclosing elements, pushed in startElement and popped in endElement; it is
     * empty at document level, so closeStartTag leaves that level's state at NOTHING.
     */
    private final ArrayList<Integer> stateStack = new ArrayList<Integer>();
    private boolean openStartTag = false;

    public XMLWriter(Writer out) {
        this.out = out;
    }

    /**
     * Declarations are written only on an element started at depth 0, so a call made after the
     * root has started changes names but declares nothing.
     */
    public void forceNSDecl(String uri, String prefix) {
        uri2prefix.put(uri, prefix);
    }

    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public void endDocument() throws SAXException {
        write("\n");
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Closes the parent's start tag and marks the parent ELEMENT before its state is saved.
        closeStartTag();
        stateStack.add(state);
        state = NOTHING;
        write("\n");
        // A grandchild of the root starts at depth 2, so it gets four spaces.
        indent();
        write("<" + name(uri, localName, qName));
        if (depth == 0) {
            for (Map.Entry<String, String> ns : uri2prefix.entrySet()) {
                write(" xmlns:" + ns.getValue() + "=\"" + escape(ns.getKey(), true) + "\"");
            }
        }
        for (int i = 0; i < atts.getLength(); i++) {
            write(" " + name(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)) + "=\"" + escape(atts.getValue(i), true) + "\"");
        }
        openStartTag = true;
        depth++;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decremented first so the end tag is indented like its start tag.
        depth--;
        // Nothing arrived since the start tag: startElement then endElement for x gives <x/>.
        if (openStartTag) {
            // no content at all: an empty element
            write("/>");
            openStartTag = false;
        } else {
            // Once any text was written the state stays DATA, so the end tag follows the text
            // directly, as in <a>text</a>.
            if (state == ELEMENT) {
                write("\n");
                indent();
            }
            write("</" + name(uri, localName, qName) + ">");
        }
        state = stateStack.remove(stateStack.size() - 1);
    }

    public void characters(String s) throws SAXException {
        closeStartTag();
        // Later child elements never reset DATA, because closeStartTag only upgrades NOTHING.
        state = DATA;
        write(escape(s, false));
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        characters(new String(ch, start, length));
    }

    private void closeStartTag() throws SAXException {
        if (openStartTag) {
            write(">");
            openStartTag = false;
        }
        if (!stateStack.isEmpty() && state == NOTHING) {
            state = ELEMENT;
        }
    }

    private String name(String uri, String localName, String qName) {
        // An explicit qName wins; otherwise the prefix bound to uri is added, so uri bound to x
        // with local name a gives x:a, and an unbound or null uri gives just a.
        if (qName != null && qName.length() > 0) {
            return qName;
        }
        String prefix = uri == null ? null : uri2prefix.get(uri);
        return prefix == null ? localName : prefix + ":" + localName;
    }

    private void indent() throws SAXException {
        for (int i = 0; i < depth; i++) {
            write("  ");
        }
    }

    /**
     * In attribute values, quotes, newlines and tabs become references, since XML parsers turn
     * literal newlines and tabs there into spaces; carriage returns are referenced everywhere.
     */
    private static String escape(String s, boolean inAttribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
                case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void write(String s) throws SAXException {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
