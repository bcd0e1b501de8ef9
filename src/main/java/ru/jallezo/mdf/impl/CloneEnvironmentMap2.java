package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * class to memorize all objects addressed directly or indirectly when cloning
 * Maps each clone to its original. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class CloneEnvironmentMap2 extends HashMap<MDFObjectImpl, MDFObjectImpl>
{
    private static final long serialVersionUID = -231545583824441119L;
    /**
     * The environment this map belongs to. The map records each original object against its clone.
     */
    final MDFObjectImpl.CloneEnvironment environment;

    CloneEnvironmentMap2(MDFObjectImpl.CloneEnvironment env) {
        super();
        this.environment = env;
    }

    /**
     * A plain HashMap put: the original is the key and the clone the value. Returns the previous
     * clone for that original, or null.
     */
    @Override
    public MDFObjectImpl put(MDFObjectImpl original, MDFObjectImpl clone) {
        return super.put(original, clone);
    }
}
