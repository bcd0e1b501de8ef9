package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * class to memorize all objects addressed directly or indirectly when cloning
 * Maps each clone to its original. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class ClonesToOriginalMap extends HashMap<MDFObjectImpl, MDFObjectImpl>
{
    /**
     * Changing this value breaks reading maps serialized earlier.
     */
    private static final long serialVersionUID = -231545583824441119L;
    /**
     * The environment this map belongs to. The map records each clone against its original.
     */
    final MDFObjectImpl.CloneEnvironment environment;

    /**
     * The environment is final, so the map stays tied to one clone run.
     */
    ClonesToOriginalMap(MDFObjectImpl.CloneEnvironment env) {
        super();
        this.environment = env;
    }

    /**
     * A plain HashMap put: the clone is the key and the original the value. Returns the previous
     * original for that clone, or null.
     */
    @Override
    public MDFObjectImpl put(MDFObjectImpl clone, MDFObjectImpl original) {
        return super.put(clone, original);
    }
}
