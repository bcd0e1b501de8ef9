package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;

import java.io.IOException;
import java.io.Writer;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.Map;

/**
 * XML support class to create textual XMI.
 */
public class XMLSupport {
    
    /**
     * Buffer for leading spaces of the next tag.
     */
    private StringBuffer indentBuffer;

    /**
     * The indent for one level.
     */
    private String indentString;

    /**
     * An empty <code>String</code> constant.
     */
    private static String EMPTY_STRING = new String();

    /**
     * When true, each null attribute value replaced by a generated ID in appendOpenElement is
     * reported through the info log.
     */
    private boolean logNullAttributes;

    // -----------------------------------------------------------------------

    public XMLSupport(boolean logNullAttributes) {
        super();
        // The buffer must exist before any indent call; an instance starts at level zero with two
        // spaces per level.
        resetIndent();
        setIndentString("  ");
        this.logNullAttributes = logNullAttributes;
    }

    // -----------------------------------------------------------------------

    /**
     * Append an open XML tag and optional the given attributes if not
     * <code>null</code>. A <code>null</code> attribute value is replaced by
     * a generated ID.
     * 
     * @param writer is the writer to append the open tag and attributes.
     * @param tagName is the XML tag name of the open element.
     * @param attrMap is a map of the string attribute names to the
     *            stringizable values.
     * @param useIndent if a leading indention should be used or not.
     * @throws IOException 
     */
    public void appendOpenElement(final Writer writer,
                                  final String tagName,
                                  final Map<String,CharSequence> attrMap,
                                  final boolean useIndent) throws IOException {
        
        // The indent is written before the tag, and the level rises after the tag, so children of
        // this element land one level deeper.
        if (useIndent) {
            writer.write(getIndent());
        }
                
        writer.write('<');
        writer.write(tagName);
        if (attrMap != null) {
            for (Map.Entry<String, CharSequence> entry : attrMap.entrySet()) {
                String attrName = entry.getKey();
                CharSequence attrValue = entry.getValue();
                // The map key is kept, and the value becomes "GSUUID_" followed by a new UUID, so
                // every open element gets a value for each listed attribute.
                if (attrValue == null) {
                    
                    /* a missing value is replaced by an artificial ID */
                    attrValue = new StringBuilder("GSUUID_").append(
                    UUIDFactory.createUUID()).toString();
                   
                    if (logNullAttributes) {
                        Log.printInfoText("the attribute {0} has no value (=null) on tag {1} set to {2}", //$NON-NLS-1$
                                          new Object[] {attrName, tagName,
                                                        attrValue});
                    }
                }
                writer.write(' ');
                writer.write(attrName);
                writer.write('=');
                writer.write('"');
                // Attribute values are written as given, without xmlEscape; a quote or ampersand
                // inside a value reaches the output unchanged.
                writer.write(attrValue.toString());
                writer.write('"');
            }
        }
        writer.write('>');

        // The level is raised only when indenting; a matching appendCloseElement with useIndent
        // true is needed to lower it again.
        if (useIndent) {
            increaseIndent();
        }
    }

    // -----------------------------------------------------------------------

    /**
     * Append an XML close tag with optional indentation.
     * 
     * @param writer the writer to append the close tag.
     * @param tagName is the XML tag name of the open element.
     * @param useIndent if a leading indention should be used or not.
     * @throws IOException 
     */
    public void appendCloseElement(final Writer writer,
                                   final String tagName,
                                   final boolean useIndent) throws IOException {
        // The level is lowered before writing the indent so the close tag lines up with its open
        // tag.
        if (useIndent) {
            decreaseIndent();
        }

        if (useIndent) {
            writer.write(getIndent());
        }
        writer.write("</");
        writer.write(tagName);
        writer.write(">");
    }

    // -----------------------------------------------------------------------

    /**
     * Append an XML empty element with optional the given attributes if not
     * <code>null</code>.
     * 
     * @param writer is the writer to append the XML text.
     * @param tagName is the XML tag name of the element.
     * @param aAttrMap is a map of the string attribute names to the
     *            stringizable values.
     * @param useIndent if a leading indention should be used or not.
     * @throws IOException 
     */
    public void appendEmptyElement(final Writer writer,
                          final String tagName, 
                          final Map aAttrMap, 
                          final boolean useIndent) throws IOException {
        // Delegates with aEmptyForNull false, so a null value is not replaced by an empty string.
        appendEmptyElement(writer, tagName, false, aAttrMap, useIndent);
    }

    /**
     * Append an XML empty element with optional the given attributes if not
     * <code>null</code>.
     * 
     * @param writer is the writer to append the XML text.
     * @param aTagName is the XML tag name of the element.
     * @param aEmptyForNull specifies whether attributes having a
     *            <code>null</code> value are to be emitted with an empty
     *            value or not.
     * @param aAttrMap is a map of the string attribute names to the
     *            stringizable values.
     * @param useIndent if a leading indention should be used or not.
     * @throws IOException 
     */
    public void appendEmptyElement(final Writer writer,
                          final String aTagName,
                          final boolean aEmptyForNull,
                          final Map aAttrMap,
                          final boolean useIndent) throws IOException {
        // An empty element does not change the indent level, unlike appendOpenElement.
        if (useIndent) {
            writer.write(getIndent());
        }

        writer.write("<");
        writer.write(aTagName);
        if (aAttrMap != null) {
            Iterator aIter = aAttrMap.keySet().iterator();
            while (aIter.hasNext()) {
                String aName = (String) aIter.next();
                String aValue = (String) aAttrMap.get(aName);
                // When aEmptyForNull is false a null value goes on to writer.write(String), whose
                // behaviour on null depends on the writer.
                if ((aValue == null) && aEmptyForNull)
                    aValue = EMPTY_STRING;

                writer.write(' ');
                writer.write(aName);
                writer.write('=');
                writer.write('"');
                writer.write(aValue);
                writer.write('"');
            }
        }
        writer.write("/>");
    }

    // -----------------------------------------------------------------------

    /**
     * Append an XML element with a text value and optional the given
     * attributes if not <code>null</code>.
     * 
     * @param writer is the writer to append the XML text.
     * @param aTagName is the XML tag name of the element.
     * @param aAttrMap is a map of the <code>String</code> attribute names to
     *            the String values.
     * @param aValue is the raw value that is escaped before it is written.
     * @param useIndent if a leading indention should be used or not.
     * @throws IOException 
     */
    public void appendValueElement(final Writer writer,
                          final String aTagName,
                          final Map aAttrMap,
                          final String aValue,
                          final boolean useIndent) throws IOException {
        if (useIndent) {
            writer.write(getIndent());
        }

        writer.write('<');
        writer.write(aTagName);
        if (aAttrMap != null) {
            Iterator aIter = aAttrMap.keySet().iterator();
            while (aIter.hasNext()) {
                String aName = (String) aIter.next();
                String aValue2 = (String) aAttrMap.get(aName);
                writer.write(' ');
                writer.write(aName);
                writer.write('=');
                writer.write('"');
                writer.write(aValue2);
                writer.write('"');
            }
        }
        writer.write('>');
// Only the text content is escaped; the attribute values above are written as given, and a null
// aValue fails inside xmlEscape.
writer.write(xmlEscape(aValue));
        
        writer.write("</");
        writer.write(aTagName);
        writer.write('>');
    }

    // -----------------------------------------------------------------------
    
    /**
     * Escape the given string and return the result.
     * <p>
     * Markup characters, tab, line feed and carriage return are replaced by
     * entities. Characters from 0x7f on are written as numeric character
     * references. Surrogate code units and the remaining control characters
     * below 0x20 are skipped, and a warning is logged.
     * 
     * @param aStr is the string to escape.
     * @return the escaped string.
     */
    public static String xmlEscape(final String aStr) {
        
        // A null string is not accepted: isEmpty throws NullPointerException.
        if (aStr.isEmpty()) {
            return aStr;
        }
        
        final StringCharacterIterator aIter = new StringCharacterIterator(aStr);
        // Output is built per UTF-16 code unit, so a character outside the Basic Multilingual
        // Plane arrives as a surrogate pair and both halves are dropped below.
        final StringBuffer strb = new StringBuffer();

        char aChar = aIter.first();
        while (aChar != CharacterIterator.DONE) {
            switch (aChar) {
              case '<':
                strb.append("&lt;");
                break;

              case '>':
                strb.append("&gt;");
                break;

              case '&':
                strb.append("&amp;");
                break;

              case '\"':
                strb.append("&quot;");
                break;

              case '\t':
                // Tab, line feed and carriage return become character references so they survive
                // attribute-value normalisation; for example "a\nb" becomes "a&#xA;b".
                strb.append("&#x9;");
                break;

              case '\n':
                strb.append("&#xA;");
                break;

              case '\r':
                strb.append("&#xD;");
                break;

              case '\'':
                strb.append("&apos;");
                break;

              default:
                final int charInt = aChar;
                
                // Code units from 0x7F upward are written as decimal references; for example 'é'
                // (233) becomes "&#233;".
                if (charInt >= 0x007f) {
                    
                    /* surrogate code units are dropped */
                    if (charInt > 0xd7ff && charInt < 0xe000) {
                        Log.warning("removed invalid character that is not allowed in XML document: " + Integer.toHexString(charInt), new Object[0]);
                        break;
                    } else {
                        strb.append("&#");
                        strb.append(Integer.toString(charInt));
                        strb.append(';');
                        break;
                    }
                } else if (charInt <= 0x001f) {
                    
                    /* TODO Here Java a character has 16 bit and an UNICODE (5.2) code point can need 17 bit.
                     * So 32 bit most be used for a Java int variable, if you need it UTF-16 conform. */
                    Log.warning(Messages.getString("XMLSupport.specialCharacterRemoved") + Integer.toHexString(charInt), new Object[0]); //$NON-NLS-1$
                    break;
                } else {
                    // Everything from 0x20 to 0x7E other than the markup characters handled above
                    // is copied as is.
                    strb.append(aChar);
                }
            }
            aChar = aIter.next();
        }
        return strb.toString();
    }

    // -----------------------------------------------------------------------

    /**
     * Change the indent string for one new, higher level.
     * 
     * @param indentString The indentString to set.
     */
    public void setIndentString(String indentString) {
        this.indentString = indentString;
    }

    /**
     * Get the current indent string.
     * 
     * @return returns a string with as many indent as required.
     */
    public String getIndent() {
        return this.indentBuffer.toString();
    }

    /**
     * Increase the indent.
     */
    public void increaseIndent() {
        this.indentBuffer.append(indentString);
    }

    /**
     * Decrease the indent.
     */
    public void decreaseIndent() {
        // Removes exactly one indent string from the end; calling it at level zero gives a
        // negative start index and fails.
        this.indentBuffer
            .delete(indentBuffer.length() - indentString.length(),
                    indentBuffer.length());
    }
    
    /**
     * Reset the indent.
     */
    public void resetIndent() {
        // Level zero is an empty buffer.
        this.indentBuffer = new StringBuffer(""); //$NON-NLS-1$
    }

}
