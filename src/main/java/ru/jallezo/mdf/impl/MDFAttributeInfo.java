/*
 * Describes a JMI attribute by decoding bits of the inherited _infoFlags: bits 0-2 give the
 * attribute kind, bit 3 marks read-only and bit 4 marks volatile. It reports itself as not a
 * marker attribute and returns no marked feature.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import javax.jmi.model.AttributeKindEnum;

/**  
 *  Информация об атрибуте MDF (JMI - Attribute).
 */
public class MDFAttributeInfo extends MDFFeatureInfo
{
    /**
    * Биты поля _infoFlags:
    * 0-2 - вид атрибута
    * 3 - атрибут только для чтения
    * 4 - атрибут volatile
    */
    final static public int ATTRIBUTEKIND_BIT_1 = 0x0001;
    final static public int ATTRIBUTEKIND_BIT_2 = 0x0002;
    final static public int ATTRIBUTEKIND_BIT_3 = 0x0004;
    final static public int IS_READONLY = 0x0008;
    final static public int IS_VOLATILE = 0x0010;
  
     public MDFAttributeInfo(int infoFlag,
                             String MofName,
                             String qualifiedName,
                             MDFMarkerAttributeInfo markers[],
                             Class<?> valueClass)

    {
        super(infoFlag, MofName, qualifiedName, markers, valueClass);
    }

    public boolean isMarkerAttribute()
    {
        return false;
    }

    /**
     * The feature this attribute marks; always null for this class.
     */
    public MDFFeatureInfo getMarkedFeatureInfo()
    {
        return null;
    }

    public boolean isReadOnly()
    {
        // True only when bit 3 (0x0008) is set, whatever the other bits hold.
        boolean isReadOnly = (_infoFlags & IS_READONLY) == IS_READONLY;

        if (isReadOnly)
            return true;

        return false;
    }

    public AttributeKindEnum getAttributeKind()
    {
        // Masks bits 0-2 to a value from 0 to 7 regardless of the read-only and volatile bits; for
        // example, flags 0x0015 (volatile plus bits 0 and 2) yield 5, the XMIID kind.
        int infoFlagBits = _infoFlags & (ATTRIBUTEKIND_BIT_1 | ATTRIBUTEKIND_BIT_2 | ATTRIBUTEKIND_BIT_3);

        switch (infoFlagBits)
        {
            case 0:
                return AttributeKindEnum.VERSION_ATTRIBUTE;
            case 1:
                return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
            case 2:
                return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
            case 3:
                return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
            case 4:
                return AttributeKindEnum.UUID_ATTRIBUTE;
            case 5:
                return AttributeKindEnum.XMIID_ATTRIBUTE;
            case 6:
                return AttributeKindEnum.ELEMENT_ATTRIBUTE;
            // The value 7 maps to no kind, so callers must handle a null result.
            case 7:
                return null;
        }

        throw new MDFRuntimeException("Unknown attribute kind for attribute " + getQualifiedName());
    }

    public boolean isVolatile()
    {
        // True only when bit 4 (0x0010) is set.
        boolean isVolatile = (_infoFlags & IS_VOLATILE) == IS_VOLATILE;

        if (isVolatile)
            return true;

        return false;
    }
}
