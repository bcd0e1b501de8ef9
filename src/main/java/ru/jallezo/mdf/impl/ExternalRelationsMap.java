package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * End classifiers of the external relations per cloned object. The map belongs to the {@link MDFObjectImpl.CloneEnvironment} it was created for.
 */
class ExternalRelationsMap extends HashMap<MDFObject, Set<String>>{      
    
    private static final long serialVersionUID = -397266864757854634L;
    /**
     * The environment this map belongs to. Entries map an object to a set of strings for the same
     * clone run.
     */
    final MDFObjectImpl.CloneEnvironment environment;
    
    /**
     * The environment is final; entries are valid only for that clone run.
     */
    ExternalRelationsMap(MDFObjectImpl.CloneEnvironment env) {
        super();
        this.environment = env;
    }
            
    /**
     * A plain HashMap put. Returns the set stored before for that object, or null if there was
     * none.
     */
    @Override
    public Set<String> put(MDFObject object, Set<String> localDelayedCheckedOut) {
        // The set is stored as passed, so later changes the caller makes to it show in the map.
        return super.put(object, localDelayedCheckedOut);
    }
    
}
