package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import almeRel.ContainerUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Checks that "reuse" of container elements has not been broken.
 */
public class CheckReuses implements IModelConsistencyCheck {

	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;
	}


	@Override
	public IStatus checkConsistency(MDFOutermostPackage mdfop) {
		/*
		 * First, check whether reusable container support is enabled. If it is not, let
		 * the test complete successfully.
		 */
		if(!mdfop.hasReusableContainerSupport()) {
			return new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
		}
		
		/*
		 * Execute the actual checks with authority management and dynamic loading
		 * disabled.
		 */
		List<ConsistencyCheckStatus> statuses = new ArrayList<>();
		
		// Both modes are reverted when the resources close, in reverse order of opening, even if a
		// check throws; the cast assumes the model is an MDFOutermostPackageImpl.
		try (MDFOutermostPackageImpl.MDFAutoCloseable c1=((MDFOutermostPackageImpl)mdfop).execWithAuthorityManagementDisabled();
			 MDFOutermostPackageImpl.MDFAutoCloseable c2=((MDFOutermostPackageImpl)mdfop).execWithDynamicLoadDisabled();) {
			
			statuses = collectReuseStatuses(mdfop);
		}

		/*
		 * If no problems have been detected, return a success status.
		 */
		if(statuses.size()==0) {
			return new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
		}
		/*
		 * If exactly one error has occurred, simply return this one result. If more than one
		 * error occurs, it is encapsulated in a MultiStatus object.
		 */
		if(statuses.size()==1) {
			return statuses.get(0);
		}
		return new MultiStatus("vellavex.mdf", IStatus.ERROR, 
				statuses.toArray(new ConsistencyCheckStatus[statuses.size()]), 
				Messages.getString("CheckReuses.msg.failed"), null);
	}
	
	/**
	 * Performs all reuse checks and returns the found errors.
	 * 
	 * The method is called with authority management and dynamic loading disabled.
	 *
	 * @param mdfop Model to be checked.
	 * @return List of discovered inconsistencies.
	 */
	private List<ConsistencyCheckStatus> collectReuseStatuses(MDFOutermostPackage mdfop) {
		List<ConsistencyCheckStatus> statuses = new ArrayList<>();
		// Shared across all entries: once an object has been checked as the reuse of another, it
		// is not taken up again as a general element, so each reuse pair is checked from one side
		// only.
		Set<String> visitedObjects = new HashSet<>();

		for(Map.Entry<String, MDFObject> e1: mdfop.getUUID2MDFObject().entrySet()) {
			if(visitedObjects.contains(e1.getKey())) {
				continue;
			}
			visitedObjects.add(e1.getKey());
			
			try {
				// A ClassCastException raised while reading reuses or comparing a pair becomes an
				// error for the general element and ends the check of its remaining reuses.
				for(MDFObject o2: MDFObjectUtil.getReUsesOfObject(e1.getValue(), false)) {
					// Each reuse is marked before its pair is checked, so it is skipped later when
					// the outer loop reaches its own entry.
					visitedObjects.add(o2.getUUID());
					
					checkReusePair(e1.getValue(), o2, statuses);
				}
			}
			catch(ClassCastException ex) {
				ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
				status.setSeverity(IStatus.ERROR);
				String affectedArtifact = e1.getValue().getUUID();
				status.setDescription(Messages.getString("CheckReuses.differentType", 
						ComposedUUIDParser.extractObjectUUID(affectedArtifact)));
				status.setUuidOfAffectedArtifact(affectedArtifact);
				statuses.add(status);
			}
		}
		return statuses;
	}
	
	/**
	 * Performs all checks between one pair of elements.
	 * 
	 * A pair of elements consists of a more general element and a more specific
	 * substitute element.
	 * 
	 * The following checks are performed:
	 * 1) the version attributes must match (except for configuration attributes).
	 * 2) the composed elements must correspond to one another, in both directions.
	 * 3) required relationships are verified in both directions.
	 * 
	 * @param e1 General element to be checked.
	 * @param e2 Specific element to be checked.
	 * @param statuses List to which occurring errors are reported.
	 */
	private void checkReusePair(MDFObject e1, MDFObject e2, List<ConsistencyCheckStatus> statuses) {		
		/*
		 * Check version attributes of both elements.
		 */
		checkVersionAttributes(e1, e2, statuses);

		/*
		 * Check that all composed elements of both objects correspond to one another.
		 */
		Set<MDFObject> e1Children = e1.mdfGetElementContents();
		Set<MDFObject> e2Children = e2.mdfGetElementContents();
		// Called twice with the roles swapped, so a child present on only one side is reported
		// whichever side holds it.
		checkCompositeChildren(e1, e2, e1Children, e2Children, statuses);
		checkCompositeChildren(e2, e1, e2Children, e1Children, statuses);
		
		/*
		 * Determines the divergence levels of e1 and e2, i.e. the elements from which
		 * these elements are no longer 're-use'.
		 */
		Pair<MDFObject, MDFObject> p = findDivergence(e1, e2);
		
		/*
		 * Check that all relationships required for e1 are present in e2.
		 */
		checkRelations(e1, e2, p.getValue1(), p.getValue2(), statuses);
		/*
		 * and vice versa.
		 */
		checkRelations(e2, e1, p.getValue2(), p.getValue1(), statuses);
	}

	/**
	 * Checks whether all version attributes of a general object e1 match those of a
	 * specific object e2.
	 * 
	 * @param e1 First object entering into the check.
	 * @param e2 Second object entering into the check.
	 * @param statuses List to which occurring errors are reported.
	 */
	private void checkVersionAttributes(MDFObject e1, MDFObject e2, List<ConsistencyCheckStatus> statuses) {
		IMDFModelBridge b = e1.mdfGetOutermostPackage().getBridge();
		Map<String, String> attRefs = new HashMap<>();
		Set<String> failedAtts = new HashSet<>();
		
		// Only the attributes of e1 are walked; an attribute that exists on e2 alone is never
		// compared here.
		e1.mdfGetAttributes(attRefs);
		for(Map.Entry<String, String> e: attRefs.entrySet()) {
			/*
			 * Extract the attribute name.
			 */
			String attName = b.extractMethodName(e.getKey());
			/*
			 * Configuration attributes can be specifically adapted to match the requirements 
			 * of the specific element. These do not have to take over the values of the
			 * corresponding attributes of the general element.
			 */
			if(isConfigurationAttribute(e1, attName)) {
				continue;
			}
			
			// The type is read from e2 and is needed only in the string fallback below; it assumes
			// e2 has the same attribute.
			Class<?> type = e2.mdfGetFeatureType(attName);
			Object v2 = e2.mdfGetValue(attName);
			if(v2 instanceof MDFRichText) {
				/*
				 * String representations of rich text objects cannot be compared,
				 * so the rich text objects themselves are compared.
				 */
				if(!ObjectUtils.equalsSafely(v2, e1.mdfGetValue(attName))) {
					failedAtts.add(Messages.getString("CheckReuses.msg.wrongAttributeValue", attName));
				}
				continue;
			}
			
			/*
			 * Compare the attribute values with regard to their string representations.
			 * If the values do not match, the attribute is put on the list of failed attributes.
			 */
			if(!ObjectUtils.equalsSafely(e.getValue(), MDFObjectUtil.getStringValue(v2))) {
				/*
				 * String attributes are initialized with their default value, even if there is 
				 * a null reference instead of a string object.
				 * When comparing string values, this specific case must be considered therefore.
				 */
				if(type.isAssignableFrom(String.class)) {
					if(!ObjectUtils.equalsWithDefaultValue(e.getValue(), MDFObjectUtil.getStringValue(v2), "")) {
						failedAtts.add(Messages.getString("CheckReuses.msg.wrongAttributeValue", attName));
					}
				}
				else {
					failedAtts.add(Messages.getString("CheckReuses.msg.wrongAttributeValue", attName));
				}
			}
		}

		if(failedAtts.size()>0) {
			/*
			 * At least one attribute differs; all of them are reported in one status.
			 */
			ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
			status.setSeverity(IStatus.ERROR);
			status.setDescription(Messages.getString("CheckReuses.msg.failedVersionAttributes"));
			status.setUuidOfAffectedArtifact(e1.getUUID());
			// failedAtts is a set, so the same attribute is reported at most once per pair.
			for(String message: failedAtts) {
				status.addRelatedArtifacts(e2.getUUID(), message);
			}
			statuses.add(status);
		}
	}
	
	/**
	 * Checks whether all elements composed by e1 also still exist in e2.
	 * 
	 * The check is performed in both directions in order to guarantee a 1:1
	 * assignment between the general and the specific reused elements.
	 * 
	 * @param e1 Object of which composed elements need to be present in e2.
	 * @param e2 Second object entering into the check.
	 * @param composedE1 Set of objects which are composed by e1.
	 * @param composedE2 Set of objects which are composed by e2.
	 * @param statuses List to which occurring errors are reported.
	 */
	private void checkCompositeChildren(MDFObject e1, MDFObject e2, Set<MDFObject> composedE1, Set<MDFObject> composedE2, List<ConsistencyCheckStatus> statuses) {
		Set<Pair<String, String>> failedAtts = new HashSet<>();
		
		for(MDFObject e: composedE1) {
			if(isContextSensitive(e)) {
				/*
				 * Context-dependent elements do not have to match.
				 */
				continue;
			}
			String attName1 =  getCompositeAttribute(e);
			boolean matchFound = false;
			// Searches the reuses of e for one held directly by e2; only the first such candidate
			// that passes the container check is evaluated.
			for(MDFObject eOfE2: MDFObjectUtil.getReUsesOfObject(e, false)) {
				if(eOfE2.refImmediateComposite()==e2) {
					// For container roots, differing local reuse sequences mean the candidate
					// belongs to another reuse of the container and is skipped.
					if(eOfE2.mdfIsMDFContainerRoot() && e.mdfGetMDFContainer().mdfGetLocalReuseSequence()
							!=eOfE2.mdfGetMDFContainer().mdfGetLocalReuseSequence()) {
						/*
						 * A container root only matches if both containers have the same
						 * local reuse sequence.
						 */
						continue;
					}
					if(composedE2.contains(eOfE2)) {
						String attName2 = getCompositeAttribute(eOfE2);
						/*
						 * A reused object must belong to the same composite relationship as the
						 * corresponding general element.
						 */
						matchFound = attName1.equals(attName2);
						break;
					}
				}
			}
			if(!matchFound) {
				// The pair keeps the message and the child's UUID; since it goes into a set, the
				// same child is listed only once.
				failedAtts.add(new Pair<>(Messages.getString("CheckReuses.msg.missingCompositeRelation", attName1, e.getUUID()), e.getUUID()));
			}
		}
		
		if(failedAtts.size()>0) {
			ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
			status.setSeverity(IStatus.ERROR);
			status.setDescription(Messages.getString("CheckReuses.msg.failedCompositeChildren"));
			status.setUuidOfAffectedArtifact(e1.getUUID());
			/*
			 * Flag all error-producing elements as related artifacts of the status.
			 */
			for(Pair<String, String> p: failedAtts) {
				status.addRelatedArtifacts(e2.getUUID(), p.getValue1(), p.getValue2());
			}
			statuses.add(status);
		}
	}


	/**
	 * Checks whether the relations of e1 have corresponding relations in e2.
	 * 
	 * The check is called in both directions in order to guarantee a 1:1 assignment between the 
	 * general element and the substitute element.
	 * 
	 * @param e1 Object of which relations need to be present in e2.
	 * @param e2 Second object entering into the check.
	 * @param divergentE1 Divergence point of e1 (currently not evaluated).
	 * @param divergentE2 Divergence point of e2 (currently not evaluated).
	 * @param statuses List to which occurring errors are reported.
	 */
	private void checkRelations(MDFObject e1, MDFObject e2, MDFObject divergentE1, MDFObject divergentE2, List<ConsistencyCheckStatus> statuses) {
		MDFClass cdot = e1.mdfGetClass();
		IMDFModelBridge b = e1.mdfGetOutermostPackage().getBridge();
		Map<String, Object> refs = new HashMap<>();
		e1.mdfGetReferences(refs);
		Map<String, Object> e2Refs = new HashMap<>();
		e2.mdfGetReferences(e2Refs);
		Set<Pair<String, String>> failedRels = new HashSet<>();
		
		for(Map.Entry<String, Object> e: refs.entrySet()) {
			String relName = b.extractMethodName(e.getKey());
			// Assumes every reference name of e1 has relation info in its class.
			MDFRelationInfo ri = cdot.mdfGetRelationInfo(relName);
			/*
			 * Composite relationships are checked by checkCompositeChildren.
			 */
			if(ri.isToSourceIsComposite() || ri.isToTargetIsComposite()) {
				continue;
			}
			
			/*
			 * typeOf relations create an additional obligation. The target of a reused
			 * object must correspond to that of its general object.
			 */
			boolean isToTargetIsTypeOf = ri.isToTargetIsTypeOf();
			// Single-valued reference; the multi-valued case is handled by the MDFListImpl branch
			// below.
			if(e.getValue() instanceof MDFObject) {
				/*
				 * If e1 and the target of the relationship lie within a common reused
				 * parent, the check is based on the reuses of the target within the
				 * corresponding reuse of that parent.
				 */
				MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(e1, (MDFObject)e.getValue());
				
				if(commonParent!=null && MDFObjectUtil.isReUsed(commonParent)) {
					MDFObject n2 = (MDFObject) e2Refs.get(e.getKey());
					/*
					 * Both objects lie within a reused common parent.
					 * e2 must refer to the reuse of the target within the reuse of that parent.
					 */
					Set<MDFObject> re1 = MDFObjectUtil.getReUsesOfObject(commonParent, false);
					// Only the first reuse of the common parent that contains e2 and holds a reuse
					// of the target decides the result; the break below ends the search.
					for(MDFObject co1: re1) {
						/*
						 * co1 must contain e2
						 */
						if(MDFObjectUtil.isParent(co1, e2)) {
							MDFObject matchingCe2 = null;
							for(MDFObject ce2: MDFObjectUtil.getReUsesOfObject((MDFObject)e.getValue(), false)) {
								/*
								 * ce2 must be a reuse of the target within co1 in the same reuse context
								 */
								if(MDFObjectUtil.isParent(co1, ce2)
										&& ContainerUtil.sameReuseContext(e1, e2, 
												(MDFObject) e.getValue(), ce2, 
												commonParent.mdfGetMDFContainer().mdfGetContainerType())) {
									matchingCe2 = ce2;
									break;
								}
							}
							if(matchingCe2==null) {
								/*
								 * No reuse of the target lies in co1; try the next reuse of the common parent.
								 */
								continue;
							}
							// The relation passes when e2 points exactly at that reuse, or when
							// the target is context-sensitive.
							if(!((n2 != null && n2.equals(matchingCe2)) || isContextSensitive((MDFObject) e.getValue()))) {
								// generate an error & exit loop
								String message = Messages.getString("CheckReuses.msg.missingTypedRelation", relName, ((MDFObject)e.getValue()).getUUID());
								failedRels.add(new Pair<>(message, ((MDFObject)e.getValue()).getUUID()));
							}
							break;
						}
					}
				}
				else {
					/*
					 * No reused common 'parent' of both elements.
					 */
					if(isToTargetIsTypeOf) {
						MDFObject n2 = (MDFObject) e2Refs.get(e.getKey());
						boolean relationIsOK = false;
						if(n2!=null && ((n2 == e.getValue()) 
								|| MDFObjectUtil.isReuse(n2, (MDFObject) e.getValue()))) {
							relationIsOK = true;
						}
						if(!relationIsOK) {
							String message = Messages.getString("CheckReuses.msg.missingTypeOfRelation", relName, 
									((MDFObject)e.getValue()).getUUID());
							failedRels.add(new Pair<>(message, ((MDFObject)e.getValue()).getUUID()));
						}
					}
				}
			}
			else if(e.getValue() instanceof MDFListImpl) {
				Iterator<Object> i1 = ((MDFListImpl)e.getValue()).iterator();
				boolean toTargetIsOrderRelevant = ri.isToTargetOrderRelevant();
				@SuppressWarnings("unchecked")
				Collection<Object> c2s = (MDFListImpl<Object>)e2Refs.get(e.getKey());
				Map<String, Integer> ids2Position = new HashMap<>();
				// Example: e2 list [A', B', C'] gives positions A'=0, B'=1, C'=2.
				int k=0;
				for(Object o: c2s) {
					if(o instanceof MDFObject) {
						ids2Position.put(((MDFObject)o).getUUID(), k++);
					}
				}
				/*
				 * For ordered relations, the order of the relationship must correspond to
				 * that of the target elements of the general object.
				 */
				int lastFoundC2Child = -1;
				while(i1.hasNext()) {
					MDFObject c1Child = (MDFObject)i1.next();
					MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(e1, c1Child);
					// List targets with no reused common parent are not checked at all.
					if(commonParent!=null && MDFObjectUtil.isReUsed(commonParent)) {
						/*
						 * Both objects lie within a reused common parent.
						 * e2 must refer to the reuse of c1Child within the reuse of that parent.
						 */
						for(MDFObject co1: MDFObjectUtil.getReUsesOfObject(commonParent, false)) {
							if(MDFObjectUtil.isParent(co1, e2)) {
								MDFObject matchingCe2 = null;
								for(MDFObject ce2: MDFObjectUtil.getReUsesOfObject(c1Child, false)) {
									if(MDFObjectUtil.isParent(co1, ce2)
											&& ContainerUtil.sameReuseContext(e1, e2, 
													c1Child, ce2, 
													commonParent.mdfGetMDFContainer().mdfGetContainerType())) {
										matchingCe2 = ce2;
										break;
									}
								}
								if(matchingCe2==null) {
									/*
									 * No reuse of c1Child lies in co1; try the next reuse of the common parent.
									 */
									continue;
								}
								Integer otherIndex = ids2Position.get(matchingCe2.getUUID());
								if(otherIndex!=null) {
									/*
									 * lastFoundC2Child is necessary to detect when a position change has occurred.
									 * A correct order requires that each index be greater than its predecessor.						 
									 */
									if(toTargetIsOrderRelevant) {
										if(lastFoundC2Child>otherIndex.intValue()) {
											String message = Messages.getString("CheckReuses.msg.wrongRelationOrder", 
													relName, matchingCe2.getUUID());
											failedRels.add(new Pair<>(message, matchingCe2.getUUID()));
										}
										lastFoundC2Child = otherIndex.intValue();
									}
								}
								/*
								 * Missing relations to context-sensitive elements are accepted.
								 */
								else if(!isContextSensitive(c1Child)) {
									String message = Messages.getString("CheckReuses.msg.missingRelations", relName);
									// Entries with a null UUID share one message per relation, so
									// a missing relation appears only once in the set.
									failedRels.add(new Pair<>(message, null));
								}
								break;
							}
						}
					}
				}
			}
		}
		
		if(failedRels.size()>0) {
			ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name"));
			status.setSeverity(IStatus.ERROR);
			status.setDescription(Messages.getString("CheckReuses.msg.failedRelations"));
			status.setUuidOfAffectedArtifact(e1.getUUID());
			for(Pair<String, String> pair: failedRels) {
				status.addRelatedArtifacts(e2.getUUID(), pair.getValue1(), pair.getValue2());
			}
			statuses.add(status);
		}
	}
	
	/**
	 * Determines whether the given attribute is a "configuration attribute".
	 * Configuration attributes may be different in a re-used object than the
	 * corresponding attribute of the general object.
	 * 
	 * @param obj Object to be examined.
	 * @param attName Name of the attribute concerned.
	 * @return Whether the attribute is a configuration attribute.
	 */
	private boolean isConfigurationAttribute(MDFObject obj, String attName) {
		AttributeKind at = obj.mdfGetAttributeKind(attName);
		return (at==AttributeKindEnum.CONFIGURATION_ATTRIBUTE)||(at==AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE);
	}

	/**
	 * Determines whether the element object belongs to a context-sensitive relation
	 * of its composite.
	 * 
	 * @param o Object to be examined.
	 * @return Is the element context-sensitive?
	 */
	private boolean isContextSensitive(MDFObject o) {
		String attN = getCompositeAttribute(o);
		// Assumes o has an immediate composite; a root object would fail here.
		return o.refImmediateComposite().mdfGetContextSensitiveRelationNames().contains(attN);
	}
	
	/**
	 * Identifies the divergence point for a pair of elements.
	 * 
	 * It is determined to which point of the two element trees the 're-use' relationships
	 * extend.
	 * 
	 * @param e1 First object entering into the check.
	 * @param e2 Second object entering into the check.
	 * @return Pair of the elements at which the re-use relationship ends, or a pair of
	 * <code>null</code> values if the top of a tree is reached.
	 */
	private Pair<MDFObject, MDFObject> findDivergence(MDFObject e1, MDFObject e2) {
		MDFObject r1 = e1;
		MDFObject r2 = e2;
		while(r1!=null && r2!=null) {
			/*
			 * Check on divergent origin.
			 */
			MDFObject fp1 = r1.refImmediateComposite();
			MDFObject fp2 = r2.refImmediateComposite();
			// Looks only at e1 and e2, never at r1 and r2, so if either is not reused the start
			// pair is returned at once.
			if(!(MDFObjectUtil.isReUsed(e1) && MDFObjectUtil.isReUsed(e2)) ) {
				return new Pair<>(r1, r2);
			}
			else {
				// Goes up one level while the parent of r2 is a reuse of the parent of r1; fp1 is
				// null at the top of a tree.
				if(!(MDFObjectUtil.getReUsesOfObject(fp1, false).contains(fp2))) {
					return new Pair<>(r1, r2);
				}
			}
			
			r1 = fp1;
			r2 = fp2;
		}
		// Reached only when a composite chain runs out, which makes the result a pair of nulls.
		return new Pair<>(null, null);
	}
	
	/**
	 * Returns the name of the composite attribute by which the element is contained.
	 * 
	 * @param o Object to be examined.
	 * @return Name of the containing attribute of the object.
	 */
	private String getCompositeAttribute(MDFObject o) {
		return o.mdfGetImmediateCompositeAttribute();
	}
}
