package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.core.mm.container.MContainer;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.log.Log;
import vellavex.mdf.IMDFInfoService;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateUtil;
import vellavex.mdf.reuseUnit.IReuseUnitService;
import vellavex.mdf.reuseUnit.MDFReuseUnitUtility;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almeRel.CheckedOutInDatabaseState;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Helper for a replace transformation that maps the reuse-unit tree of a current model onto that
 * of another model. Artifacts are matched by type UUID; matched ones take over the other's UUIDs,
 * unmatched ones are integrated or marked as deleted in the delta model.
 */
public class ReuseUnitHelper {


	private MDFDeltaModelReplaceTransformation transformation;
	
	public ReuseUnitHelper(MDFDeltaModelReplaceTransformation transformation) {
		this.transformation = transformation;
	}


	/**
	 * Recursively aligns currentUnit with otherUnit. Core artifacts are handled before boundary
	 * artifacts, and both before missing artifacts are integrated. Contained units are then paired
	 * by type UUID, and a pair recurses only when the type occurs exactly once in currentUnit.
	 */
	public void handleReuseUnitTree(
			MDFReuseUnit currentUnit,
			AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<IDeltamodelTransformation.OpenAssociationInfo>> openAssociations,
			MDFReuseUnit otherUnit,
			MDFDeltamodel deltamodel,
			List<Triple<String, MDFObject, Set<MDFObject>>> modelChangeStateInfos,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates,
			boolean buildModelChangeStateInfos) {

		// replace the existing core artefacts if the otherUnit has core artefacts with the same type
		replaceUuidsInMaps(currentUnit, otherUnit, openAssociations, deltamodel, true, modelChangeStateInfos, modifiableStates, buildModelChangeStateInfos);

		// replace the existing boundary artefacts if the otherUnit has boundary artefacts with the same type
		replaceUuidsInMaps(currentUnit, otherUnit, openAssociations, deltamodel, false, modelChangeStateInfos, modifiableStates, buildModelChangeStateInfos);

		// core or boundary artefacts of otherUnit without a counterpart in currentUnit are integrated via the integration packages
		integrateMissingArtifacts(currentUnit, otherUnit, deltamodel, buildModelChangeStateInfos);

		// get the contained reuse units of currentUnit and otherUnit
		Collection<MDFReuseUnit> currentUnitContainedReuseUnits = currentUnit.mdfGetContainedReuseUnits();
		// A multi-value set map keeps every unit of a type, so the size check below can tell a
		// unique match from an ambiguous one.
		AbstractMultiValueMap<String, MDFReuseUnit, ? extends Collection<MDFReuseUnit>> currentUnitContainedReuseUnitsOfType = new MultiValueSetMap<>();
		for (MDFReuseUnit reuseUnit : currentUnitContainedReuseUnits)
			currentUnitContainedReuseUnitsOfType.put(reuseUnit.mdfGetTypeUUID(), reuseUnit);
		Collection<MDFReuseUnit> otherUnitContainedReuseUnits = otherUnit.mdfGetContainedReuseUnits();
		AbstractMultiValueMap<String, MDFReuseUnit, ? extends Collection<MDFReuseUnit>> otherUnitContainedReuseUnitsOfType = new MultiValueSetMap<>();

		// go through all contained reuse units of otherUnit
		for (MDFReuseUnit currentOtherUnit : otherUnitContainedReuseUnits) {
			// This map is filled during the same loop so the later deletion pass can see which
			// types otherUnit still has.
			otherUnitContainedReuseUnitsOfType.put(currentOtherUnit.mdfGetTypeUUID(), currentOtherUnit);
			String typeUUID = currentOtherUnit.mdfGetTypeUUID();
			if (currentUnitContainedReuseUnitsOfType.containsKey(typeUUID)) {
				Collection<MDFReuseUnit> coll = currentUnitContainedReuseUnitsOfType.get(typeUUID);
				// if the current reuse-unit of otherUnit has a counter-part in currentUnit then replace the uuids in the maps recursively
				if (coll.size() == 1) { // multiple matches are skipped
					MDFReuseUnit currentUnitReuseUnit = coll.iterator().next();
					// Recursion depth follows the nesting depth of contained reuse units.
					handleReuseUnitTree(currentUnitReuseUnit, openAssociations, currentOtherUnit, deltamodel, modelChangeStateInfos, modifiableStates, buildModelChangeStateInfos);
				}
			} else {
				// if the current reuse-unit of otherUnit has no counter-part in currentUnit then its
				// artefacts must be integrated into currentUnit
				integrateContainedArtifacts(currentUnit, otherUnit, deltamodel, currentOtherUnit);
			}
		}

		// go through all contained reuse units of currentUnit and check if they are
		// included in otherUnit. If not then the integrated artefacts of these
		// reuse units are marked as deleted.
		for (MDFReuseUnit currentReuseUnit : currentUnitContainedReuseUnits) {
			// A current unit whose type is absent in otherUnit loses its integrated artifacts.
			// This happens even when that type has several units in currentUnit.
			if (!otherUnitContainedReuseUnitsOfType.containsKey(currentReuseUnit.mdfGetTypeUUID()))
				removeUnitArtifacts(deltamodel, currentReuseUnit, modelChangeStateInfos, buildModelChangeStateInfos);
		}
	}

	/**
	 * This will replace the UUIDs of all artifacts with those artifacts of the given other
	 * reuse-unit if the type is the same. For the artifacts with same type, the reuses will
	 * be changed too.
	 */
	@SuppressWarnings("unchecked")
	private void replaceUuidsInMaps(
			MDFReuseUnit currentUnit,
			MDFReuseUnit otherUnit,
			AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<IDeltamodelTransformation.OpenAssociationInfo>> openAssociations,
			MDFDeltamodel deltamodel,
			boolean handleCore,
			List<Triple<String, MDFObject, Set<MDFObject>>> modelChangeStateInfos,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates,
			boolean buildModelChangeStateInfos) {
		// The try/finally guarantees the system property is reset to false even when a replacement
		// step throws; it is set globally, so other threads see it too while this runs.
		try {
			// don't sync software-packages while replacing.
			System.setProperty("doNotSyncSW", "true"); //$NON-NLS-1$ //$NON-NLS-2$

			// map used for finding matching artifacts in the other reuse-unit tree
			AbstractMultiValueMap<String, MDFObject, ? extends Collection<MDFObject>> otherMap = new MultiValueSetMap<>();

			// The same loop serves core and boundary artifacts; handleCore selects which
			// collections are read and which integration package is used.
			Collection<MDFObject> otherArtifacts = null;
			Collection<MDFObject> currentArtifacts = null;

			if (handleCore) {
				otherArtifacts = otherUnit.mdfGetReuseUnitCore();
				currentArtifacts = currentUnit.mdfGetReuseUnitCore();
			} else {
				otherArtifacts = otherUnit.mdfGetReuseUnitBoundary();
				currentArtifacts = currentUnit.mdfGetReuseUnitBoundary();
			}

			// fill the types map of the other unit's artifacts.
			MDFOutermostPackage currentUnitPackage = currentUnit.mdfGetOutermostPackage();
			for (MDFObject artifact : otherArtifacts) {
				ComposedUUID compUuid = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
				// Only root composed UUIDs carry a version whose reuses must be locked, so that
				// the artifact's version can be switched.
				if (compUuid.isRoot()) {
					String versionId = compUuid.getVersionID();
					Collection<MDFObject> reuses = currentUnitPackage.getReusesByUUID(versionId);
					for (MDFObject reuse : reuses) {
						// the reuse must be locked only, so the version of the artifact can be changed.
						addRequiredState(modifiableStates, reuse, ModifiableState.LOCKED_ONLY);
					}
				}
				// Several artifacts of one type are collected together. Such a bucket counts as
				// ambiguous below and is not mapped one-to-one.
				otherMap.put(artifact.mdfGetTypeUUID(), artifact);
			}

			// list of objects to remove from the current unit
			List<MDFObject> currentCoreRemoveList = new ArrayList<>();

			// now try to map artifacts of the current unit with those of the other unit
			for (MDFObject object : currentArtifacts) {
				Set<MDFObject> declaringReuses = new HashSet<>();

				// getOwningRoot dereferences the container and composite chain without null
				// checks, so each current artifact must sit under a composite that has a
				// container.
				MDFObject owningRoot = getOwningRoot(object);
				// if the owning root is checked out then the reuses of the object are fixed further below.
				if (owningRoot.isCheckedout())
					declaringReuses.addAll(MDFObjectUtil.getReUsesOfObject(object, false, true));

				// Removing the bucket consumes the match, so a second current artifact of the same
				// type finds nothing here and falls into the no-match branch below.
				Collection<MDFObject> otherObjects = otherMap.remove(object.mdfGetTypeUUID());

				// no or more than one matching type: the current artifact is dropped and the other ones are integrated.
				if (otherObjects.size() == 0 || otherObjects.size() > 1) {

					// searching the correct integration packages
					if (handleCore) {
						Set<MDFObject> coreDependencies = collectUncheckedDependencies(object, currentUnit);
						if (coreDependencies.size() > 0) {
							// the current artifact can't be deleted because of its dependencies
							currentCoreRemoveList.add(object);
							// Change-state infos are only collected when requested. The artifact
							// still goes on the remove list either way.
							if (buildModelChangeStateInfos) {
								modelChangeStateInfos.add(new Triple<>(Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"), object, coreDependencies)); //$NON-NLS-1$
							}
						} else {
							// find integration packages of the current unit this could also be a part of an integration package
							MDFObject composite = object.refImmediateComposite();
							// The artifact is only deleted here when it lives in the integration
							// package assigned to the root of this unit tree. Any other location
							// just removes it from the unit.
							if (composite instanceof MDFReuseUnitCoreIntegration &&
								((MDFReuseUnitCoreIntegration)composite).mdfGetAssignedReuseUnit().equals(MDFReuseUnitUtility.getRootReuseUnit(currentUnit))) {
								MDFReuseUnitCoreIntegration currentCoreIntegration = findCoreIntegration(currentUnit);
								if (currentCoreIntegration != null) {
									boolean reusedWithinType = isReusedWithinRoot(object, currentUnit);
									if (reusedWithinType) {
										// add to remove list since artefact is used by another reuse unit
										currentCoreRemoveList.add(object);
									} else {
										// delete model element
										addToDeletedIfIntegrated(deltamodel, object, currentCoreIntegration.mdfGetCoreArtifactsToIntegrate(), buildModelChangeStateInfos);
									}
								}
							} else
								currentCoreRemoveList.add(object); // add to remove list since it can't be deleted
						}

						// add the other objects to the core integration package
						for (MDFObject otherCoreObject : otherObjects) {
							// The integration package is searched in otherUnit and its enclosing
							// units. If none exists, the other objects are silently not
							// integrated.
							MDFReuseUnitCoreIntegration createCoreIntegration = findCoreIntegration(otherUnit);
							if (createCoreIntegration != null) {
								prepareIntegratedArtifact(currentUnit, otherCoreObject, deltamodel, createCoreIntegration.mdfGetCoreArtifactsToIntegrate());
								deltamodel.addToChangedObjectsCollection(createCoreIntegration.getUUID());
							}
						}
					} else {
						Set<MDFObject> boundaryDependencies = collectUncheckedDependencies(object, currentUnit);
						if (boundaryDependencies.size() > 0) {
							// the current artifact can't be deleted because of its dependencies
							currentCoreRemoveList.add(object);
							if (buildModelChangeStateInfos) {
								modelChangeStateInfos.add(new Triple<>(Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"), object, boundaryDependencies)); //$NON-NLS-1$
							}
						} else {
							// find integration packages from the current unit. this could also be a part of an integration package.
							MDFObject composite = object.refImmediateComposite();
							if (composite instanceof MDFReuseUnitBoundaryIntegration &&
								((MDFReuseUnitBoundaryIntegration)composite).mdfGetAssignedReuseUnit().equals(MDFReuseUnitUtility.getRootReuseUnit(currentUnit))) {
								MDFReuseUnitBoundaryIntegration currentBoundaryIntegration = findBoundaryIntegration(currentUnit);
								if (currentBoundaryIntegration != null) {
									boolean reusedWithinType = isReusedWithinRoot(object, currentUnit);
									if (reusedWithinType) {
										// add to remove list since artefact is used by another reuse unit
										currentCoreRemoveList.add(object);
									} else {
										// delete model element
										addToDeletedIfIntegrated(deltamodel, object, currentBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate(), buildModelChangeStateInfos);
									}
								}
							} else
								currentCoreRemoveList.add(object); // add to remove list since it can't be deleted
						}

						// add the other objects to the boundary integration package
						for (MDFObject otherBoundaryObject : otherObjects) {
							MDFReuseUnitBoundaryIntegration createBoundaryIntegration = findBoundaryIntegration(otherUnit);
							if (createBoundaryIntegration != null) {
								prepareIntegratedArtifact(currentUnit, otherBoundaryObject, deltamodel, createBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate());
								deltamodel.addToChangedObjectsCollection((createBoundaryIntegration.getUUID()));
							}
						}
					}
				} else {
					// change the uuid's of all components of the current unit with those of the new unit.
					MDFObject otherObject = otherObjects.iterator().next();
					// only handle the top objects.
					if (otherObject.refImmediateComposite() == null) {
						Set<MDFObject> objectCoreDependencies = collectUncheckedDependencies(object, currentUnit);
						// When the object has unchecked dependencies and no reuse with the same
						// revision, it cannot be replaced in place. It is removed from the unit,
						// and the other object is integrated instead.
						if (objectCoreDependencies.size() > 0 &&
							!MDFReuseUnitUtility.hasOneReuseWithSameRevision(object, currentUnit, otherObject, handleCore)) {
							// delete currently used artifact
							currentCoreRemoveList.add(object); // add to remove list since it can't be deleted

							// set other object to integration package. so it will be integrated into the current unit.
							if (handleCore) {
								MDFReuseUnitCoreIntegration coreIntegration = findCoreIntegration(otherUnit);
								if (coreIntegration != null) {
									prepareIntegratedArtifact(currentUnit, otherObject, deltamodel, coreIntegration.mdfGetCoreArtifactsToIntegrate());
									deltamodel.addToChangedObjectsCollection(coreIntegration.getUUID());
								}
							} else {
								MDFReuseUnitBoundaryIntegration boundaryIntegration = findBoundaryIntegration(otherUnit);
								if (boundaryIntegration != null) {
									prepareIntegratedArtifact(currentUnit, otherObject, deltamodel, boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate());
									deltamodel.addToChangedObjectsCollection(boundaryIntegration.getUUID());
								}
							}

							if (buildModelChangeStateInfos)
								modelChangeStateInfos.add(new Triple<>(Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"), object, objectCoreDependencies)); //$NON-NLS-1$
						} else {
							// add object and reuses to locked state.
							addRequiredState(modifiableStates, object.refImmediateComposite(), ModifiableState.EDITABLE_CONTENT);
							addRequiredState(modifiableStates, object, ModifiableState.LOCKED_ONLY);

							// replace the complete compose-tree.
							ComposedUUID comps = ComposedUUIDParser.parseComposedUUID(object.getUUID());
							ComposedUUID compo = ComposedUUIDParser.parseComposedUUID(otherObject.getUUID());
							String branchA = comps.getBranchUUID();
							String branchB = compo.getBranchUUID();

							Pair<MDFObject, MDFObject> prototypes = null;
							IReuseUnitService reuseUnitService = getReuseUnitService();
							if (reuseUnitService != null) {
								prototypes = reuseUnitService.getPrototypeArtifacts(object, otherObject);
							}
							// A differing branch, when both are known, or a differing revision
							// makes the last argument true, which switches the subtree matching
							// into its changed-version mode. Prototype artifacts, when the service
							// returns any, are matched the same way.
							if ((branchA != null && branchB != null && !branchA.equals(branchB)) ||
									(!comps.getRevision().equals(compo.getRevision()))) {
								transformation.matchAndFixContextAndXMIIDsOfSubTree(object, otherObject, openAssociations, deltamodel, modifiableStates, true);
								if (prototypes != null)
									transformation.matchAndFixContextAndXMIIDsOfSubTree(prototypes.getValue1(), prototypes.getValue2(), openAssociations, deltamodel, modifiableStates, true);
							} else {
								transformation.matchAndFixContextAndXMIIDsOfSubTree(object, otherObject, openAssociations, deltamodel, modifiableStates, false);
								if (prototypes != null)
									transformation.matchAndFixContextAndXMIIDsOfSubTree(prototypes.getValue1(), prototypes.getValue2(), openAssociations, deltamodel, modifiableStates, false);
							}
						}
					}
				}

				// fix the reuses. The reuses will take the previous and new artifact into account.
				if (otherObjects.size() > 0) {
					MDFObject otherObject = otherObjects.iterator().next();
					for (MDFObject mdfObject : declaringReuses) {
						ComposedUUID comps = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
						ComposedUUID compo = ComposedUUIDParser.parseComposedUUID(otherObject.getUUID());
						// The branch is compared only when the reuse has one; the revision is
						// compared against the other object's own revision.
						if ((comps.getBranchUUID() != null && !comps.getBranchUUID().equals(compo.getBranchUUID()) ||
							 !comps.getRevision().equals(otherObject.mdfGetRevision()))) {
							// only do this if there is no object with the prototype-xmi-id.
							if (otherObject.mdfGetOutermostPackage().getElementByXmiId(mdfObject.getXMIID()) == null) {
								// get the external relations that this object has.
								AbstractMultiValueMap objectLinksToExternalObjects = transformation.getSourceToExternalRelation(mdfObject);
								// since the other reuses is placed in another mof, the reuses there will be cloned into this new mof.
								List<MDFObject> clones = MDFObjectUtil.cloneForReusage(otherObject.mdfGetOutermostPackage(), Collections.singletonList(otherObject), false, false);
								MDFObject clone = clones.iterator().next();
								transformation.matchAndFixContextAndXMIIDsOfSubTree(mdfObject, clone, objectLinksToExternalObjects, deltamodel, modifiableStates, true);
							}
						}
					}
				}
			}

			// remove the collected artifacts from the current unit
			for (MDFObject object : currentCoreRemoveList) {
				if (handleCore)
					currentUnit.mdfGetReuseUnitCore().remove(object);
				else
					currentUnit.mdfGetReuseUnitBoundary().remove(object);
			}
		} finally {
			// re-enable syncing of the software-packages.
			System.setProperty("doNotSyncSW", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Goes from the object's container root to its composite, then to that composite's container
	 * root. Any null along this chain throws.
	 */
	private MDFObject getOwningRoot(MDFObject object) {
		MDFObject containingRoot = object.mdfGetMDFContainer().mdfGetRoot();
		MDFObject composite = containingRoot.refImmediateComposite();
		return composite.mdfGetMDFContainer().mdfGetRoot();
	}

	private void addRequiredState(
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates,
			MDFObject object,
			Set<ModifiableState> currentState) {
		ModifiableStateUtil.addRequiredModifiableState(modifiableStates, object, currentState);
	}

	/**
	 * Find the core integration package in the given unit or one of its enclosing reuse units.
	 */
	private MDFReuseUnitCoreIntegration findCoreIntegration(MDFReuseUnit rootUnit) {
		// The search walks up the composite chain and stops at the first unit that has a package,
		// or at a composite that is not a reuse unit. It returns null if none is found.
		MDFReuseUnitCoreIntegration retVal = rootUnit.mdfGetCoreIntegration();
		MDFObject refComposite = ((MDFObject) rootUnit).refImmediateComposite();
		if (retVal == null && (refComposite instanceof MDFReuseUnit))
			retVal = findCoreIntegration((MDFReuseUnit) refComposite);
		return retVal;
	}

	/**
	 * Find the boundary integration package in the given unit or one of its enclosing reuse units.
	 */
	private MDFReuseUnitBoundaryIntegration findBoundaryIntegration(MDFReuseUnit rootUnit) {
		// get the boundary integration package
		MDFReuseUnitBoundaryIntegration retVal = rootUnit.mdfGetBoundaryIntegration();
		// if there is none then search the enclosing reuse unit.
		MDFObject refComposite = ((MDFObject) rootUnit).refImmediateComposite();
		if (retVal == null && (refComposite instanceof MDFReuseUnit))
			retVal = findBoundaryIntegration((MDFReuseUnit) refComposite);
		return retVal;
	}

	/**
	 * This will handle the reuse-units of the old tree that are not part of the new tree.
	 * The artifacts that are in their integration packages will be marked as deleted, or
	 * reported if they can't be deleted.
	 */
	private void removeUnitArtifacts(
			MDFDeltamodel deltamodel,
			MDFReuseUnit currentReuseUnitTree,
			List<Triple<String, MDFObject, Set<MDFObject>>> modelChangeStateInfos,
			boolean buildModelChangeStateInfos) {

		// core package
		Collection<MDFObject> reuseUnitCore = currentReuseUnitTree.mdfGetReuseUnitCore();
		MDFReuseUnitCoreIntegration coreIntegrationPackage = findCoreIntegration(currentReuseUnitTree);
		if (coreIntegrationPackage != null) {
			for (MDFObject coreArtifact : reuseUnitCore) {
				// first of all check if the deletion of the artifact is possible.
				Set<MDFObject> errorObjects = collectUncheckedDependencies(coreArtifact, currentReuseUnitTree);

				// Blocked artifacts are only skipped when infos are built. Without infos they are
				// still marked as deleted.
				if (errorObjects.size() > 0 && buildModelChangeStateInfos) {
					modelChangeStateInfos.add(new Triple<>(Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"), coreArtifact, errorObjects)); //$NON-NLS-1$
				} else {
					// remove objects from core or boundary
					addToDeletedIfIntegrated(deltamodel, coreArtifact, coreIntegrationPackage.mdfGetCoreArtifactsToIntegrate(), buildModelChangeStateInfos);
				}
			}
		}

		// boundary package
		Collection<MDFObject> reuseUnitBoundary = currentReuseUnitTree.mdfGetReuseUnitBoundary();
		MDFReuseUnitBoundaryIntegration boundaryIntegrationPackage = findBoundaryIntegration(currentReuseUnitTree);
		if (boundaryIntegrationPackage != null) {
			for (MDFObject boundaryArtifact : reuseUnitBoundary) {

				// first of all check if the deletion of the artifact is possible.
				Set<MDFObject> errorObjects = collectUncheckedDependencies(boundaryArtifact, currentReuseUnitTree);

				if (errorObjects.size() > 0 && buildModelChangeStateInfos) {
					modelChangeStateInfos.add(new Triple<>(Messages.getString("MDFDeltaModelReplaceTransformation_deleteArtifact"), boundaryArtifact, errorObjects)); //$NON-NLS-1$
				} else {
					// remove objects from core or boundary
					addToDeletedIfIntegrated(deltamodel, boundaryArtifact, boundaryIntegrationPackage.mdfGetBoundaryArtifactsToIntegrate(), buildModelChangeStateInfos);
				}
			}
		}

		// Recurses depth-first through all contained units of the removed subtree.
		for (MDFReuseUnit containedReuse : currentReuseUnitTree.mdfGetContainedReuseUnits()) {
			removeUnitArtifacts(deltamodel, containedReuse, modelChangeStateInfos, buildModelChangeStateInfos);
		}
	}

	/**
	 * Integrates the top-level artifacts of a contained unit that has no counterpart. The
	 * integration package is looked up from the parent, so for nested units the search starts at
	 * the immediate container, not at tmpReuseUnit.
	 */
	private void integrateContainedArtifacts(
			MDFReuseUnit currentReuseUnit,
			MDFReuseUnit tmpReuseUnit,
			MDFDeltamodel deltamodel,
			MDFReuseUnit containedUnit) {
		for (MDFObject coreArtifact : containedUnit.mdfGetReuseUnitCore()) {
			MDFReuseUnitCoreIntegration reuseUnitCoreIntegration = findCoreIntegration(tmpReuseUnit);
			if (reuseUnitCoreIntegration != null && coreArtifact.refImmediateComposite() == null) {
				prepareIntegratedArtifact(currentReuseUnit, coreArtifact, deltamodel, reuseUnitCoreIntegration.mdfGetCoreArtifactsToIntegrate());
				deltamodel.addToChangedObjectsCollection(reuseUnitCoreIntegration.getUUID());
			}
		}
		for (MDFObject boundaryArtifact : containedUnit.mdfGetReuseUnitBoundary()) {
			MDFReuseUnitBoundaryIntegration reuseUnitBoundaryIntegration = findBoundaryIntegration(tmpReuseUnit);
			if (reuseUnitBoundaryIntegration != null && boundaryArtifact.refImmediateComposite() == null) {
				prepareIntegratedArtifact(currentReuseUnit, boundaryArtifact, deltamodel, reuseUnitBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate());
				deltamodel.addToChangedObjectsCollection(reuseUnitBoundaryIntegration.getUUID());
			}
		}

		for (MDFReuseUnit ru : containedUnit.mdfGetContainedReuseUnits())
			integrateContainedArtifacts(currentReuseUnit, containedUnit, deltamodel, ru);
	}

	@SuppressWarnings("unchecked")
	private void integrateMissingArtifacts(
			MDFReuseUnit currentReuseUnit,
			MDFReuseUnit tmpReuseUnit,
			MDFDeltamodel deltamodel,
			boolean buildModelChangeStateInfos) {
		// used for check if the object must be deleted upon integration
		// do integration of the core artifacts.
		Set<MDFObject> originCompleteArtifacts = null;
		MDFReuseUnit originUnit = null;
		MDFReuseUnit originUnitRoot;
		// Origin artifacts are only known when the current unit has an origin; without one,
		// dependent reuses are not deleted.
		originUnit = currentReuseUnit.mdfGetOriginReuseUnit();
		if (originUnit != null) {
			originUnitRoot = MDFReuseUnitUtility.getRootReuseUnit(originUnit);
			originCompleteArtifacts = MDFReuseUnitUtility.fetchCompleteCore(originUnitRoot);
		} else
			originUnitRoot = null;
		Collection<MDFObject> reuseUnitCoreArtifacts = currentReuseUnit.mdfGetReuseUnitCore();
		AbstractMultiValueMap<String, MDFObject, ? extends Collection<MDFObject>> multiValueMap = new MultiValueSetMap<>();
		for (MDFObject artifact : reuseUnitCoreArtifacts) {
			multiValueMap.put(artifact.mdfGetTypeUUID(), artifact);
		}

		for (MDFObject tmpCoreArtifact : tmpReuseUnit.mdfGetReuseUnitCore()) {
			Collection<MDFObject> coll = multiValueMap.get(tmpCoreArtifact.mdfGetTypeUUID());
			// An artifact type that already exists in the current unit is handled by
			// replaceUuidsInMaps, so only unmatched types are integrated here.
			if (coll == null || coll.size() == 0) {
				MDFReuseUnitCoreIntegration reuseUnitCoreIntegration = findCoreIntegration(tmpReuseUnit);
				// there is no object with same type => artifact has to be integrated. but we have to check if there is a good integration package. If there is no
				// then one has to be created.
				if (reuseUnitCoreIntegration == null && MDFReuseUnitUtility.getRootReuseUnit(tmpReuseUnit).refImmediateComposite() != null) {
					// there is no reuse-unit core integration available. create one.
					reuseUnitCoreIntegration = getReuseUnitService().createCoreIntegration(tmpReuseUnit);
					deltamodel.addToCreatedObjectsCollection(reuseUnitCoreIntegration.getUUID());
				}
				if (reuseUnitCoreIntegration != null && tmpCoreArtifact.refImmediateComposite() == null) {
					if (originCompleteArtifacts != null)
						deleteDependentArtifacts(deltamodel, currentReuseUnit, tmpCoreArtifact, originCompleteArtifacts, buildModelChangeStateInfos, true);
					// Dependent reuses from the old version are removed before the new artifact is
					// added, so that both do not stay in the package.
					prepareIntegratedArtifact(currentReuseUnit, tmpCoreArtifact, deltamodel, reuseUnitCoreIntegration.mdfGetCoreArtifactsToIntegrate());
					deltamodel.addToChangedObjectsCollection(reuseUnitCoreIntegration.getUUID());
				}
			}
		}

		// do integration of the boundary artifacts.
		Set<MDFObject> originBoundaryArtifacts = null;
		if (originUnitRoot != null)
			originBoundaryArtifacts = MDFReuseUnitUtility.fetchCompleteBoundary(originUnitRoot);
		Collection<MDFObject> boundaryArtifacts = currentReuseUnit.mdfGetReuseUnitBoundary();
		multiValueMap = new MultiValueSetMap<>();
		for (MDFObject artifact : boundaryArtifacts) {
			multiValueMap.put(artifact.mdfGetTypeUUID(), artifact);
		}

		for (MDFObject tmpBoundaryArtifact : tmpReuseUnit.mdfGetReuseUnitBoundary()) {
			Collection<MDFObject> coll = multiValueMap.get(tmpBoundaryArtifact.mdfGetTypeUUID());
			if (coll == null || coll.size() == 0) {
				MDFReuseUnitBoundaryIntegration boundaryCoreIntegration = findBoundaryIntegration(tmpReuseUnit);
				// there is no object with same type => artifact has to be integrated. but we have to check if there is a good integration package. If there is no
				// then one has to be created.
				if (boundaryCoreIntegration == null && MDFReuseUnitUtility.getRootReuseUnit(tmpReuseUnit).refImmediateComposite() != null) {
					// there is no reuse-unit boundary integration available. create one.
					boundaryCoreIntegration = getReuseUnitService().createBoundaryIntegration(tmpReuseUnit);
					deltamodel.addToCreatedObjectsCollection(boundaryCoreIntegration.getUUID());
				}
				if (boundaryCoreIntegration != null && tmpBoundaryArtifact.refImmediateComposite() == null) {
					if (originBoundaryArtifacts != null)
						deleteDependentArtifacts(deltamodel, currentReuseUnit, tmpBoundaryArtifact, originBoundaryArtifacts, buildModelChangeStateInfos, false);
					prepareIntegratedArtifact(currentReuseUnit, tmpBoundaryArtifact, deltamodel, boundaryCoreIntegration.mdfGetBoundaryArtifactsToIntegrate());
					deltamodel.addToChangedObjectsCollection(boundaryCoreIntegration.getUUID());
				}
			}
		}
	}

	/**
	 * Search and delete all reuses of artifacts which are depending on the updated artifact (with new version) if the artifacts are in an integration package.
	 * @param deltamodel
	 * @param compUnit the reuse unit whose integration package is searched
	 * @param object the updated object
	 * @param completeSet all core artifacts of the origin reuse unit
	 */
	private void deleteDependentArtifacts(
			MDFDeltamodel deltamodel,
			MDFReuseUnit compUnit,
			MDFObject object,
			Set<MDFObject> completeSet,
			boolean buildModelChangeStateInfos,
			boolean core) {
		MDFReuseUnitCoreIntegration reuseUnitCoreIntegration = null;
		MDFReuseUnitBoundaryIntegration reuseUnitBoundaryIntegration = null;
		if (core)
			reuseUnitCoreIntegration = findCoreIntegration(compUnit);
		else
			reuseUnitBoundaryIntegration = findBoundaryIntegration(compUnit);
		Collection<MDFObject> coreArtifactsToIntegrate = null;
		if (core) {
			if (reuseUnitCoreIntegration != null)
				coreArtifactsToIntegrate = reuseUnitCoreIntegration.mdfGetCoreArtifactsToIntegrate();
		} else {
			if (reuseUnitBoundaryIntegration != null)
				coreArtifactsToIntegrate = reuseUnitBoundaryIntegration.mdfGetBoundaryArtifactsToIntegrate();
		}
		if (coreArtifactsToIntegrate == null)
			return;

		// Selects every origin artifact that has the updated object, compared by UUID, anywhere in
		// its composite ancestry. Example: for the chain A contains B contains C, an updated A
		// selects B and C.
		Set<MDFObject> completeOriginRecursive = new HashSet<>();
		for (MDFObject originObj : completeSet) {
			MDFObject refComposite = originObj.refImmediateComposite();
			while (refComposite != null) {
				String doStringLog = refComposite.getUUID();
				if (object.getUUID().equals(doStringLog)) {
					completeOriginRecursive.add(originObj);
					break;
				}
				refComposite = refComposite.refImmediateComposite();
			}
		}

		for (MDFObject originObj : completeOriginRecursive) {
			for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(originObj, false)) {
				// Only reuses that sit in this package are deleted; reuses elsewhere are left
				// unchanged.
				if (coreArtifactsToIntegrate.contains(reuse)) {
					addToDeletedIfIntegrated(deltamodel, reuse, coreArtifactsToIntegrate, buildModelChangeStateInfos);
				}
			}
		}
		return;
	}

	/**
	 * Delete all artefacts of the core and boundary integration package of the given old reuse unit
	 * from the given deltamodel.
	 * @param deltamodel
	 * @param ruOld
	 */
	@SuppressWarnings("unchecked")
	public void deleteArtefactsFromIntegrationPackages(MDFDeltamodel deltamodel,
			MDFObject ruOld) {
		// The cast throws if ruOld is not a reuse unit.
		MDFReuseUnit reuseUnitOld = (MDFReuseUnit) ruOld;
		Collection<MDFObject> coreArtifactsToIntegrare;
		Collection<MDFObject> coreArtifacts;

		MDFReuseUnitCoreIntegration coreIntegration = findCoreIntegration(reuseUnitOld);
		if (coreIntegration != null) {
			coreArtifactsToIntegrare = coreIntegration.mdfGetCoreArtifactsToIntegrate();
			coreArtifacts = reuseUnitOld.mdfGetReuseUnitCore();
			if (coreArtifacts != null) {
				for (MDFObject ca : coreArtifacts) {
					// Only artifacts that are also in the integration package are deleted, and
					// only the artifact itself, without its children.
					if (coreArtifactsToIntegrare.contains(ca))
						deltamodel.addToDeletedObjects(new ObjectData(ca.getUUID(), ca.getXMIID()));
				}
			}
		}
		Collection<MDFObject> boundaryArtifactsToIntegrare;
		Collection<MDFObject> boundaryArtifacts;
		MDFReuseUnitBoundaryIntegration boundaryIntegration = findBoundaryIntegration(reuseUnitOld);
		if (boundaryIntegration != null) {
			boundaryArtifactsToIntegrare = boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate();
			boundaryArtifacts = reuseUnitOld.mdfGetReuseUnitBoundary();
			if (boundaryArtifacts != null) {
				for (MDFObject boa : boundaryArtifacts) {
					if (boundaryArtifactsToIntegrare.contains(boa))
						deltamodel.addToDeletedObjects(new ObjectData(boa.getUUID(), boa.getXMIID()));
				}
			}
		}
	}

	private boolean isReusedWithinRoot(MDFObject mdfObject, MDFReuseUnit currentReuseUnit) {
		Collection<MDFReuseUnit> coreOfReuseUnits = mdfObject.mdfGetCoreOfReuseUnits();
		MDFReuseUnit rootReuseUnit = MDFReuseUnitUtility.getRootReuseUnit(currentReuseUnit);
		Set<MDFReuseUnit> allRU = new HashSet<>();
		MDFReuseUnitUtility.getAllReuseUnitsRecursive(rootReuseUnit, allRU);
		for (MDFReuseUnit reuseUnit : coreOfReuseUnits) {
			// The unit itself is excluded, so only a use by another unit of the same root tree
			// counts.
			if (!reuseUnit.equals(currentReuseUnit) && allRU.contains(reuseUnit))
				return true;
		}
		Collection<MDFReuseUnit> boundaryOfReuseUnits = mdfObject.mdfGetBoundaryOfReuseUnits();
		for (MDFReuseUnit reuseUnit : boundaryOfReuseUnits) {
			if (!reuseUnit.equals(currentReuseUnit) && allRU.contains(reuseUnit))
				return true;
		}
		return false;
	}

	private void addToDeletedIfIntegrated(MDFDeltamodel deltamodel, final MDFObject mdfObject, Collection<MDFObject> yetIntegratedArtifacts, boolean buildError) {
		// Nothing happens for an artifact outside the given collection, and then its children are
		// not visited either.
		if (yetIntegratedArtifacts.contains(mdfObject)) {
			deltamodel.addToDeletedObjects(new ObjectData(mdfObject.getUUID(), mdfObject.getXMIID()));
			// When infos are requested, the deletion is also posted to the info view.
			if (buildError) {
				IMDFInfoService mdfInfoViewService = MDFDeltaModelReplaceTransformation.getMdfInfoViewService();
				if (mdfInfoViewService != null) {
					mdfInfoViewService.postDeleteToInfoView(
							Messages.getString("MDFDeltaModelReplaceTransformation_cannotDeleteArtifacts"), //$NON-NLS-1$
							Messages.getString("MDFDeltaModelReplaceTransformation_cannotDeleteTheseArtifact"), //$NON-NLS-1$
							mdfObject);
				}
			}
			// Every child is marked as deleted as well, so no orphaned contained objects stay in
			// the delta model.
			MDFObjectUtil.executeForEachChild(mdfObject, new CallableAdapter<Void, MDFObject, RuntimeException>() {

				@Override
				public Void call() {
					deltamodel.addToDeletedObjects(new ObjectData(_input.getUUID(), _input.getXMIID()));
					return null;
				}
			});
		}
	}

	/**
	 * Prepares the given artifact and its contained objects for the integration into the given reuse unit.
	 */
	private void prepareIntegratedArtifact(
			MDFReuseUnit currentReuseUnit,
			MDFObject artifact,
			MDFDeltamodel deltamodel,
			Collection<MDFObject> artifactsToIntegrate) {
		((MDFObjectImpl) artifact).mdfChangeContextUUID(UUIDFactory.createUUID());
		((CheckedOutInDatabaseState) artifact).setLockStatus(false);
		((MDFObjectImpl) artifact).mdfChangeLocalReuseSequence(-1);

		// The XMI id is generated relative to the target unit's package and the artifact's own
		// package, so ids do not clash after integration.
		String xmiID = createXmiId(currentReuseUnit, artifact);
		((MDFObjectImpl) artifact).mdfInternalSetXmiId(xmiID);

		// Only the top-level call passes a collection; recursive calls for sub-containers pass
		// null, so nested roots are not added to the package.
		if (artifactsToIntegrate != null && !artifactsToIntegrate.contains(artifact))
			artifactsToIntegrate.add(artifact);

		deltamodel.addToCreatedObjectsCollection(artifact.getUUID());
		// fix all other xmi id's.
		for (MDFObject modChild : artifact.mdfGetMDFContainer().mdfGetContained()) {
			if (!modChild.equals(artifact)) {
				xmiID = createXmiId(currentReuseUnit, modChild);
				((MDFObjectImpl) modChild).mdfInternalSetXmiId(xmiID);
				deltamodel.addToCreatedObjectsCollection(modChild.getUUID());
			}
		}
		// look out for sub-containers and fix them recursively.
		for (MContainer modContainer : artifact.mdfGetMDFContainer().mdfGetChildContainer())
			prepareIntegratedArtifact(currentReuseUnit, modContainer.mdfGetRoot(), deltamodel, null);
	}

	/**
	 *  Collects objects which prevent the given object from being deleted:
	 *  <ul>
	 *  <li>dependencies that are not checked-out and are not part of the current reuse-unit tree
	 *  <li>the composite parent of the object if it is not checked-out
	 *  </ul>
	 *
	 * @param object object to check the deletability of
	 * @param currentReuseUnit the reuse-unit module in which this model change will be executed
	 * @return set of object which prevent the object from getting deleted
	 */
	private Set<MDFObject> collectUncheckedDependencies(MDFObject object, MDFReuseUnit currentReuseUnit) {
		// The result is empty when the object can be deleted. Callers treat any element as a
		// reason to keep it or to report it.
		Set<MDFObject> errorObjects = new HashSet<>();
		Set<MDFObject> typeObjects = MDFObjectUtil.getInstancesOfRequiresCheckinAndTypeObjects(object);
		Set<MDFObject> allArtifactsOfUnit = MDFReuseUnitUtility.fetchCompleteCoreAndBoundary(MDFReuseUnitUtility.getRootReuseUnit(currentReuseUnit));
		Set<MDFReuseUnit> allReuseUnits = new HashSet<>();
		MDFReuseUnitUtility.getAllReuseUnitsRecursive(MDFReuseUnitUtility.getRootReuseUnit(currentReuseUnit), allReuseUnits);
		for (MDFObject typeObject : typeObjects) {
			// a dependency that is not checked out and not a part of the current reuse-unit tree => error
			if (!((CheckedOutInDatabaseState) typeObject).isCheckedout()
					&& !allArtifactsOfUnit.contains(typeObject)
					&& !allReuseUnits.contains(typeObject))
				errorObjects.add(typeObject);
		}

		// A composite parent that is not checked out cannot be modified, so it blocks the
		// deletion.
		if (object.refImmediateComposite() != null) {
			MDFObject parent = object.refImmediateComposite();
			if (!parent.isCheckedout())
				errorObjects.add(parent);
		}
		return errorObjects;
	}


	private static String createXmiId(MDFReuseUnit reuseUnit, MDFObject artifact) {
		MDFOutermostPackage mdfOutermostPackage = ((MDFObject)reuseUnit).mdfGetOutermostPackage();
		MDFOutermostPackage outerPackage = artifact.mdfGetOutermostPackage();
		return MDFDeltaModelReplaceTransformation.generateXmiId(mdfOutermostPackage, outerPackage);
	}

	private IReuseUnitService getReuseUnitService() {
		IReuseUnitService service;
		BundleContext ctx = MDFActivator.getDefault().getBundle().getBundleContext();
		try {
			ServiceReference[] references = ctx.getServiceReferences(IReuseUnitService.class.getName(), null);
			// Exactly one service must be registered. None, or more than one, logs an error and
			// returns null, and callers must handle null. An empty array would throw on index 0.
			if (references == null || references.length > 1) {
				Log.errorMessage(String.format("Wrong implementation number of service %s", IReuseUnitService.class.getName())); //$NON-NLS-1$
				return null;
			}
			service = (IReuseUnitService) ctx.getService(references[0]);
		} catch (InvalidSyntaxException e) {
			service = null;
			Log.logException("Unable to get service-reference of {0}", e, IReuseUnitService.class.getName()); //$NON-NLS-1$
		}
		return service;
	}

}
