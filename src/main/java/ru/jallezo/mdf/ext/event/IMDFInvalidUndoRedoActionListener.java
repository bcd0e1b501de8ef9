package ru.jallezo.mdf.ext.event;

import java.util.EventListener;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Listener interface for invalid undo or redo actions, that couldn't be run and
 * the user wouldn't be asked for information on.
 * 
 */
public interface IMDFInvalidUndoRedoActionListener extends EventListener {

    /**
     * Reasons why an undo or redo action could not be run.
     */
    public static enum ErrorType {
        /**
         * Source or target object of the relation was deleted after the action was recorded.
         */
        SOURCE_OBJECT_REMOVED,
        TARGET_OBJECT_REMOVED,
        /**
         * The position in a list no longer matches the recorded index.
         */
        LIST_INDEX_CHANGED,
    }

    /**
     * Notify regarding an invalid Undo/Redo action not suitable for running.
     * 
     * @param objectWithLonelyRelation
     *            still existing object involved in the invalid action
     * @param errorType
     *            the reason why the action is invalid
     */
    void invalidUndoRedoAction(MDFObject objectWithLonelyRelation, ErrorType errorType);
}
