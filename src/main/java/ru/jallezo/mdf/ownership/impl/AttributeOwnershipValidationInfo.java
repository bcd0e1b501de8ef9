/*
 * Validation info for a change to a named attribute of the source; it adds nothing to the base
 * behaviour.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

public class AttributeOwnershipValidationInfo extends AbstractOwnershipValidationInfo
{

    public AttributeOwnershipValidationInfo(MDFObject source, String mdfFeature, MDFOwnershipEnum ownership)
    {
        super(source, mdfFeature, ownership);
    }

}
