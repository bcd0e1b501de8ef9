/*
 * Works out which objects in a binary delta are connected to the main model. The constructor opens
 * a reader on the delta and shares it with MDFDeltaMergeHelper. analyseCompositeRelations then
 * reads the delta in a fixed order: first the string table, then the object infos through the
 * helper, then the relations, which mark objects and set their parents. The three getters only
 * give results after that run; before it they return empty lists. finish releases the reader once
 * the caller is done.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RunStates;

public class MDFDeltaMergeAnalyser {
    private final IBinaryReader binaryReader;
    private final MDFOutermostPackage _outermostPackage;
    private final IMDFModelBridge<?, ?, ?> bridge;
    private final MDFDeltaMergeHelper helper;
    /**
     * Stays null until linkRelations runs. The getters treat null as "no result yet".
     */
    private Map<String, DeltaObjectInfo> objectInfos;
    /**
     * Compared against lower-cased class names, so only lower-case entries can ever match.
     */
    private final Collection<String> classNames;
    
    /**
     * 
     * @param binaryDelta IBinaryModelWrapper to deserialize
     * @param outermostModelPackage package of the main model
     * @param classNames Set of classNames for which every not ref. object should be added
     */
    public MDFDeltaMergeAnalyser(final IBinaryModelWrapper binaryDelta, final IOutermostPackage<MDFObject> outermostModelPackage, final Collection<String> classNames) throws IOException {
        // The helper gets this same reader, so the helper's reads and this class's reads move one
        // shared position forward and must happen in the stream's order.
        binaryReader = binaryDelta.createReader();
        helper = new MDFDeltaMergeHelper(binaryReader);
        this._outermostPackage = (MDFOutermostPackage) outermostModelPackage;
        this.bridge = _outermostPackage.getBridge();
        objectInfos = null;
        this.classNames = classNames;
    }
    
    public void analyseCompositeRelations() throws Exception {

        // While the delta is read, the package runs with authority management and dynamic loading
        // switched off.
        final List<RunStates> states = new ArrayList<RunStates>();
        states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
        states.add(RunStates.DISABLED_DYNAMIC_LOAD);
        ((MDFOutermostPackageImpl) _outermostPackage).runWithStates(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                try {
                    // The string table is read first, because the object and relation sections
                    // follow it in the stream.
                    binaryReader.readStringsByteArray();

                    Map<String, DeltaObjectInfo> containedObjects = helper.readContainedObjectsFromDelta();
                    linkRelations(containedObjects);
                    
                } catch (IOException e) {
                    // Read errors are logged and passed on to the caller, since objectInfos may
                    // stay null or be partly linked.
                    Log.logException("unexpected error while reading/analizing binary-delta", e);
                    throw e;
                }
                return null;
            }
        }, states, Collections.emptyMap());
    }
    
    private void linkRelations(Map<String, DeltaObjectInfo> containedObjects) throws IOException{
        // Assigned before the relation loop, so if a read fails partway the getters see the partly
        // linked infos.
        objectInfos = containedObjects;
        int marker = binaryReader.readNextRelationBegin();
        // -2 marks a relation read on its own, values >= 0 continue a relation
        while (marker == -2 || marker >= 0) {
            if (marker == -2) {
                binaryReader.readNextRelation();
            }
            else if (marker>=0) {
                binaryReader.readNextRelationContinue(marker);
            }
            
            // Looks the relation target up in the main model. A null result means the target
            // exists only in the delta.
            MDFObject relationObject = this._outermostPackage.getElementByXmiId(binaryReader.getRelationObject());
            String relName = binaryReader.getRelationName();
            
            // A relation counts as a container link when its opposite end is composite, that is,
            // when the target holds the source.
            boolean isContainer = bridge.isOppositeComposite(relName);
            
            DeltaObjectInfo objInfo = objectInfos.get(binaryReader.getSourceObject());
            if (objInfo != null) {
                if (isContainer) {
                    // A container that is not in the delta resets the parent to null.
                    objInfo.setParent(objectInfos.get(binaryReader.getRelationObject()));
                }
                // An object counts as referenced when the package holds a reused container for the
                // context UUID in its composed UUID. Once the flag is set, this lookup is skipped.
                if (!objInfo.hasRefenceToModel()
                        && this._outermostPackage.getReusedContainerByUUID(
                                ComposedUUIDParser.parseComposedUUID(objInfo.getUuid()).getContextUUID()) != null) {
                    objInfo.hasRefenceToModel(true);
                }
                // A container link to a target that exists in the main model also ties the source
                // to the model.
                if(relationObject != null && isContainer){
                    objInfo.hasRefenceToModel(true);
                }
            }
            marker = binaryReader.readNextRelationBegin();
        }
        
        // With no class names given, the unreferenced objects are left as they are.
        if (classNames==null || classNames.isEmpty()) {
            return;
        }
        for (DeltaObjectInfo deltaObjectInfo : objectInfos.values()) {
            if (deltaObjectInfo.hasRefenceToModel()==false) {
                // Example: class "Task" with classNames {"task"} matches. The object is then
                // treated as referenced and flagged to be added rather than changed.
                if (classNames.contains(deltaObjectInfo.getClassName().toLowerCase())) {
                    deltaObjectInfo.hasRefenceToModel(true);
                    deltaObjectInfo.setAddInsteadOfChanged(true);

                    DeltaObjectInfo parent=deltaObjectInfo.getParent();
                    // Walks up the containers until one is already referenced, so each ancestor
                    // needed to hold the object is pulled in. Only ancestors that are missing from
                    // the main model are flagged as additions. Because values() follows HashMap
                    // order, objects visited later may stop sooner, at ancestors that earlier
                    // walks have already marked.
                    while (parent!=null && parent.hasRefenceToModel()==false) {
                        if (_outermostPackage.getElementByXmiId(parent.getXmiid())==null) {
                            parent.setAddInsteadOfChanged(true);
                        }
                        parent.hasRefenceToModel(true);
                        parent = parent.getParent();
                    }
                }
            }
        }
        
        
    }
    
    /**
     * Returns a new list on each call, holding the xmiids of objects that still have no link to
     * the model after both passes.
     */
    public Collection<String> getXmiIdsOfObjectsWithoutRelationsToMainModel() {
        if (objectInfos==null) return Collections.emptyList();
        Collection<String> result = new ArrayList<String>();
        for (DeltaObjectInfo object : objectInfos.values()) {
                if(!object.hasRefenceToModel()){
                    result.add(object.getXmiid());
                }
        }
        return result;
    }

    public Collection<DeltaObjectInfo> getObjectsWithoutRelationsToMainModel() {
        if (objectInfos==null) return Collections.emptyList();
        Collection<DeltaObjectInfo> result = new ArrayList<DeltaObjectInfo>();
        for (DeltaObjectInfo object : objectInfos.values()) {
                if(!object.hasRefenceToModel()){
                    result.add(object);
                }
        }
        return result;
    }
    /**
     * Lists the xmiids of objects flagged to be added rather than changed, whether by a class-name
     * match or by an ancestor walk.
     */
    public Collection<? extends String> getAddInsteadOfChange() {
        if (objectInfos==null) return Collections.emptyList();
        Collection<String> result = new ArrayList<String>();
        for (DeltaObjectInfo object : objectInfos.values()) {
            if(object.getAddInsteadOfChange()){
                result.add(object.getXmiid());
            }
        }
        return result;

    }

    /**
     * Errors while closing are only logged, so calling this after a failed analysis does not throw
     * again.
     */
    public void finish() {
        if (binaryReader==null) {
            return;
        }
        try {
            binaryReader.finish();
        }
        catch (IOException e) {
            Log.logException("", e);
        }
    }
}
