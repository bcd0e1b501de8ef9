package com.elredor.generalStore.utilities.mofmodel;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.reflect.RefObject;
import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * <code>MDFObjectUtil</code> is a helper class for accessing the metamodel of
 * MDFObjects.
 */
public class MDFObjectUtil {

	public static interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
		MDFObject create(MDFOutermostPackage outermostPackage, T_Classification mClassification) throws GModelBridgeException;;
	}

	public static final IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> INTERFACE_CLASS_MDF_OBJECT_CREATOR;
	public static final IMDFObjectCreatorReplaceClassifier<String> 					 CLASSIFIER_STRING_MDF_OBJECT_CREATOR;

	/**
	 * Class is a simple key for the Mapping in replaceClassifier.
	 */
	static class ElementKey {

		private String uuid;

		private String xmiId;

		/**
		 * Instantiates a new element key.
		 * 
		 * @param object the object of which the key should be generated
		 */
		public ElementKey(MDFObject object) {
			xmiId = object.mdfGenXmiId();
			uuid = object.getUUID();
		}
	}

	public static <T_Classification> MDFObject replaceClassifier(final MDFObject target, final T_Classification classifier,
			final IMDFObjectCreatorReplaceClassifier<T_Classification> creator, final boolean reattachToParent,
			final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo, final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		if (target == null)
			return null;

		MDFObject answer;

		final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) target.mdfGetOutermostPackage();

		// true if access is checked and the object was not checked out before the replacement
		final boolean checkedOutBefore = outermost.isCheckAccess() ? !target.mdfIsCheckedOut() : false;

		// Changing a checked-in element, or one whose immediate composite is checked in, is only
		// tolerated while an ignore-check-in-states result is active; otherwise the replacement is
		// refused before anything is modified.
		if (outermost.isCheckAccess() && (!target.mdfIsCheckedOut() ||
				(target.refImmediateComposite() != null && !target.refImmediateComposite().mdfIsCheckedOut()))) {
			if (outermost.getIgnoreCheckInStatesAndLocksResult() == null)
				throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", target);
		}

		// With replaceAllReuses false only the target itself is replaced; otherwise every reuse of
		// it is, and more than one reuse requires reattachToParent, because the replacements
		// cannot otherwise be placed back.
		final Set<? extends MDFObject> reuses = replaceAllReuses ? getReUsesOfObject(target, true, false, false, MDFObject.class) : Collections.singleton(target);
		if (reuses.size() > 1 && !reattachToParent)
			throw new IllegalArgumentException(MessageFormat.format("Object {0}:{1}/{2} has more than one reuse. In order to replace it with the classifier {3} reattach-to-parent has to be true.",
					target.mdfGetInterfaceClass(),
					target.getUUID(),
					target.getXMIID(),
					classifier));

		// Scopes and container synchronisation stay disabled for the whole replacement, so the
		// half-built state (new element created, old one not yet deleted) is never synchronised.
		try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = outermost.getMdfScopeHandler().execWithDisabledScope()) {
			answer = outermost.runDisabledSyncContainers(new Callable<MDFObject>() {
				private MDFObject replacement = null;

				@Override
				public MDFObject call() throws Exception {
					final Map<MDFObject, ElementKey> mappingForNewElementToOldOB = new HashMap<MDFObject, MDFObjectUtil.ElementKey>();
					final Map<MDFObject, String> mappingFromChildrenToOldUUID = new HashMap<MDFObject, String>();

					// One composed UUID is built once and shared by all replacements of the
					// reuses, so they keep one object identity and differ only where later steps
					// change it.
					final ComposedUUID newUUID = new ComposedUUID();
					newUUID.setRevision(target.mdfGetRevision());
					newUUID.setRoot(target.mdfIsMDFContainerRoot());
					newUUID.setObjectUUID(UUIDFactory.createUUID());
					if (!target.mdfIsMDFContainerRoot())
						newUUID.setContextUUID(UUIDFactory.createUUID());
					if (outermost.getDB().getDatabaseSupportKnowledge().hasBranchSupport())
						newUUID.setBranchUUID(UUIDFactory.createUUID());

					for (MDFObject reuse : reuses) {

						final MDFObject test = creator.create(reuse.mdfGetOutermostPackage(), classifier);

						// The replacement needs its own XMI id now, because the identifier restore
						// loop below overwrites it with the old one only for copied elements.
						test.mdfGenXmiId(); // ensure new created xmi id (if xmi id creation is disabled!!!)
						// A replacement whose classifier can never be a container root must not
						// carry the root flag, even if the target was a root.
						if (!test.mdfIsPossibleMDFContainerRoot())
							newUUID.setRoot(false);

						final String uuid;
						if (outermost.hasReusableContainerSupport())
							uuid = newUUID.toString();
						else
							uuid = UUIDFactory.createUUID();

						if (test.getUUID() == null)
							test.mdfSetUUID(uuid);

						// Removed reuses get an empty replacement: no attributes, relations or
						// parent are copied and no identifiers are restored, but they still count
						// as the replacement if they are the target.
						if (!reuse.refIsRemoved()) {
							// deleted are not copied !!!
							copyAllPossibleAttributes(test, reuse);

							copyAllPossibleMetainfos(test, reuse);

							copyAllPossibleRelations(test, reuse, true);

							// An override map takes precedence over reattachToParent; a reuse
							// missing from the map is left without a parent.
							if (overrideReattachTo != null) {
								// use explicit parent information from the parameter overrideReattachTo if available
								final Pair<String, MDFObject> location = overrideReattachTo.get(reuse);
								if (location != null)
									addToParent(test, location.getValue2(), location.getValue1());
							} else if (reattachToParent) {
								setSameParentOfElement(reuse, test);
								// Without a composite inside a container type, a possible
								// container root is turned into a container instance.
								if (test.refImmediateComposite() == null && test.mdfGetMDFContainer() instanceof MContainerType) {
									if (test.mdfIsPossibleMDFContainerRoot()) {
										((MDFObjectImpl)test).morphToInstance(null);
									}
								} else if (test.refImmediateComposite() == null) {
									// UUID of the complete sub-model has to be updated with the new Context Id
									final ComposedUUID newRootUuid = newUUID.clone();
									String contextUUID = newRootUuid.getContextUUID();
									if (contextUUID == null) {
										contextUUID = UUIDFactory.createUUID();
										newRootUuid.setContextUUID(contextUUID);
									}

									ComposedUUID oldUUID;
									((MDFObjectImpl) test).mdfInternalSetUUID(newRootUuid.toString());
									Collection<MDFObject> collect = new HashSet<MDFObject>();
									getAllChildrenRecursive(test, collect);

									for (final MDFObject child : collect) {
										// Nested container roots keep their own UUID, since they
										// open their own context.
										if (child.mdfIsMDFContainerRoot())
											continue;
										oldUUID = ComposedUUIDParser.parseComposedUUID(child.getUUID());
										oldUUID.setContextUUID(contextUUID);
										mappingFromChildrenToOldUUID.put(child, child.getUUID());
										((MDFObjectImpl) child).mdfInternalSetUUID(oldUUID.toString());
									}
								}
							} else {
								// Without reattaching, the replacement becomes a standalone
								// context with a new context id, and its related objects are moved
								// to its container.
								final ComposedUUID newRootUuid = newUUID.clone();
								newRootUuid.setContextUUID(UUIDFactory.createUUID());
								((MDFObjectImpl) test).mdfInternalSetUUID(newRootUuid.toString());
								((MDFObjectImpl)test).updateMDFContainerOfRelatedObjects(null);
							}
							mappingForNewElementToOldOB.put(test, new ElementKey(reuse));
						}

						if (reuse == target)
							replacement = test;
					}

					// delete old element! !!
					ComposedUUID oldUUID = ComposedUUIDParser.parseComposedUUID(target.getUUID());
					// The old reuses are deleted only after all replacements exist, so every copy
					// above could still read from them.
					for (MDFObject reuse : reuses) {
						if (detachOldReuses)
							((MDFObjectImpl) reuse).mdfDetach();

						reuse.mdfDeleteInContext();
					}

					// Predecessor revisions of the replaced object stop being marked as newest.
					setPredecessorsToNotLatest(oldUUID, outermost);

					// restore the identifiers of the replaced elements on the new elements
					for (Map.Entry<MDFObject, ElementKey> pair : mappingForNewElementToOldOB.entrySet()) {
						final ElementKey elementKey = pair.getValue();

						String oldUUIDEntry = elementKey.uuid;
						String oldXMIID = elementKey.xmiId;
						MDFObjectImpl newWrapper = (MDFObjectImpl) pair.getKey();
						// A null old XMI id means id generation was disabled; then the generated
						// UUID stays, while the null XMI id is still written.
						if (oldXMIID != null) // en-/dis-abled generation of xmiId
							newWrapper.mdfInternalSetUUID(oldUUIDEntry);
						newWrapper.mdfInternalSetXmiId(oldXMIID);

						// An element that counted as not yet checked out (see above) is recorded
						// as checked out in the ignore result.
						if(checkedOutBefore) {
							outermost.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(MDFObjectWrapper.wrap(newWrapper), ModifiableState.CHECKED_OUT);
						}
					}

					// The temporary context UUIDs of the children are reverted, so they keep their
					// original identities.
					for (Map.Entry<MDFObject, String> pair : mappingFromChildrenToOldUUID.entrySet()) {
						((MDFObjectImpl) pair.getKey()).mdfInternalSetUUID(pair.getValue());
					}

					return replacement;
				}

			});
		} catch (Exception e) {
			Log.logException("error while replacing classifier", e);
			// Runtime exceptions are logged and rethrown; checked ones are logged and turn the
			// result into null.
			if(e instanceof RuntimeException)
				throw (RuntimeException) e;
			answer = null;
		}

		return answer;
	}

	private static void setPredecessorsToNotLatest(ComposedUUID uuid, MDFOutermostPackageImpl outermost) {
		Collection<? extends MDFObject> reuses = getGetAllPredecessorReuses(outermost, uuid);

		for (MDFObject reuse : reuses) {
			((CheckedOutInDatabaseState) reuse).setNewestRevisionStatus(false);
		}
	}

	/**
	 * Defaults: all reuses are replaced and old reuses are not detached.
	 */
	public static MDFObject replaceClassifier(final MDFObject target, final String classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo) throws GModelBridgeException {
		return replaceClassifier(target, classifier, reattachToParent, overrideReattachTo, true, false);
	}

	public static MDFObject replaceClassifier(final MDFObject target, final String classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo,
			final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		return replaceClassifier(target, classifier, CLASSIFIER_STRING_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, replaceAllReuses, detachOldReuses);
	}

	public static MDFObject replaceClassifier(final MDFObject target, final Class<? extends MDFObject> classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo,
			final boolean replaceAllReuses, final boolean detachOldReuses) throws GModelBridgeException {
		return replaceClassifier(target, classifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, replaceAllReuses, detachOldReuses);
	}

	/**
	 * Same defaults as the string variant: replace all reuses, no detach.
	 */
	public static MDFObject replaceClassifier(final MDFObject target, final Class<? extends MDFObject> classifier, final boolean reattachToParent, final Map<MDFObject, Pair<String, MDFObject>> overrideReattachTo) throws GModelBridgeException {
		return replaceClassifier(target, classifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent, overrideReattachTo, true, false);
	}

	/**
	 * Copies an element by creation and using the attribute
	 * <b>copyAllPossibleAttributes</b> and <b>copyAllPossibleRelations</b>.
	 * 
	 * @param toCopy
	 *             - the Element to Copy
	 * @return new element with all attributes of the old
	 */
	public static MDFObject copyElement(MDFObject toCopy) {
		MDFObject copy = null;
		if (toCopy != null) {
			String qualifiedName = toCopy.mdfGetQualifiedType();
			IModelBridge bridge = (IModelBridge) (toCopy.mdfGetOutermostPackage()).getBridge();
			try {

				copy = (MDFObject) bridge.createMDFObjectByName(qualifiedName);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", qualifiedName);
			}

			if (copy != null) {
				// ensure new UUID
				copy.mdfSetUUID(UUIDFactory.createUUID());
				// ensure new XMI_ID
				copy.mdfGenXmiId();
				copyAllPossibleAttributes(copy, toCopy);
				// Relations are copied with false here, unlike replaceClassifier which passes
				// true.
				copyAllPossibleRelations(copy, toCopy, false);
			}
		}
		return copy;
	}

	/**
	 * Merges without a caller status; a new MultiStatus is created.
	 */
	public static IStatus mergeObjects(MDFObject leading, MDFObject handed) {
		return mergeObjects(leading, handed, null);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus) {
		return mergeObjects(leading, handed, resultStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes) {
		return mergeObjects(leading, handed, resultStatus, checkTypes, false);
	}

	public static MultiStatus mergeObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes, boolean overwriteAttributes) {
		MultiStatus mergeStatus = resultStatus;
		if (resultStatus == null) {

			mergeStatus = new MultiStatus(
					"vellavex.mdf", 
					0,
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.merge.multiStatus.message"), 
					null);
		}

		// With checkTypes false, differing type classes are accepted; merging an object into
		// itself is always cancelled.
		boolean noCheckAndSameClasses = getTypeClass(leading).equals(getTypeClass(handed));
		if (!checkTypes)
			noCheckAndSameClasses = true;

		// A cancelled merge adds a CANCEL entry and leaves both objects unchanged.
		if (!noCheckAndSameClasses || leading.equals(handed)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf",
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeCancelled.message", leading.getUUID(), handed.getUUID())));

			return mergeStatus;
		}

		// Es wird ueber die Kinder des obligatorischen multiplicity One
		// navigiert.
		for (AssociationEnd ass : getAvailableChildrensAssociationEnd(getTypeClass(leading))) {
			// Only single-valued child ends are merged recursively, and only when both sides hold
			// a value and they differ.
			if (ass.getMultiplicity().getUpper() == 1) {

				MDFObject o_1 = (MDFObject) leading.mdfGetValue(ass.getName());

				if (o_1 != null) {

					// Da eine UpperGrenze von 1 existiert ist nur ein Value
					// erlaubt
					// also get.
					MDFObject o_2 = (MDFObject) handed.mdfGetValue(ass.getName());
					if (o_2 != null && !o_1.equals(o_2)) {
						mergeStatus = mergeObjects(o_1, o_2, mergeStatus);
					}
				}
			}
		}

		copyAllPossibleAttributes(leading, handed, overwriteAttributes);
		copyAllPossibleRelations(leading, handed, true, false);

		// Das Löschen muss am Ende stehen

		if (!handed.refIsRemoved()) {
			try {
				handed.mdfDeleteInContext();
			} catch (GIllegalModelAccessException e) {
				final String message = com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", e.getProtectedObjectInfo().getUUID(), e.getProtectedObjectInfo().getMofClassName());
				Log.errorMessage(message, e.getProtectedObjectInfo());
				final MDFObject object = (MDFObject) leading.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
				mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, e, object));
			}
		}
		return mergeStatus;
	}

	/**
	 * Merges two objects in a way that the handed object will be replaced by the leading.
	 * This method is usable for Reused objects, Objects that have a predecessor in a lower or higher contained branch.
	 * This method analyses the UUID of the objects of the innermost container.
	 * 
	 * @param leading the Object that should be kept
	 * @param handed the Object that should be deleted
	 * @return a MultiStatus of informations and warnings generated during merging
	 */
	public static IStatus mergeReusedObjects(MDFObject leading, MDFObject handed) {
		return mergeReusedObjects(leading, handed, null, true);
	}

	/**
	 * Merges two objects in a way that the handed object will be replaced by the leading.
	 * This method is usable for Reused objects, Objects that have a predecessor in a lower or higher contained branch.
	 * This method analyses the UUID of the objects of the innermost container.
	 * 
	 * @param leading the Object that should be kept
	 * @param handed the Object that should be deleted
	 * @param resultStatus a MultiStatus that this method can add IStatus Objects to.
	 * @return a MultiStatus of informations and warnings generated during merging
	 */	
	public static MultiStatus mergeReusedObjects(MDFObject leading, MDFObject handed, MultiStatus resultStatus, boolean checkTypes) {
		// Objects that are not reuses of each other are merged the plain way.
		if (!isReuse(leading, handed))
			return mergeObjects(leading, handed, resultStatus, checkTypes);

		MultiStatus mergeStatus = resultStatus;
		if (resultStatus == null) {

			mergeStatus = new MultiStatus(
					"vellavex.mdf", 
					0,
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.merge.multiStatus.message"), 
					null);
		}

		boolean noCheckAndSameClasses = getTypeClass(leading).equals(getTypeClass(handed));
		if (!checkTypes)
			noCheckAndSameClasses = true;

		if (!noCheckAndSameClasses || leading.equals(handed)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf",
					com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeCancelled.message", leading.getUUID(), handed.getUUID())));

			return mergeStatus;
		}

		// Container synchronisation stays off during the whole recursive merge and is restored
		// when the block exits.
		try (MDFOutermostPackageImpl.MDFAutoCloseable closeable = ((MDFOutermostPackageImpl) leading.mdfGetOutermostPackage()).execWithDisabledSyncContainers();) {

			// Es wird ueber die Kinder des obligatorischen multiplicity One
			// navigiert.
			for (AssociationEnd ass : getAvailableChildrensAssociationEnd(getTypeClass(leading))) {
				if (ass.getMultiplicity().getUpper() == 1) {
					Object leadValue = leading.mdfGetValue(ass.getName());
					if (leadValue instanceof MDFObject) {
						Object hadedValue = handed.mdfGetValue(ass.getName());
						if (hadedValue instanceof MDFObject && !leadValue.equals(hadedValue)) {
							mergeStatus = mergeReusedObjects((MDFObject) leadValue, (MDFObject) hadedValue, mergeStatus, checkTypes);
						}
					}
				} else {
					Object leadValue = leading.mdfGetValue(ass.getName());
					if (leadValue instanceof Collection<?>) {
						Object handedValue = handed.mdfGetValue(ass.getName());
						if (handedValue instanceof Collection<?>) {
							// The collections are copied first, because the nested merges delete
							// handed elements and would otherwise change the lists being iterated.
							List<?> leadList = new ArrayList<>((Collection<?>) leadValue);
							List<?> handedList = new ArrayList<>((Collection<?>) handedValue);
							for (Object leadElement :  leadList) {
								for (Object handedElement :  handedList) {
									// Elements already removed by an earlier pair in this loop are
									// skipped.
									if (leadElement instanceof MDFObject && handedElement instanceof MDFObject && !((MDFObject) leadElement).refIsRemoved() && !((MDFObject) handedElement).refIsRemoved()) {
										if (!leadElement.equals(handedElement)) {
											// Reused container roots are merged as reuses; other
											// pairs only when version id and local reuse sequence
											// match, so unrelated elements are not combined.
											if (((MDFObject) leadElement).mdfIsMDFContainerRoot() && isReuse((MDFObject) leadElement, (MDFObject) handedElement)) {
												mergeStatus = mergeReusedObjects((MDFObject) leadElement, (MDFObject) handedElement, mergeStatus, checkTypes);
											} else {
												// generate uuid objects
												ComposedUUID leadingUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject) leadElement).getUUID());
												ComposedUUID handedUUID = ComposedUUIDParser.parseComposedUUID(((MDFObject) handedElement).getUUID());

												if (ObjectUtils.equalsSafely(leadingUUID.getVersionID(), handedUUID.getVersionID()) &&
														ObjectUtils.equalsSafely(leadingUUID.getLocalReuseSequence(), handedUUID.getLocalReuseSequence())) {
													// only elements with the same version and local reuse sequence are merged
													mergeStatus = mergeObjects((MDFObject) leadElement, (MDFObject) handedElement, mergeStatus, checkTypes);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			copyAllPossibleAttributes(leading, handed);
			copyAllPossibleRelations(leading, handed, true, false);

			// Das Löschen muss am Ende stehen

			if (!handed.refIsRemoved()) {
				try {
					handed.mdfDeleteInContext();
				} catch (GIllegalModelAccessException e) {
					final String message = com.elredor.generalStore.model.transfer.Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message", e.getProtectedObjectInfo().getUUID(), e.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, e.getProtectedObjectInfo());
					final MDFObject object = (MDFObject) leading.mdfGetOutermostPackage().getElementByUUID(e.getProtectedObjectInfo().getUUID());
					mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, e, object));
				}
			}
			return mergeStatus;
		}
	}

	/**
	 * Returns the root element of the containment hierarchy of a MDFObject.
	 * 
	 * @param current the MDFObject
	 * @return the outermost composite of the given MDFObject
	 */
	public static MDFObject getRootOfModel(MDFObject current) {
		MDFObject result = current;
		MDFObject parent = current.refImmediateComposite();
		// Walks up until no composite remains; an object without a composite is its own root.
		while (parent != null) {
			result = parent;
			parent = result.refImmediateComposite();
		}
		return result;
	}

	/**
	 * Creates a temporary containment for the given MDFOutermostPackage. This
	 * method makes it possible to temporary add MDFObjects to be able to
	 * execute methods like copy necessary attributes to other objects.
	 * 
	 * @param mdfop
	 *            the MDFOutermostPackage the temporary MDFOutermostPackage has the same
	 *            metamodel as the given one
	 * @return a temporary the MDFOutermostPackage with the same metamodel
	 */
	public MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage mdfop) {

		// save metamodelId
		IMetamodelIdentifier mmId = mdfop.getModelBridge().getMetamodelIdentifier();

		// get the bundle context
		BundleContext bctx = MDFActivator.getDefault().getBundle()
				.getBundleContext();
		// create a new model bridge
		IMDFModelBridge modelBridgeFactory = (IMDFModelBridge) BridgeFactoryHelper
				.createBridge(bctx, mmId);
		// release the bridge factory
		BridgeFactoryHelper.releaseBridgeFactory(bctx);

		// The bridge factory is released before this call; only the created bridge is used.
		return modelBridgeFactory.getGenericExtend();
	}

	/**
	 * Collects recursive all children that are not containerRoots, beginning on
	 * the given root element.
	 * 
	 * @param rootElement 
	 *                       - the object to start searching
	 * @return - a set of all children objects
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(
			MDFObject rootElement) {

		Set<MDFObject> collectedElements = new HashSet<MDFObject>();

		// Container roots and everything below them are skipped, since they belong to another
		// container.
		for (final MDFObject object : rootElement.mdfGetElementContents()) {
			if (object.mdfIsMDFContainerRoot()) {
				continue;
			} else {
				collectedElements.add(object);
				collectedElements.addAll(getDependentChildrenRecursivly(object));
			}
		}
		return collectedElements;
	}

	public static boolean isContentOfNearestCommonParentChangeable(MDFObject reference, MDFObject currentObject) {
		MDFObject nearestCommonParent = findNearestCommonParent(reference, currentObject);
		// False if the two objects have no common parent.
		if (nearestCommonParent != null && isChangeableRegardingCheckinState(nearestCommonParent)) {
			return true;
		}

		return false;
	}

	public static boolean isChangeableRegardingCheckinState(MDFObject object) {
		// Changeable when checked out, when the container root was recreated locally, or when the
		// UUID holds a relative revision.
		if (object.mdfIsCheckedOut() || ((CheckedOutInDatabaseState) (object.mdfGetMDFContainer().mdfGetRoot())).isRecreatedLocally() || ComposedUUIDParser.parseComposedUUID(object.getUUID()).isRelativeRevision()) {
			return true;
		}
		return false;
	}

	public static String[] getNLSEnumValues(final EnumerationType enumType) {
		final String[] values = getEnumValues(enumType);
		final String[] nlsNames = new String[values.length];
		// The NLS names keep the order of the enum values, index for index.
		for (int i = 0; i < values.length; i++) {
			nlsNames[i] = enumType.refNLSName(values[i]);
		}
		return nlsNames;
	}

	public static Collection<Classifier> getAllSuperClasses(
			final RefObject refObject) {
		return getAllSuperClasses((Classifier) refObject.refMetaObject());
	}

	public static Collection<Classifier> getAllSuperClasses(
			final Classifier classifier) {
		// A set, so a superclass reached on several paths appears only once.
		final HashSet<Classifier> classifiers = new HashSet<Classifier>(50);
		getAllSuperClasses(classifiers, classifier);
		return classifiers;
	}
}
