/*
 * Accumulates the server-side changes of an update, plus a few local facts, as sets and nested
 * maps keyed by UUID or XMI ID, which UpdateConflictChecker later reads through the getters. The
 * add methods build inner maps on first use and deduplicate through sets, so repeating a call with
 * the same arguments leaves one entry. Apart from getLocallyCheckouts, the getters return the live
 * internal collections, so changes made through them show up here.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateDifference
{
    /**
     * Keyed by old UUID; a second change of the same old UUID replaces the earlier new one.
     */
    private Map<String, String>                                       changedUuidOldToNew                = new HashMap<String, String>();
    /**
     * Composed UUIDs whose version IDs the checker matches against locks, renamed elements and
     * reusable containers.
     */
    private Set<String>                                               addedObjectsUuid                   = new HashSet<String>();
    private Set<String>                                               addedObjectsXmiid                  = new HashSet<String>();
    private Set<String>                                               deletedObjectsXmiid                = new HashSet<String>();
    /**
     * XMI ID to attribute name to the server's new value.
     */
    private Map<String, Map<String, Object>>                          changedObjectsXmiToAttribute       = new HashMap<String, Map<String, Object>>();
    /**
     * Source XMI ID to shortened relation name to the set of target XMI IDs.
     */
    private Map<String, Map<String, Collection<String>>>              changedRelationsSrcXmiToNameToTarget = new HashMap<String, Map<String, Collection<String>>>();
    private Map<String, Map<String, Collection<String>>> locallyDeletedRelations            = new HashMap<String, Map<String, Collection<String>>>();
    /***
     * Lokal ausgecheckte Objekte que auf Server-Seite eingecheckt wurden
     */
    private Set<String>                                               checkedInObjectsXmiid              = new HashSet<String>();
    /***
     * Lokal ausgecheckte Artefakte
     */
    private Set<String>                                               locallyCheckouts                   = new HashSet<String>();
    /***
     * Lokal gelöschte Artefakten die von anderen Artefakten referenziert sind
     */
    private Set<String>                                               locallyDeletedIncommingChangeArtifacts = new HashSet<String>();

    public void addToChangedUUID(String oldUUID, String newUUID)
    {
        this.changedUuidOldToNew.put(oldUUID, newUUID);
    }

    public void addToNewObjects(String uuid)
    {
        this.addedObjectsUuid.add(uuid);
    }

    public void addToCheckedInObjects(String xmiid)
    {
        this.checkedInObjectsXmiid.add(xmiid);
    }

    public Set<String> getAddedObjectsXmiid()
    {
        return addedObjectsXmiid;
    }

    public void addAddedObjectsXmiid(String addedObjectsXmiid)
    {
        this.addedObjectsXmiid.add(addedObjectsXmiid);
    }

    /**
     * Creates the inner map on first use; setting the same attribute twice keeps only the last
     * value.
     */
    public void addToChangedArtifacts(String xminID, String attributeName, Object value)
    {
        Map<String, Object> attributeMap = changedObjectsXmiToAttribute.get(xminID);
        if (attributeMap == null)
        {
            attributeMap = new HashMap<String, Object>();
            changedObjectsXmiToAttribute.put(xminID, attributeMap);
        }
        attributeMap.put(attributeName, value);
    }

    public void addToRemovedObjects(String xmiid)
    {
        deletedObjectsXmiid.add(xmiid);
    }

    /***
     * {@link #addChangedRelation(String, String, String)} analog, fuer den Diff von lokal gelöschten Relations (d.h. die Relations wurden lokal bei checkin gelöscht)
     * 
     * @param sourceXmiId
     * @param targetXmiId
     * @param relationName
     */
    public void addLocallyDeletedRelation(String sourceXmiId, String targetXmiId, String relationName)
    {
        addRelationEntry(sourceXmiId, targetXmiId, relationName, this.locallyDeletedRelations);
    }

    public void addChangedRelation(String sourceXmiId, String targetXmiId, String relationName)
    {
        addRelationEntry(sourceXmiId, targetXmiId, relationName, changedRelationsSrcXmiToNameToTarget);
    }

    /**
     * The relation name is shortened before it is used as a key, so readers must look relations up
     * by the shortened name; adding the same target twice leaves one entry in the target set.
     */
    private void addRelationEntry(String sourceXmiId, String targetXmiId, String relationName, Map<String, Map<String, Collection<String>>> map)
    {
        relationName = MDFObjectUtil.shortenName(relationName);
        Map<String, Collection<String>> nameToTarget = map.get(sourceXmiId);
        if (nameToTarget == null)
        {
            nameToTarget = new HashMap<String, Collection<String>>();
            map.put(sourceXmiId, nameToTarget);
        }
        Collection<String> targets = nameToTarget.get(relationName);
        if (targets == null)
        {
            targets = new HashSet<String>();
            nameToTarget.put(relationName, targets);
        }
        targets.add(targetXmiId);
    }

    public Map<String, String> getChangedUuidOldToNew()
    {
        return changedUuidOldToNew;
    }

    public Set<String> getAddedObjectsUuid()
    {
        return addedObjectsUuid;
    }

    public Set<String> getDeletedObjectsXmiid()
    {
        return deletedObjectsXmiid;
    }

    public Set<String> getCheckedInObjectsXmiid()
    {
        return checkedInObjectsXmiid;
    }

    public Map<String, Map<String, Object>> getChangedObjectsXmiToAttribute()
    {
        return changedObjectsXmiToAttribute;
    }

    public Map<String, Map<String, Collection<String>>> getChangedRelationsSrcXmiToNameToTarget()
    {
        return changedRelationsSrcXmiToNameToTarget;
    }

    /***
     * 
     * {@link #getChangedRelationsSrcXmiToNameToTarget()} analog, für lokal gelöschte Relations bei checkin
     */
    public Map<String, Map<String, Collection<String>>> getLocallyDeletedRelations()
    {
        return locallyDeletedRelations;
    }

    public void addLocallyCheckedOut(String uuid)
    {
        this.locallyCheckouts.add(uuid);
    }

    public Collection<String> getLocallyCheckouts()
    {
        // Returned as an unmodifiable view, so additions must go through addLocallyCheckedOut; the
        // view still reflects later additions.
        return Collections.unmodifiableSet(this.locallyCheckouts);
    }

    public Set<String> getLocallyDeletedIncommingChangeArtifacts()
    {
        return locallyDeletedIncommingChangeArtifacts;
    }

    public void addLocallyDeletedIncommingChangeArtifacts(String xmiId)
    {
        this.locallyDeletedIncommingChangeArtifacts.add(xmiId);
    }


}
