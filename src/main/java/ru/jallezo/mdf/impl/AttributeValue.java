/*
 * Immutable record of one attribute's change from an old value to a new value.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAttributeValue;

public final class AttributeValue implements IAttributeValue
{

    private final String _attributeName;

    private final Object oldValue;

    private final Object newValue;

    public AttributeValue(final String attributeName, final Object oldValue, final Object newValue)
    {
        _attributeName = attributeName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public String getAttributeName()
    {
        return _attributeName;
    }

    @Override
    public Object getAttributeOldValue()
    {
        return oldValue;
    }

    @Override
    public Object getAttributeNewValue()
    {
        return newValue;
    }

    /**
     * Equality and hashing use only the attribute name. Two records for "name" with different
     * values are equal, so a set keeps one change per attribute. A null name throws here.
     */
    @Override
    public int hashCode()
    {
        return _attributeName.hashCode();
    }

    @Override
    public boolean equals(final Object other)
    {
        if (other instanceof AttributeValue)
        {
            return ((AttributeValue) other)._attributeName.equals(_attributeName);
        }
        return false;
    }
}
