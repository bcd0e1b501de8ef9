package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * class to memorize all objects addressed directly or indirectly when cloning
 * Maps the originals that were cloned as roots to their clones. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class RootOfCloneToCloneMap extends HashMap<MDFObjectImpl, MDFObjectImpl>
{
    private static final long serialVersionUID = -6464538187564282556L;
    /**
     * The environment this map belongs to. The map records each original object against its clone.
     */
    final MDFObjectImpl.CloneEnvironment environment;

    RootOfCloneToCloneMap(MDFObjectImpl.CloneEnvironment env) {
        super();
        this.environment = env;
    }

    /**
     * A plain HashMap put: the original is the key and the clone the value. Returns any earlier
     * clone.
     */
    @Override
    public MDFObjectImpl put(MDFObjectImpl original, MDFObjectImpl clone) {
        return super.put(original, clone);
    }
}
