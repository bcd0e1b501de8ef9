/*
 * A callback interface that takes batches: a list of MDFObject instances, and a list of MDFObject
 * pairs.
 */
package ru.jallezo.mdf.ext.event;

import vellavex.utilities.Pair;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

public interface MDFSyncContextOnlyListener
{
	public void contextOnlySyncOccured(List<MDFObject> obj);
	public void moveInContext(List<Pair<MDFObject, MDFObject>> obj);
}
