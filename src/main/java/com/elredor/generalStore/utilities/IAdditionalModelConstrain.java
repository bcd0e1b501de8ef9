package com.elredor.generalStore.utilities;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * allow to do additonal constraining the model. e.g. allow to control if model elements that contains references to data elements should tread as model elements.
 * example: order-nb exists not as data, but contains a ref to order-dataelement. if additonal model constraint is active, this element is not passed by isModelElement
 * 
 */
public interface IAdditionalModelConstrain {
    /**
     * Returns true when the additional constraint applies to the given object.
     */
    public boolean isConstrainActive(MDFObject _object);
}
