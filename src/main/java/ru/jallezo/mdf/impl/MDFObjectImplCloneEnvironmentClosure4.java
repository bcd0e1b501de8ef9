package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * Maps the originals that were cloned as roots to their clones. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class MDFObjectImplCloneEnvironmentClosure4 extends HashMap<MDFObjectImpl, MDFObjectImpl> {

    private static final long serialVersionUID = 1L;

    private final MDFObjectImpl.CloneEnvironment environment;

    MDFObjectImplCloneEnvironmentClosure4(final MDFObjectImpl.CloneEnvironment environment) {
        this.environment = environment;
    }
}
