/*
 * Adapts the generic marker-attribute parser to JMI model tags, whose values are read as plain
 * strings. Callers use the static parseTag, which reuses one lazily created parser.
 */
package ru.jallezo.mdf.generator.markerattributes;

import java.util.Collection;

import javax.jmi.model.Tag;

public class MofMarkerAttributeTagParser extends
                                                 AbstractMarkerAttributesTagParser<Tag, Object>
{

    /**
     * Created on the first parseTag call. The check and assignment are not synchronized.
     */
    private static MofMarkerAttributeTagParser instance;

    public static GenMarkerAttributeTag<Tag> parseTag(Tag classTag)
    {
        if (instance == null)
        {
            instance = new MofMarkerAttributeTagParser();
        }
        return instance.parseMarkerAttributeTag(classTag);
    }

    @Override
    protected String getTagID(Tag tag)
    {
        return tag.getTagId();
    }

    @Override
    protected Collection<Object> getTagValues(Tag tag)
    {
        return tag.getValues();
    }

    @Override
    protected String getName(Object v)
    {
        // Assumes every JMI tag value is a String; any other type throws ClassCastException.
        return (String) v;
    }
}
