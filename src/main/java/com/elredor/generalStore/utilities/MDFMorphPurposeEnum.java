package com.elredor.generalStore.utilities;

/**
 * Renaming or reordering constants changes the name() and ordinal() values callers see.
 */
public enum MDFMorphPurposeEnum {

    UNKNOW, CHECKOUT_AS_BRANCH, CHECKOUT_WITH_REVISION

}
