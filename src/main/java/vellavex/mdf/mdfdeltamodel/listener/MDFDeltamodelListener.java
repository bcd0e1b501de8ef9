package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.log.Log;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import almeRel.CheckedOutInDatabaseState;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Listener that listens for changes in the MDFModel and stores them in an attached instance of {@link MDFDeltamodel}.
 */
public class MDFDeltamodelListener extends AbstractDeltaModelListener {
	
	private MDFDeltamodel deltaModel;
	
	/** Prints the uuid of every changed object on the trace log if set to true. **/
	private static boolean DEBUG = false;

	/**
	 * Uses MarkObjectChangedStrategy, so every reported change also sets the object's changed
	 * flag.
	 */
	public MDFDeltamodelListener(MDFDeltamodel deltaModel) {
		super(new MarkObjectChangedStrategy());
		this.deltaModel = deltaModel;
	}

	@Override
	public void handleDelete(Object source, MDFDeleteChange<Object> change) {
        // Objects removed by dynamic unload are not real edits and must not reach the delta model.
        if(change._causedByDynamicUnload){
            return;
        }
		super.handleDelete(source, change);
		// Without both a UUID and an XMIID the deletion cannot be recorded, so it is skipped.
		if (this.isEnabled() && !change._causedByRedo && !change._causedByUndo
				&& change._uuid != null && change._xmiid != null) {
			this.deltaModel
					.addToDeletedObjects(new ObjectData(change._uuid,
							change._xmiid, change._disabledCheckAccess));
		}

	}

	@Override
	public void handleAttributeChange(Object source,
			MDFAttributeChange<Object> change) {
        if(change._causedByDynamicUnload){
            return;
        }
		super.handleAttributeChange(source, change);
		if (this.isEnabled() && !change._causedByRedo && !change._causedByUndo) {
			processChange(change._source, change._attributeKind, change._oldValue, change._newValue, change._disabledCheckAccess);
		}
	}
	
	@Override
	public void handleRelationChange(Object source,
			MDFRelationChange<Object> change) {
        if(change._causedByDynamicUnload){
            return;
        }
		super.handleRelationChange(source, change);
		if (this.isEnabled() && !change._causedByRedo && !change._causedByUndo) {
			processChange(change._source, null, change._oldOpposite, change._newOpposite, change._disabledCheckAccess);
		}
	}

	
	private void processChange(MDFObject source, AttributeKind attrKind, Object oldValue, Object newValue, boolean disabledCheckAccess){
		// Every source here is assumed to be a CheckedOutInDatabaseState; another type throws
		// ClassCastException.
		CheckedOutInDatabaseState obj = (CheckedOutInDatabaseState) source;
		//set flag if CheckAccess is disabled
		if (disabledCheckAccess) {
			obj.setDisabledCheckAccessStatus(true);
		}
		
        // UUID attribute changed
        if (attrKind == AttributeKindEnum.UUID_ATTRIBUTE) {
            String oldUUID = (String) oldValue;
            String newUUID = (String) newValue;

            // A UUID going from null to a value means the object was just created; only objects
            // already tracked as created are added again so the new UUID is picked up.
            if (oldUUID == null && newUUID != null) {

			// calling this, if artifact has been created.
            	
            	//only re-add objects that are already in the created objects list
            	if(this.deltaModel.createdObjectsToObjectDataContainsKey(source)){
            		this.deltaModel.addToCreatedObjectsCollection(source);
            	}
            	
            }

		// calling this, if uuid has been changed.
		else if (oldUUID != null && newUUID != null) {

                // handle changes of variants
                String branchOfOldUUID = ComposedUUIDParser.extractBranchUUID(oldUUID);
                String branchOfNewUUID = ComposedUUIDParser.extractBranchUUID(newUUID);
                // A different branch part in the new UUID means the object moved to another
                // variant; it is recorded only if the branch has a name.
                if (branchOfNewUUID != null && !branchOfNewUUID.equals(branchOfOldUUID)) {
                    String branchName = source.mdfGetOutermostPackage().getBranchName(branchOfNewUUID);
                    if (branchName != null) {
                        this.deltaModel.addToChangedVariants(branchOfNewUUID, branchName);                        
                    }
                }

                // The old-to-new mapping and the replacement in the changed, added and implicitly
                // checked-in sets keep the delta model keyed by the current UUID.
                if (!oldUUID.equals(newUUID)) {
                    this.deltaModel.addChangedUUIDMap(oldUUID, newUUID);
                    this.deltaModel.replaceUUIDOfChangedAndAddedObjectIfExist(oldUUID, newUUID);
                    //support for implicit checkin
                    this.deltaModel.replaceUUIDOfImplicitCheckedInObjectIfExist(oldUUID, newUUID);                   
                }
                                               
                obj.setChanged(true);
            }
        }
		
        // XMIID attribute changed
        else if (attrKind == AttributeKindEnum.XMIID_ATTRIBUTE) {
			// XMIID changed from n/a to something (changed at creation)
			if (newValue != null) {
				// An XMIID set on an untracked object is treated as creation; on an already
				// created object it counts as a change.
				if (!this.deltaModel.createdObjectsToObjectDataContainsKey(source)) {
				    this.deltaModel.addToCreatedObjectsCollection(source);
    		    } else {
                    setToChanged(obj, true);
    		    }

			} 			
		} 
		// Any other attribute changed
		else {                        
            if(DEBUG && source.getUUID() != null) {
            	Log.trace("Object with uuid: " + source.getUUID() + " changed");
            }
            // Other attributes and relation changes, where attrKind is null, land here.
            setToChanged(obj, true);            
		}

	}
	

	@Override
	public void handleCreate(Object source, MDFCreateChange<Object> change) {
        if(change._causedByDynamicUnload){
            return;
        }
		super.handleCreate(source, change);
		if (this.isEnabled() && !change._causedByRedo && !change._causedByUndo) {
			CheckedOutInDatabaseState obj = (CheckedOutInDatabaseState) change._source;
			//set flag if CheckAccess is disabled
			if (change._disabledCheckAccess) {
				obj.setDisabledCheckAccessStatus(true);
			}
			String uuid = ((MDFObject) obj).getUUID();
            if(DEBUG) {
            	Log.trace("Object with uuid: " + uuid + " created");
            }
			//if this object has previously been deleted, this is a delete-create-sequence
			if (this.deltaModel.uuidToRemovedObjectDataContainsKey(uuid)) {
				//therefore, we'll just set the object to changed
				setToChanged(obj, true);
			} else {
				setToChanged(obj, false);
			}
			
			if (uuid != null) {
				// For the first reuse whose UUID was changed earlier and whose old UUID is not a
				// created object, both UUIDs are rebased onto the created object's context and
				// local reuse sequence and mapped old to new.
				Collection<?> reusesOfObject = MDFObjectUtil.getReUsesOfObject((MDFObject)obj);
				for (Object reUse: reusesOfObject) {
					String newReUseUUID = ((MDFObject) reUse).getUUID();
					String oldReUseUUID = this.deltaModel.getChangedUUIDMapNewToOld().get(newReUseUUID);
					if (oldReUseUUID != null && !this.deltaModel.getUUIDsOfCreatedObjects().contains(oldReUseUUID)) {					
						//map the old reuse uuid to the new one within the context of the created object
						String contextUUID = ComposedUUIDParser.extractContextUUID(uuid);
						int lastReUseSequence = ComposedUUIDParser.extractLocalReuseSequence(uuid);
						ComposedUUID oldUUID = ComposedUUIDParser.parseComposedUUID(oldReUseUUID);
						oldUUID.setContextUUID(contextUUID);
						oldUUID.setLocalReuseSequence(lastReUseSequence);
						ComposedUUID newUUID = ComposedUUIDParser.parseComposedUUID(newReUseUUID);
						newUUID.setContextUUID(contextUUID);
						newUUID.setLocalReuseSequence(lastReUseSequence);						
						deltaModel.addChangedUUIDMap(oldUUID.toString(), newUUID.toString());
						//only the first matching reuse is handled
						break;
					}
				}	
			}
		}	
	}

	/**
	 * Unless in a trusted model change, sets flag "changed" and, if the object
	 * has an UUID, adds it as changed or created to deltaModel.
	 * 
	 * @param obj
	 * @param changed true to add the object as changed, false to add it as created
	 */
	protected void setToChanged(CheckedOutInDatabaseState obj, boolean changed) {

		// Objects that are not MDFObject are ignored entirely.
		if (obj instanceof MDFObject) {
			// setToChanged only if not in a trustedModelChange, because this
			// attribute change has been initiated by the program
			if (!((MDFOutermostPackageImpl) ((MDFObject) obj)
					.mdfGetOutermostPackage()).isInTrustedModelChange()) {
				internalSetToChanged(obj, changed);
			}
		}
	}
	
	/**
	 * Subclasses may override this if needed.
	 * 
	 * @param obj
	 * @param changed true to add the object as changed, false to add it as created
	 */	
	protected void internalSetToChanged(CheckedOutInDatabaseState obj, boolean changed) {
		// The flag is set even without a UUID; only the delta-model entries need a UUID.
		obj.setChanged(true);

		MDFObject object = (MDFObject)obj;
		
		//only objects with an uuid are added to the delta model
		if (object.getUUID() != null) {
			if(changed){
				//CUO has changed
				this.deltaModel.addToChangedObjectsCollection(object.getUUID());
			} else {
				//CUO has been created 
				this.deltaModel.addToCreatedObjectsCollection(object);
				// Created objects are stored twice, once by object and once by UUID, so both
				// lookups find them.
				this.deltaModel.addToCreatedObjectsCollection(object.getUUID());
			}			
		}
	}

    public IDeltaModel getDeltaModel()
    {
        return deltaModel;
    }

	@Override
	public void contextMappingChanged(MDFContextMappingEvent event) {
		
		// Any event that is not an addition is handled as a removal.
		if (event.hasBeenAdded()) {
			this.deltaModel.addToContextUUIDToReplacements(event
					.getOriginalContextUUID(), event.getReplacementContextUUID());
		} else { // event.hasBeenRemoved()
			this.deltaModel.removeFromContextUUIDToReplacements(event
					.getOriginalContextUUID(), event.getReplacementContextUUID());			
		}
	}

	@Override
	public void registered(MDFOutermostPackage outermost) {
		// nothing
	}
	
	@Override
	public void deregistered(MDFOutermostPackage outermost) {
		// nothing
	}

	@Override
	public boolean notifyForIntermediateEvents() {
		return true;
	}

	@Override
	public void handleBranch(Object source, MDFBranchChange<Object> change) {
		// Branch changes are recorded even while disabled and for undo or redo.
		this.deltaModel.addToChangedVariants(change._branchUUID, change._branchName);
	}

	@Override
	public void handleObjectFlagChange(Object source, MDFObjectFlagChange<Object> change) {
		// nothing
	}
	
}
