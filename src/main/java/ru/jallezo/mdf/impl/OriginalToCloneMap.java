package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * class to memorize all objects addressed directly or indirectly when cloning
 * Maps each original to its clone. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class OriginalToCloneMap extends HashMap<MDFObjectImpl, MDFObjectImpl>
{
    private static final long serialVersionUID = 8777404717664400038L;
    /**
     * The environment this map belongs to. Entries pair each original object with the clone made
     * for it.
     */
    final MDFObjectImpl.CloneEnvironment environment;
    
    OriginalToCloneMap(MDFObjectImpl.CloneEnvironment env) {
        super();
        this.environment = env;
    }
    
    /**
     * A plain HashMap put keyed by the original. Returns the clone stored before for that
     * original, or null.
     */
    @Override
    public MDFObjectImpl put(MDFObjectImpl original, MDFObjectImpl clone) {
        return super.put(original, clone);
    }
}
