/*
 * Holds the descriptive data of one model feature: its name, owning class type name, flag bits,
 * marker attributes and Java type. All values are set once through the constructor and read
 * through getters, while subclasses can also reach the protected name, flags and class type name
 * directly.
 */
package ru.jallezo.mdf.impl;

public abstract class MDFFeatureInfo
{
    protected String _featureName;
    protected int _infoFlags = 0;
    protected String _classTypeName;
    private MDFMarkerAttributeInfo[] _markerAttributes;
    private static MDFMarkerAttributeInfo[] EMPTY_MARKER_ATTRIBUTE_ARRAY =
            new MDFMarkerAttributeInfo[0];
    private Class<?> _featureType;

    /**
     * Leaves every field null and the flags at 0, so getMarkerAttributes returns the empty array
     * and getQualifiedName returns the null name.
     */
    @Deprecated
    public MDFFeatureInfo()
    {}

    public MDFFeatureInfo(int flags, String name, String classTypeName,
            MDFMarkerAttributeInfo[] markerAttributes, Class<?> featureType)
    {
        this._infoFlags = flags;
        this._featureName = name;
        this._classTypeName = classTypeName;
        _markerAttributes = markerAttributes;
        _featureType = featureType;
    }

    public String getName()
    {
        return _featureName;
    }

    /**
     * With class type name "Order" and feature name "total" this returns "Order.total"; without a
     * class type name it returns the bare name.
     */
    public String getQualifiedName()
    {
        if (_classTypeName != null)
        {
            return new StringBuilder(String.valueOf(_classTypeName)).append(".").append(_featureName)
                    .toString();
        }
        return getName();
    }

    public String getClassTypeName()
    {
        return _classTypeName;
    }

    /**
     * Never returns null: one shared zero-length array stands in when no marker attributes were
     * given, so callers can loop without a null check.
     */
    public MDFMarkerAttributeInfo[] getMarkerAttributes()
    {
        return _markerAttributes != null ? _markerAttributes : EMPTY_MARKER_ATTRIBUTE_ARRAY;
    }

    public Class<?> getFeatureType()
    {
        return _featureType;
    }
}
