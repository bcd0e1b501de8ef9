package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * End classifiers of the external relations per cloned object. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class MDFObjectImplCloneEnvironmentClosure5 extends HashMap<MDFObject, Set<String>> {

    private static final long serialVersionUID = 1L;

    private final MDFObjectImpl.CloneEnvironment environment;

    MDFObjectImplCloneEnvironmentClosure5(final MDFObjectImpl.CloneEnvironment environment) {
        this.environment = environment;
    }
}
