/*
 * Parses one marker-attribute tag into a GenMarkerAttributeTag, leaving subclasses to say how to
 * read the tag ID, the tag's values and each value's text. Each value is a "name=value" string,
 * and the attribute named Marker supplies the name of the result object. Attributes seen before
 * Marker are buffered in a set and replayed through applyTagAttribute once the object exists.
 * Later attributes are applied to it directly. The parsed object is then linked back to the source
 * tag.
 */
package ru.jallezo.mdf.generator.markerattributes;

import vellavex.log.Log;
import vellavex.utilities.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

public abstract class AbstractMarkerAttributesTagParser<T, V>
{

    /**
     * Name des Markers
     */
    public static final String MARKER_ATTRIBUTE_MARKER              = "Marker";

    /**
     * Name einer MarkerAttributeUsage
     */
    public static final String MARKER_ATTRIBUTE_USAGE               = "Usage";

    /**
     * Inital Value
     */
    public static final String MARKER_ATTRIBUTE_INITIAL_VALUE       = "InitialValue";

    public static final String MARKER_ATTRIBUTE_RESET_ON_NEW        = "ResetOnNew";

    public static final String MARKER_ATTRIBUTE_PROPAGATE_TO_PARENT = "PropagateToParent";

    /**
     * Deutscher/Englischer Tag
     */
    public static final String NLS_DE                               = "NLS_DE";

    public static final String NLS_EN                               = "NLS_EN";
    
    /**
     * Returns null when the tag ID is not the marker-attribute tag name, or when no Marker entry
     * is found. Otherwise it returns the built object with its source tag set.
     */
    protected GenMarkerAttributeTag<T> parseMarkerAttributeTag(T tag) {
        GenMarkerAttributeTag<T> result = null;
        if(MDFTag.MARKER_ATTRIBUTE.getTagName().equals(getTagID(tag))) {
            // Markerattributes
            Collection<V> tagValues = getTagValues(tag);
            GenMarkerAttributeTag<T> markerAttributeTag = null;
            // Holds pairs that arrive before the Marker entry. Being a HashSet, it replays them in
            // no fixed order, and a repeated identical name=value pair is kept once.
            Set<Pair<String, String>> unprocessedTagAttributes = new HashSet<Pair<String, String>>();
            Iterator<V> iter = tagValues.iterator();
            while(iter.hasNext()) {
                V attribute = iter.next();
                String attributeString = getName(attribute);
                // Every value must contain '='. The name is the text before the first '=' and the
                // value is everything after it, so "NLS_DE=a=b" gives name NLS_DE and value "a=b".
                int firstEQSign = attributeString.indexOf("=");
                String attributeName = attributeString.substring(0, firstEQSign);
                String attributeValueString = attributeString.substring(firstEQSign + 1);
                // Eintragen, wenn markerAttributeTag-Objekt schon erstellt
                // Ansonsten zwischenspeichern
                if("Marker".equals(attributeName)) {
                    markerAttributeTag = new GenMarkerAttributeTag<T>(attributeValueString);
                    Iterator<Pair<String, String>> unprocessedIter = unprocessedTagAttributes.iterator();
                    while(unprocessedIter.hasNext()) {
                        Pair<String, String> unprocessedTagAttribute = unprocessedIter.next();
                        applyTagAttribute(unprocessedTagAttribute.getValue1(),
                                unprocessedTagAttribute.getValue2(), markerAttributeTag, tag);
                    }
                    // Skips the code below so the Marker entry itself is never buffered or passed
                    // to applyTagAttribute.
                    continue;
                }
                if(markerAttributeTag == null) {
                    unprocessedTagAttributes.add(new Pair<String, String>(attributeName, attributeValueString));
                }
                else {
                    applyTagAttribute(attributeName, attributeValueString, markerAttributeTag, tag);
                }
            }
            if(markerAttributeTag == null) {
                // The UUID is logged only when the tag is an MDFObject; otherwise null is logged
                // in its place.
                Log.errorMessage(
                        "Invalid marker attribute tag found uuid: {0}",
                        new Object[] {
                            tag instanceof MDFObject ? ((MDFObject) tag).getUUID()
                                    : null });
                return null;
            }
            result = markerAttributeTag;
        }
        
        if(result != null) {
            result.setMofTag(tag);
        }
        
        return result;
    }
    
    /**
     * Maps one attribute name onto the matching setter of the target object. Unknown names fall to
     * the default case and are ignored without a log entry.
     */
    private void applyTagAttribute(String attributeName, String attributeValueString,
            GenMarkerAttributeTag<T> markerAttributeTag, T tag)
    {
        switch(attributeName) {
            case "Usage":
                MarkerAttributeTag.MarkerAttributeUsage usage;
                try {
                    // The value is upper-cased before the enum lookup, so "read" would match a
                    // constant named READ. Any text that matches no constant ends in the warning
                    // below.
                    usage = MarkerAttributeTag.MarkerAttributeUsage
                            .valueOf(attributeValueString.toUpperCase());
                }
                catch(IllegalArgumentException e) {
                    usage = null;
                }
                if(usage != null) {
                    markerAttributeTag.addUsage(usage);
                }
                else {
                    Log.warning("Unkonwn usage for MarkerAttribute {0} " + "Usage: {1}", new Object[] { tag,
                            attributeValueString });
                }
                break;
            case "InitialValue":
                // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1"
                // or an empty value all give false. ResetOnNew and PropagateToParent below follow
                // the same rule.
                markerAttributeTag.setInitialValue(Boolean.parseBoolean(attributeValueString));
                break;
            case "ResetOnNew":
                markerAttributeTag.setResetOnNew(Boolean.parseBoolean(attributeValueString));
                break;
            case "PropagateToParent":
                markerAttributeTag.setPropagateToParent(Boolean.parseBoolean(attributeValueString));
                break;
            case "NLS_DE":
                markerAttributeTag.addNLS("de", attributeValueString);
                break;
            case "NLS_EN":
                markerAttributeTag.addNLS("en", attributeValueString);
                break;
            default:
                break;
        }
    }

    /**
     * Hook that returns the tag's identifier, which is compared with MDFTag.MARKER_ATTRIBUTE's tag
     * name.
     */
    protected abstract String getTagID(T tag);

    /**
     * Hook that returns the raw values. Each one is later turned into a "name=value" string by
     * getName.
     */
    protected abstract Collection<V> getTagValues(T tag);
    
    protected abstract String getName(V v);

}
