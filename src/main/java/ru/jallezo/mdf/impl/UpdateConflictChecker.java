/*
 * Compares a server-side update, collected in an UpdateDifference, with the local work recorded in
 * an IIgnoreCheckInStatesAndLocksResult, and fills an UpdateConflictResult with the XMI IDs of
 * elements that conflict. The constructor flattens the local state once into lock sets, a set of
 * XMI IDs touched by local relation changes, the earliest old value of each locally changed
 * attribute, and an inverted UUID map. determineConflict then runs a fixed series of private
 * checks over that state. Each check only adds IDs to the result and none reads it back, so their
 * order does not change the outcome. Version IDs parsed from composed UUIDs link server-added or
 * renamed objects to locked elements, reused containers and reused artifacts.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * The fields are filled once in the constructor and no check writes to them, so determineConflict
 * can be run for several differences against the same local state.
 */
public class UpdateConflictChecker
{
    private MDFOutermostPackage                                 _outermostPackage;
    /**
     * XMI IDs of locally locked elements, tree locks included; the empty set is replaced in the
     * constructor by the collection returned from getLocks, and the tree locks are then added into
     * that collection itself.
     */
    private Collection<String>                                  locks                = new HashSet<String>();
    /**
     * Shared-lock counterpart of locks, built the same way from getSharedLocks and the shared tree
     * locks.
     */
    private Collection<String>                                  sharedLocks          = new HashSet<String>();
    /**
     * XMI IDs of every source and every target of a locally changed relation;
     * isConflictingArtifact treats any of them as conflicting when the server deletes it.
     */
    private Collection<String>                                  relationTargetXmiids = new HashSet<String>();
    /**
     * Per XMI ID, attribute name to the value the attribute had before its first local change;
     * checkChangedAttributes compares this with the server's new value.
     */
    private Map<String, Map<String, Object>>                    changedAttributesByXmi = new HashMap<String, Map<String, Object>>();
    /**
     * Inverse of the local changed-UUID map, from an element's current UUID back to the UUID it
     * replaced.
     */
    private Map<String, String> oldUuidByNewUuid = new HashMap<String, String>();
    public static final String                                  CONFLICT_ERROR       = "conflictError";
    private IIgnoreCheckInStatesAndLocksResult                  ignoreResult;
    
    /**
     * Reads the local state once; only locks and sharedLocks keep the very collections returned by
     * ignoreResult, while the other fields are new maps and sets built here.
     */
    public UpdateConflictChecker(MDFOutermostPackage outermostPackage, IIgnoreCheckInStatesAndLocksResult ignoreResult)
    {
        _outermostPackage = outermostPackage;
        this.ignoreResult = ignoreResult;
        locks = ignoreResult.getLocks();
        // Tree locks are expanded to single element locks so one contains check covers both kinds.
        locks.addAll(ignoreResult.getTreeLocksAsLocks(_outermostPackage));
        sharedLocks = ignoreResult.getSharedLocks();
        sharedLocks.addAll(ignoreResult.getSharedTreeLocksAsLocks(_outermostPackage));

        // Pr?fen M?glichen Merge mit Objekten die Server-seitig hinzugef?gt
        // wurden
        for (Map.Entry<MDFObjectWrapper, Map<String, List<IRelationChange>>> entry : ignoreResult.getChangeRelations().entrySet())
        {
            // The source is recorded as well as the targets, so deleting either end on the server
            // is flagged.
            relationTargetXmiids.add(entry.getKey().getXmiid());
            for (Map.Entry<String, List<IRelationChange>> value : entry.getValue().entrySet())
            {
                for (IRelationChange relation : value.getValue())
                {
                    relationTargetXmiids.add(relation.getTarget().getXmiid());
                }
            }
        }
        for(Map.Entry<MDFObjectWrapper, List<IAttributeValue>> entry : this.ignoreResult.getChangeAttributes().entrySet()){
            
            Map<String, Object> attributeValues = changedAttributesByXmi.get(entry.getKey().getXmiid());
            if(attributeValues == null){
                attributeValues = new HashMap<String, Object>();
                changedAttributesByXmi.put(entry.getKey().getXmiid(), attributeValues);
            }
            List<IAttributeValue> values = entry.getValue();
            // The list is walked from last to first so that, when one attribute was changed
            // several times, the put for the first change runs last and its old value wins; e.g.
            // changes a: x to y, then a: y to z leave a mapped to x.
            ListIterator<IAttributeValue> iter = values.listIterator(values.size());
            while (iter.hasPrevious()) {
                IAttributeValue val = iter.previous();
                attributeValues.put(val.getAttributeName(), val.getAttributeOldValue());
            }
        }
        
        // Keys of getChangedUUIDMap are taken as old UUIDs and values as new ones, so
        // checkLocalCheckouts can go from a checked-out element's current UUID to its previous
        // one.
        for(Entry<String, String> changedUUID : this.ignoreResult.getChangedUUIDMap().entrySet()){
            this.oldUuidByNewUuid.put(changedUUID.getValue(), changedUUID.getKey());
        }
    }

    /**
     * Returns a fresh result whose lock collection starts empty and whose adapter is null.
     */
    public UpdateConflictResult determineConflict(UpdateDifference updateDiff)
    {
        UpdateConflictResult outDiff = new UpdateConflictResult(new HashSet<Integer>(), null);
        checkAddedArtifacts(updateDiff, outDiff);

        checkDeletedArtifacts(updateDiff, outDiff);
        checkLocallyDeletedIncomingChangeArtifacts(updateDiff, outDiff);
        checkChangedUuids(updateDiff, outDiff);

        checkChangedAttributes(updateDiff, outDiff);
        checkChangedRelations(updateDiff, outDiff);

        checkLocalCheckouts(updateDiff, outDiff);

        checkReusedArtifacts(updateDiff, outDiff);

        checkAddedToReusedContainers(updateDiff, outDiff);

        checkCheckedInArtifacts(updateDiff, outDiff);
        checkRelationsOfRemovedSources(updateDiff, outDiff);
        return outDiff;
    }

    /**
     * Flags the locally edited root of every instance of a reusable container when the server
     * added a root object whose version ID names that container.
     */
    private void checkAddedToReusedContainers(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        // 5. Implementierung von changes an Reusedartefakten
        // 5. Pr?fen ob es conflicts gibt wenn auf Server Seite sich Objekte
        // hinzugef?gt wurden die im wiederverwendeten Paket sind
        for(String addedUUID: updateDiff.getAddedObjectsUuid()){
            ComposedUUID parsedAddedUUID = ComposedUUIDParser.parseComposedUUID(addedUUID);
            // Only root UUIDs are considered; added child objects never reach the container
            // lookup.
            if(parsedAddedUUID.isRoot()){
                String versionID = parsedAddedUUID.getVersionID();
                MContainerType reusedContainer = _outermostPackage.getReusableContainerByUUID(versionID);
                if(reusedContainer != null){
                    for(MContainerInstance instance: (Collection<MContainerInstance>) reusedContainer.mdfGetInstances()){
                        MDFObject root = instance.mdfGetRoot();
                        if(root == null){
                            // An instance without a root is logged and skipped rather than ending
                            // the whole check.
                            Log.errorMessage("Container instance without root. Added UUID: {0}", new Object[]{addedUUID});
                            continue;
                        }
                        MDFObjectWrapper artefactWrapper = this.ignoreResult.getMDFObjectWrapper(root.getXMIID());
                        // A conflict needs a wrapper for the root and local attribute changes on
                        // it; relation-only changes are not counted here.
                        if(artefactWrapper != null && this.ignoreResult.getChangeAttributes().containsKey(artefactWrapper)){
                            outDiff.addConflictAttributeChanged(artefactWrapper.getXmiid());
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags a reused artifact when the server changed any of its attributes or any relation in
     * which it is source or target.
     */
    private void checkReusedArtifacts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        // 4. Pr?fen ob es conflicts zu hinzugef?gten objekten in wiederverwendeten Paketen gibt
        Set<MDFObjectWrapper> wrapperSet = this.ignoreResult.getReusedArtefactSet();
        // Copied into a new set so that adding relation IDs does not modify the key set of the
        // UpdateDifference's map.
        Set<String> usedXmiIds = new HashSet<>(updateDiff.getChangedObjectsXmiToAttribute().keySet());
        Map<String, Map<String, Collection<String>>> relationMap = updateDiff.getChangedRelationsSrcXmiToNameToTarget();
        usedXmiIds.addAll(relationMap.keySet());
        for(Map<String, Collection<String>> innerMap: relationMap.values()){
            for(Entry<String, Collection<String>> entry:innerMap.entrySet()){
                // Targets are taken from every relation name, so a reused artifact that is merely
                // pointed to also conflicts.
                usedXmiIds.addAll(entry.getValue());
            }
        }
        for(MDFObjectWrapper wrapper: wrapperSet){
            String currentXmiid = wrapper.getXmiid();
            if(usedXmiIds.contains(currentXmiid)){
                outDiff.addConflictAddedArtifacts(wrapper.getXmiid());
            }
        }
    }

    /**
     * Examines each locally checked-out element that is the root of its container: a root whose
     * UUID was changed locally conflicts when the server added objects with its old version ID,
     * and its tagged references conflict when their targets were checked in on the server.
     */
    private void checkLocalCheckouts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        for (String checkedoutUUID : updateDiff.getLocallyCheckouts())
        {
            MDFObject changedCheckedOutElement = _outermostPackage.getElementByUUID(checkedoutUUID);
            // Unknown UUIDs and non-root elements are skipped.
            if (changedCheckedOutElement != null && changedCheckedOutElement.mdfGetMDFContainer().mdfGetRoot() == changedCheckedOutElement)
            {
                // 3. Pr?fen ob ueber UUID Ge?nderungen der Objekte vorgenommen wurde, die checked in oder ausgecheckt sind.
                // Ueber die UUID werden Versionen von Paketen identifiziert, d.h. wenn neue Objekte zur UUID hinzugef?gt werden oder Objekten gel?scht werden bedeutet
                // dass, dass es Versionen gibt die durch diese V?nderungen korrupt wurden.?nderungen and der UUID oder ein einchecken auf einem Objekte mit einer UUID ist
                // nicht moeglich
                String oldeUuid = oldUuidByNewUuid.get(checkedoutUUID);
                // Only roots whose UUID was changed locally have an entry; for them the old
                // version ID is compared with each server-added object's version ID, and the first
                // match records one conflict and stops the scan.
                if(oldeUuid != null) {
                    Set<String> addedUUIDs = updateDiff.getAddedObjectsUuid();
                    String composedUUIDOld = ComposedUUIDParser.parseComposedUUID(oldeUuid).getVersionID();
                    for (String addUUId : addedUUIDs){
                        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(addUUId);
                        if(composedUUIDOld.equals(composedUUID.getVersionID())){
                            outDiff.addConflictUUIDChanged(changedCheckedOutElement.getXMIID());
                            break;
                        }
                    }
                }

                // 2. Pr?fen ob auf Server-Seite changes an den Beziehungen von ausgecheckten Attributen vorgenommen wurde.
                for (Pair assoEndPair : MDFObjectUtil.getAssociationEnds(changedCheckedOutElement))
                {
                    // Tags are read from the pair's first end, while the value is fetched by the
                    // name of the second end.
                    List<Tag> tagList = ((AssociationEnd) assoEndPair.getValue1()).getTag();
                    for (Tag tag : tagList)
                    {
                        // Only ends tagged TYPE_OF or REQUIRES_CHECKIN are checked; other
                        // associations are ignored.
                        if (tag.getTagId().equals(MDFTag.TYPE_OF.getTagName()) || tag.getTagId().equals(MDFTag.REQUIRES_CHECKIN.getTagName()))
                        {
                            Object value = changedCheckedOutElement.mdfGetValue(((AssociationEnd) assoEndPair.getValue2()).getName());

                            // A multi-valued end yields an MDFListImpl and a single-valued one an
                            // MDFObject; any other value, null included, is skipped.
                            if (value instanceof MDFListImpl)
                            {
                                for (MDFObject linkedObject : (Iterable<MDFObject>) (MDFListImpl) value)
                                {
                                    String linkedXmiid = linkedObject.getXMIID();
                                    if (updateDiff.getCheckedInObjectsXmiid().contains(linkedXmiid))
                                    {
                                        // The linked target's XMI ID is recorded, not the
                                        // checked-out root's.
                                        outDiff.addConflictUUIDChanged(linkedXmiid);
                                    }
                                }
                            }
                            else if (value instanceof MDFObject)
                            {
                                MDFObject linkedObject = (MDFObject) value;
                                String linkedXmiid = linkedObject.getXMIID();
                                if (updateDiff.getCheckedInObjectsXmiid().contains(linkedXmiid))
                                {
                                    outDiff.addConflictUUIDChanged(linkedXmiid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags each server-changed relation whose source is known locally and was removed locally;
     * sources without a wrapper are skipped.
     */
    private void checkRelationsOfRemovedSources(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        // 8. Pr?fen ob beim Ziel einer Beziehung lokal bereits gel?sch wurde
        for (Map.Entry<String, Map<String, Collection<String>>> sourceLink : updateDiff.getChangedRelationsSrcXmiToNameToTarget().entrySet())
        {
            MDFObjectWrapper wrapper = ignoreResult.getMDFObjectWrapper(sourceLink.getKey());
            if(wrapper != null)
            {
                MDFObject srcObject = wrapper.getArtifact();
                if(srcObject.refIsRemoved())
                {
                    outDiff.addConflictChangedRelation(sourceLink.getKey());
                }
            }
        }
    }

    /**
     * For every locally changed relation, checks two things against the server diff: whether the
     * nearest common parent of source and target was checked in on the server, and whether the
     * server changed the same relation name on the same source.
     */
    private void checkChangedRelations(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        // Eventuelle Konflikte mit Beziehungen auf Basis von Objekten, zu denen Beziehungen aufgebaut wurden
        for (Map.Entry<MDFObjectWrapper, Map<String, List<IRelationChange>>> currentObjectLink : ignoreResult.getChangeRelations().entrySet())
        {
            // Source Object of Link
            MDFObjectWrapper wrapperSrceObject = currentObjectLink.getKey();
            MDFObject sourceObject = wrapperSrceObject.getArtifact();
            // Locally removed sources are handled by checkRelationsOfRemovedSources instead.
            if (!sourceObject.refIsRemoved())
            {
                // Pr?fen ob ?nderung auf Source Object von Link
                Map<String, Collection<String>> locallyChangedValues = updateDiff.getChangedRelationsSrcXmiToNameToTarget().get(sourceObject.getXMIID());
                // checkt jeweils das relationship Feld durch
                for (Map.Entry<String, List<IRelationChange>> targetLinkMap : currentObjectLink.getValue().entrySet())
                {
                    List<IRelationChange> targetLinks = targetLinkMap.getValue();
                    // Despite the name, this holds the targets the server set for this relation
                    // name; it stays empty when the server changed nothing on the source, and
                    // becomes null when the server changed only other relation names of it.
                    Collection<String> locallyChangedTargetXmis = new HashSet<String>();
                    // Source hat keine ?nderungen
                    if(locallyChangedValues != null)
                    {
                        locallyChangedTargetXmis = locallyChangedValues.get(targetLinkMap.getKey());
                    }
                    for (IRelationChange targetLink : targetLinks)
                    {
                        // Link Target Object
                        MDFObjectWrapper wrapperTargetObject = targetLink.getTarget();
                        MDFObject targetObject = wrapperTargetObject.getArtifact();
                        // Removed targets are skipped entirely, so neither check applies to them.
                        if (!targetObject.refIsRemoved())
                        {
                            // Ein Element wurde zu einem dazugeladenen Ordner im Server hinzugefuegt
                            MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(sourceObject, targetObject);
                            // Without a common parent only the same-relation check below can flag
                            // the source.
                            if(commonParent != null)
                            {
                                Set<String> checkedInObjects = updateDiff.getCheckedInObjectsXmiid();
                                if(checkedInObjects.contains(commonParent.getXMIID()))
                                {
                                    outDiff.addConflictChangedRelation(sourceObject.getXMIID());
                                }
                            }
                            // Validieren ob schon eine Beziehung zwischen SourceObjekt und TargetObjekt existiert
                            if (locallyChangedTargetXmis != null && !locallyChangedTargetXmis.isEmpty())
                            {
                                // Pr?fen ob mehrere Beziehungen zwischen Objekten zul?ssig ist
                                if (sourceObject.mdfGetClass().mdfGetRelationInfo(targetLinkMap.getKey()).isToTargetMultiple())
                                {
                                    // A multi-valued relation conflicts only when both sides
                                    // touched the same target; e.g. local adds B, server adds C
                                    // gives no conflict, while server adds B gives one.
                                    if (locallyChangedTargetXmis.contains(targetObject.getXMIID()))
                                    {
                                        outDiff.addConflictChangedRelation(sourceObject.getXMIID());
                                    }
                                }
                                else
                                // es darf nur ein Objekt als Ziel existieren, da mehrere nicht zul?ssig
                                {
                                    // A single-valued relation conflicts whenever the server
                                    // changed it too, whatever target each side chose.
                                    outDiff.addConflictChangedRelation(sourceObject.getXMIID());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags server check-ins of elements locked here, and check-ins whose subtree contains a
     * locked or shared-locked element.
     */
    private void checkCheckedInArtifacts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        Set<String> proactiveCheckinElements = updateDiff.getCheckedInObjectsXmiid();
        // Without server check-ins there is nothing to compare, so the lock scans are skipped.
        if (proactiveCheckinElements.isEmpty())
            return;
        // 1. Check locks and shared locks
        for (String xmiid : proactiveCheckinElements)
        {
            if(locks.contains(xmiid) || sharedLocks.contains(xmiid))
            {
                outDiff.addConflictCheckedInArtifact(xmiid);
            }
        }
        // 2. Pr?fen ob ein Objekt das im lokalen Speicher als auch in einem dazu geladenen Modell existiert.
        // F?r alle diese Objekte m?ssen Identische Modellelemente (bzw. Kind-Elemente des Modellelememts) checked-in sein.
        Collection<MDFObject> checkedInObjects = new HashSet<MDFObject>();
        for (String xmiid : proactiveCheckinElements)
        {
            // XMI IDs with no local element cannot be placed in the tree and are dropped.
            MDFObject locallyCheckedInObject = _outermostPackage.getElementByXmiId(xmiid);
            if(locallyCheckedInObject != null)
                checkedInObjects.add(locallyCheckedInObject);
        }
        // Get root of all disjunct subtrees
        Collection<MDFObject> roots = MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds(checkedInObjects);
        // Check if any root is parent of locked elements (=> conflict!)
        for (String xmiid : locks)
        {
            // Each lock is tested against every root, so the work grows with locks times roots;
            // the conflict is recorded on the checked-in root, not on the locked element.
            MDFObject locallyCheckedOutObject = _outermostPackage.getElementByXmiId(xmiid);
            if(locallyCheckedOutObject != null)
            {
                for (MDFObject root : roots)
                {
                    if (MDFObjectUtil.isParent(root, locallyCheckedOutObject))
                    {
                        outDiff.addConflictCheckedInArtifact(root.getXMIID());
                    }
                }
            }
        }
        // 3.Shared Locks check
        for (String xmiid : sharedLocks)
        {
            // Same subtree test as above, for shared locks.
            MDFObject locallyCheckedOutObject = _outermostPackage.getElementByXmiId(xmiid);
            if(locallyCheckedOutObject != null)
            {
                for (MDFObject root : roots)
                {
                    if (MDFObjectUtil.isParent(root, locallyCheckedOutObject))
                    {
                        outDiff.addConflictCheckedInArtifact(root.getXMIID());   
                    }
                }
            }
        }
    }

    /**
     * Compares server attribute changes with local ones on the same object and attribute; a
     * conflict is recorded only when the server's new value differs from the value the attribute
     * had before the local edit, so identical results on both sides pass.
     */
    @SuppressWarnings("unchecked")
    private void checkChangedAttributes(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        // Setzen von changedArtifacts zum changeset
        for (Entry<String, Map<String, Object>> currentObjAttrChange : updateDiff.getChangedObjectsXmiToAttribute().entrySet())
        {
            // get the changed Attributes from the dispatcher (changed lock
            // objects)
            Map<String, Object> changedAttributes = this.changedAttributesByXmi.get(currentObjAttrChange.getKey());
            
            // Objects changed only on the server have no entry and cannot conflict here.
            if (changedAttributes != null)
            {
                // 2. Pr?fen ob bearbeitete Attribute die auf Server Seite ge?ndert wurden
                for (Map.Entry<String, Object> currentServerAttr : currentObjAttrChange.getValue().entrySet())
                {
                    if (changedAttributes.containsKey(currentServerAttr.getKey()))
                    {
                        // get the old value of the lock changed object
                        Object oldLockAttributeValue = changedAttributes.get(currentServerAttr.getKey());
                        if (oldLockAttributeValue != null)
                        {
                            // Rich text is compared with equals on the object; other values go
                            // through toString, and since String.equals is false for any
                            // non-String argument, a non-string server value always conflicts.
                            if (oldLockAttributeValue instanceof MDFRichText)
                            {
                                // if server and lock value is same, no conflict, otherwise conflict
                                if (!oldLockAttributeValue.equals(currentServerAttr.getValue()))
                                {
                                    outDiff.addConflictAttributeChanged(currentObjAttrChange.getKey());
                                }
                            }
                            else
                            {
                                // if server and lock value is same, no conflict, otherwise conflict
                                if (!oldLockAttributeValue.toString().equals(currentServerAttr.getValue()))
                                {
                                    outDiff.addConflictAttributeChanged(currentObjAttrChange.getKey());
                                }
                            }
                        }
                        // the old value is null: any non-null server value is a conflict
                        else
                        {
                            // Together the two branches flag any non-null server value, the empty
                            // string included; only a null server value matches a null old value.
                            if (currentServerAttr.getValue() instanceof String && !((String) currentServerAttr.getValue()).isEmpty())
                            {
                                outDiff.addConflictAttributeChanged(currentObjAttrChange.getKey());
                            }
                            else if (currentServerAttr.getValue() != null)
                            {
                                outDiff.addConflictAttributeChanged(currentObjAttrChange.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The server map runs old to new, while checkChangedUuid takes the new UUID first.
     */
    private void checkChangedUuids(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        for (Entry<String, String> uuidPair : updateDiff.getChangedUuidOldToNew().entrySet())
        {
            checkChangedUuid(uuidPair.getValue(), uuidPair.getKey(), outDiff);
        }
    }

    /**
     * A server deletion conflicts when the element is locked here, is an end of a local relation
     * change, or is the source of a relation deleted locally at check-in.
     */
    private void checkDeletedArtifacts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {
        for (String removedXmi : updateDiff.getDeletedObjectsXmiid())
        {
            if (isConflictingArtifact(removedXmi))
            {
                outDiff.addConflictDeletedArtifact(removedXmi);
            }
            // zus?tzlich wuerde auch dann ein Konflikt enstehen, wenn eine Referenz gesetzt wird, der ausgecheckte Artifact einen Incomming Change darstellt
            if (updateDiff.getLocallyDeletedRelations().containsKey(removedXmi))
            {
                outDiff.addConflictDeletedArtifact(removedXmi);
            }

        }

    }

    /**
     * Applies the same lock and relation-end test as checkDeletedArtifacts to elements deleted
     * locally, and records them in their own result set.
     */
    private void checkLocallyDeletedIncomingChangeArtifacts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {

        // Conflict wenn Objekt lokal gelöscht wird mit Relation auf ein Objekt welches auf der
        // Server Seite ausgecheckt ist und ein Incomming Change dieses Artifats ist
        Set<String> locallyDeletedIncomingChangeXmiIds = updateDiff.getLocallyDeletedIncommingChangeArtifacts();
        for (String xmiId : locallyDeletedIncomingChangeXmiIds)
        {
            if (isConflictingArtifact(xmiId))
            {
                outDiff.addConflictLocallyDeletedIncommingChangeArtifactXmiId(xmiId);
            }
        }
    }

    /**
     * Each server-added UUID is matched by version ID against the locked and shared-locked
     * elements.
     */
    private void checkAddedArtifacts(UpdateDifference updateDiff, UpdateConflictResult outDiff)
    {

        // 2. Check if artifacts have been added within locked subtree
        Set<String> addedArtifacts = updateDiff.getAddedObjectsUuid();
        // 0..nAdded Objects |-> <Added Object>
        for (String addedArtifactUUIDs : addedArtifacts)
        {
            checkAddedArtifactAgainstLocks(addedArtifactUUIDs, outDiff);
        }
    }

    /**
     * Only locks and relation ends are consulted here, not sharedLocks.
     */
    private boolean isConflictingArtifact(String artifact)
    {
        // Conflict, if locked object was changed or target of a relation
        if (locks.contains(artifact))
        {
            return true;
        }
        // Konflikt mit call by reference auflösen
        if (relationTargetXmiids.contains(artifact))
        {
            return true;
        }

        return false;
    }

    /**
     * Finds the element by its new UUID, falling back to the old one when no element has the new
     * UUID, and flags it when it is locked or when a reused artifact shares the old UUID's version
     * ID.
     */
    private void checkChangedUuid(String uuid, String oldUUID, UpdateConflictResult diff)
    {
        MDFObject changedArtifact = _outermostPackage.getElementByUUID(uuid);
        if (changedArtifact == null)
        {
            changedArtifact = _outermostPackage.getElementByUUID(oldUUID);
        }

        if (changedArtifact != null)
        {
            if (locks.contains(changedArtifact.getXMIID()))
            {
                // Nicht aufloesbarer Konflikt
                diff.addConflictUUIDChanged(changedArtifact.getXMIID());
            }
            // Several matching reused artifacts add the same XMI ID again, which the result's set
            // keeps once.
            for(MDFObjectWrapper reusedWrapper: this.ignoreResult.getReusedArtefactSet()){
                if(ComposedUUIDParser.parseComposedUUID(reusedWrapper.getUuid()).getVersionID().equals(ComposedUUIDParser.parseComposedUUID(oldUUID).getVersionID())){
                    diff.addConflictUUIDChanged(changedArtifact.getXMIID());
                }
            }
        }
    }

    /**
     * Records the locked element, not the added object, when the locked element's UUID has the
     * same version ID as the added UUID; locked XMI IDs with no local element are skipped, and the
     * work grows with added UUIDs times locks.
     */
    private void checkAddedArtifactAgainstLocks(String uuid, UpdateConflictResult diff)
    {
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
        String versionID = composedUUID.getVersionID();
        for (String xmiid : this.locks)
        {
            MDFObject currentIterationArtifact = _outermostPackage.getElementByXmiId(xmiid);
            if (currentIterationArtifact != null)
            {
                ComposedUUID currentComposedUUID = ComposedUUIDParser.parseComposedUUID(currentIterationArtifact.getUUID());
                if (versionID.equals(currentComposedUUID.getVersionID()))
                {
                    diff.addConflictAddedArtifacts(xmiid);
                }
            }
        }
        for (String xmiid : this.sharedLocks)
        {
            MDFObject currentIterationArtifact = _outermostPackage.getElementByXmiId(xmiid);
            if (currentIterationArtifact != null)
            {
                ComposedUUID currentComposedUUID = ComposedUUIDParser.parseComposedUUID(currentIterationArtifact.getUUID());
                if (versionID.equals(currentComposedUUID.getVersionID()))
                {
                    diff.addConflictAddedArtifacts(xmiid);
                }
            }
        }
    }

    /**
     * Static helper that delegates to the result's own hasConflict.
     */
    public static boolean hasConflict(UpdateConflictResult result)
    {
        return result.hasConflict();
    }

}
