package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * Maps each clone to its original. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class MDFObjectImplCloneEnvironmentClosure2 extends HashMap<MDFObjectImpl, MDFObjectImpl> {

    private static final long serialVersionUID = 1L;

    private final MDFObjectImpl.CloneEnvironment environment;

    MDFObjectImplCloneEnvironmentClosure2(final MDFObjectImpl.CloneEnvironment environment) {
        this.environment = environment;
    }
}
