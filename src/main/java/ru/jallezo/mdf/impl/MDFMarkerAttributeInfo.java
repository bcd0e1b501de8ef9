package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MarkerAttributeTag;

/**
 * Provides methods to retrieve information about an {@link ru.jallezo.mdf.ext.MDFAttribute MDF marker attribute}.
 */
public class MDFMarkerAttributeInfo extends MDFAttributeInfo 
{
    /**
     * Tag given at construction and returned unchanged by getMarkerIdentifier.
     */
    private MarkerAttributeTag markerIdentifier;

    /**
     * Constructor
     * @param id The marker identifer
     * @param name The name of the marker
     * @param fullName The full name of the marker
     * @param supportedTypes The types of objects this marker can be applied to
     * @param type The class of the markers value
     * @param markerIdentifier The marker identifier
     */
    public MDFMarkerAttributeInfo(int id, String name, String fullName,
            MDFMarkerAttributeInfo[] supportedTypes, Class<?> type, MarkerAttributeTag markerIdentifier)
    {
        super(id, name, fullName, supportedTypes, type);
        this.markerIdentifier = markerIdentifier;
    }
    
    /**
     * Returns the marker type.
     * @return A {@link MarkerAttributeTag MarkerAttributeTag}.
     */
    public MarkerAttributeTag getMarkerIdentifier()
    {
        return this.markerIdentifier;
    }

    /**
     * A marker attribute doesn't mark another feature, so this is always null and callers must
     * handle that.
     */
    @Override
    public MDFFeatureInfo getMarkedFeatureInfo()
    {
        // no marked feature info for marker attributes.
        return null;
    }

    /**
     * Always true here, which is how callers tell marker attributes apart from ordinary attribute
     * infos.
     */
    @Override
    public boolean isMarkerAttribute()
    {
        return true;
    }
}
