/*
 * Validation info for a whole object; the feature name stays null, so detailed cases are refused.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

public class ObjectOwnershipValidationInfo extends AbstractOwnershipValidationInfo
{

    public ObjectOwnershipValidationInfo(MDFObject source, MDFOwnershipEnum ownership)
    {
        super(source, ownership);
    }

}
