package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * Maps each original to its clone. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class MDFObjectImplCloneEnvironmentClosure3 extends HashMap<MDFObjectImpl, MDFObjectImpl> {

    private static final long serialVersionUID = 1L;

    private final MDFObjectImpl.CloneEnvironment environment;

    MDFObjectImplCloneEnvironmentClosure3(final MDFObjectImpl.CloneEnvironment environment) {
        this.environment = environment;
    }
}
