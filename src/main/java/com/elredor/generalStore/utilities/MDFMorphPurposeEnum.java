/*
 * Enumerates five purpose constants; no behaviour is attached to them here.
 */
package com.elredor.generalStore.utilities;

public enum MDFMorphPurposeEnum {

    UNKNOW, CHECKOUT_AS_BRANCH, CHECKOUT_WITH_REVISION, CHECK_IN_WORKING_OBJECT, UNLOCK_ALWAYS_AS_ELEPHANT_FOOT

}
