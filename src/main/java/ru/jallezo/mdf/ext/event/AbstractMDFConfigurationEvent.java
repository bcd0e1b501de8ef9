package ru.jallezo.mdf.ext.event;

import vellavex.mdf.IMDFModelAccess;

import java.util.EventObject;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Base class for configuration events. The source of such an event is the
 * context ID it relates to.
 * 
 */
public class AbstractMDFConfigurationEvent extends EventObject {
    /** current context ID or empty text */
    private String _contextID;

    /**
     * Instaniates a new configuration event based on the given source.
     * 
     * @param source
     *            either a <b>String</b> or a <b>MDFOutermostPackage</b>
     */
    public AbstractMDFConfigurationEvent(Object source) {
        // The source stored in the event is always the derived context ID string, never the passed
        // package.
        super(contextIdOf(source));
        // Safe cast because contextIdOf always returns a String; it is the empty string when no ID
        // can be derived.
        _contextID = (String)getSource();
    }

    /**
     * Retrieves the context ID from the given source.
     * 
     * @param source
     *            holding the information about the context ID, either a
     *            <b>String</b> holds the context ID directly, or a
     *            <b>MDFOutermostPackage</b> gives access to the context ID.
     * @return String holding the derived context ID, or otherwise an empty
     *         string in case of an unknown source type or some such.
     */
    private static String contextIdOf(Object source) {
        if (source instanceof String) {
            return (String)source;
        }
        // A package without a database or without a context yields the empty string rather than
        // null.
        if (source instanceof MDFOutermostPackage) {
            IMDFModelAccess modelDB = ((MDFOutermostPackage)source).getDB();
            if ((modelDB != null) && (modelDB.getContext() != null)) {
                // The returned ID may still be null if the context has none; EventObject rejects a
                // null source.
                return modelDB.getContext().getId();
            }
        }
        return "";
    }
    
    public String getContextID() {
        return _contextID;
    }
    
}
