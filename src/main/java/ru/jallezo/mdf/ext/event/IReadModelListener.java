package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Callback interface for logical blocks to receive information about read model
 * events.
 * 
 */
public interface IReadModelListener {

    /**
     * Notifies the listener about a new relation just created.
     * 
     * @param fromUUID
     *            the source object's UUID
     * @param toUUID
     *            the target object's UUID
     * @param relationName
     *            the name of the relation
     * @param relationType
     *            the type of the relation
     */
    public abstract void relationCreated(String fromUUID, String toUUID, String relationName, int relationType);

    /**
     * Notifies the listener about a new artifact just created.
     * 
     * @param artifact
     *            the newly created artifact
     */
    public abstract void artifactCreated(MDFObject artifact);

}
