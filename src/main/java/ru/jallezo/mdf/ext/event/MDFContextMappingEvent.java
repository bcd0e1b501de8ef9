package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * Event signalizing a context mapping change of an MDFDatabase
 * 
 */
public class MDFContextMappingEvent extends EventObject {
    /**
     * Unlike the configuration events, the source here is kept as passed rather than reduced to a
     * context ID.
     */
    private static final long serialVersionUID = 5533278279248320110L;

    private String _replacementContextUUID;
    private String _originalContextUUID;
    /**
     * True means the mapping from original to replacement was added, false that it was removed.
     */
    private boolean _added;

    /**
     * Instantiates a new context mapping changed event based on the given
     * source.
     * 
     * @param source
     *            the source, providing the old and new context UUIDs
     * @param originalContextUUID
     *            the original context UUID
     * @param replacementContextUUID
     *            the replaceeent context UUID
     * @param added
     *            whether the mapping has been added or removed
     */
    public MDFContextMappingEvent(Object source, String originalContextUUID, String replacementContextUUID, boolean added) {
        super(source);
        _originalContextUUID = originalContextUUID;
        _replacementContextUUID = replacementContextUUID;
        _added = added;
    }

    public String toString() {
        // The added/removed flag is not part of the text, so added and removed events print the
        // same.
        return super.toString() + " CONTEXT_CHANGED, = " + getOriginalContextUUID() + " / " + getReplacementContextUUID();
    }

    /**
     * @return String the original UUID
     */
    public String getOriginalContextUUID() {
        return _originalContextUUID;
    }

    /**
     * @return String the replacement UUID
     */
    public String getReplacementContextUUID() {
        return _replacementContextUUID;
    }

    /**
     * @return True, when the mapping has been added, otherwise false
     */
    public boolean hasBeenAdded() {
        return _added;
    }

}
