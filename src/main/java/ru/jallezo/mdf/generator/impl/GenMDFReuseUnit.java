/*
 * Writes Java source for the reuse-unit methods of a generated metamodel class. It goes through
 * the classes that utilNotImpl returns for mofClass and its extended class, reads each class's MDF
 * tags, and emits method bodies with the inherited line/sblock/eblock writer calls. Each emitted
 * body reads an association end that getAssociationEndWithTag finds by tag across the class's
 * supertypes. One tagsSet per generate() call lets each reuse-unit tag produce methods once; a
 * repeat is reported through _generator. The emitted clone method comes with a private recursive
 * helper that is written right after it.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.util.UUIDFactory;

import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/***************************************
 * Generator class for the reuse unit
 * related methods of MDFReuseUnit
 ****************************************/
public class GenMDFReuseUnit extends GenMMInterfaceWriter {
	/**
	 * Metamodel class whose generated implementation receives the methods; set once in the
	 * constructor.
	 */
	private final MofClass mofClass;

	/**
	 * Canonical name of MDFObject, used as the element type in emitted Collection return types and
	 * loop variables.
	 */
	private String mdfObjectClassName = MDFObject.class
	.getCanonicalName();

	public GenMDFReuseUnit(CommonState commonState, MofClass mofClass) {
		super(commonState);
		this.mofClass = mofClass;
	}

	public void generate() throws GGenException {
		Set<MofClass> classList = utilNotImpl(mofClass, extendedClass(mofClass));
		// Set.add returns false for a tag already handled in this call. For example, if two
		// classes in classList both carry RU_CORE_INTEGRATION, the first emits the getters and the
		// second only records an error.
		Set<MDFTag> tagsSet = new HashSet<MDFTag>();
		for (MofClass ci : classList) {
			Set<MDFTag> tagList = MDFObjectUtil.getMDFTags(ci);
			for (MDFTag tag : tagList) {
				// Tags other than these five cases match no branch and emit nothing.
				switch (tag) {
				case RU_CORE_INTEGRATION:
					if (tagsSet.add(tag)) {
						// The collection end is looked up with the tag on the opposite end. The
						// following mdfGetAssignedReuseUnit getter passes tagOnOwnEnd true, so
						// RU_TO_INTEGRATE is matched on this class's own end and the other end is
						// returned.
						generateCollectionGetter("mdfGetCoreArtifactsToIntegrate", MDFTag.RU_CORE_TO_INTEGRATE, ci);
						generateTypedGetter(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_INTEGRATE, ci, true);
					} else {
						_generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), ci.getName());
					}
					break;
				case RU_BOUNDARY_INTEGRATION:
					if (tagsSet.add(tag)) {
						generateCollectionGetter("mdfGetBoundaryArtifactsToIntegrate", MDFTag.RU_BOUNDARY_TO_INTEGRATE, ci);
						// Boundary counterpart of the core case: same getter name, but the end is
						// found through RU_TO_CONNECT.
						generateTypedGetter(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_CONNECT, ci, true);
					} else {
						_generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), ci.getName());
					}
					break;

				case RU_AGGREGATION_CONTAINER:
					// An aggregation container receives the whole set of reuse-unit methods; each
					// generator throws GGenException if its required tagged end is missing or
					// ambiguous.
					if (tagsSet.add(tag)) {
						// generate getter/setter for core/boundary
						generateCoreGetterSetter(ci);
						generateBoundaryGetterSetter(ci);
						// generate getters for core/boundary integration
						generateTypedGetter(MDFReuseUnitCoreIntegration.class
								.getCanonicalName(), "mdfGetCoreIntegration",
								MDFTag.RU_TO_INTEGRATE, ci, false);
						// tagOnOwnEnd is false here, so RU_TO_CONNECT must sit on the opposite
						// end, unlike the own-end lookup in the boundary integration case.
						generateTypedGetter(
								MDFReuseUnitBoundaryIntegration.class
										.getCanonicalName(),
										"mdfGetBoundaryIntegration", MDFTag.RU_TO_CONNECT,
										ci, false);
						generateCloneReuseUnit(ci);
						generateContainedReuseUnitsGetter(ci);
						genMDFGetOriginReuseUnit(ci);
						genMDFSetOriginReuseUnit(ci);
						genHasTraceAssignment(ci);
					} else {
						_generator.addError(
								"duplicate reuse unit tag {0} in hierarchy of class {1}",
								tag.getTagName(), ci.getName());
					}
					break;

				case RU_CORE_INTEGRATION_OWNER:
					if (tagsSet.add(tag)) {
						generateCollectionGetter("mdfGetCoreIntegrations",
								MDFTag.RU_CORE_INTEGRATION, ci);
					} else {
						_generator.addError(
								"duplicate reuse unit tag {0} in hierarchy of class {1}",
								tag.getTagName(), ci.getName());
					}
					break;

				case RU_BOUNDARY_INTEGRATION_OWNER:
					if (tagsSet.add(tag)) {
						generateCollectionGetter("mdfGetBoundaryIntegrations",
								MDFTag.RU_BOUNDARY_INTEGRATION, ci);
					} else {
						_generator.addError(
								"duplicate reuse unit tag {0} in hierarchy of class {1}",
								tag.getTagName(), ci.getName());
					}
					break;
				}

			}
		}
	}

	/**
	 * Generate core getter/setter
	 * {@link MDFReuseUnit#mdfGetReuseUnitCore()}
	 * 
	 * @throws GGenException
	 */
	protected void generateCoreGetterSetter(MofClass ci) throws GGenException {
		// The tag must be on the opposite end of exactly one association end in ci's hierarchy,
		// otherwise GGenException is thrown before anything is written.
		AssociationEnd aor = getAssociationEndWithTag(MDFTag.RU_CORE_AGGREGATION, ci, false);
		line("@Override");
		line("public Collection<" + MDFObject.class.getCanonicalName() + "> mdfGetReuseUnitCore()");
		sblock();
		// The emitted body only returns the JMI getter of the found end; it copies nothing.
		line("return " + _jmi.getter(_jmi.genName(aor)) + ";");
		eblock();
	}

	/**
	 * Generate boundary getter/setter
	 * {@link MDFReuseUnit#mdfGetReuseUnitBoundary()}
	 * 
	 * @throws GGenException
	 */
	protected void generateBoundaryGetterSetter(MofClass ci) throws GGenException {
		AssociationEnd aor = getAssociationEndWithTag(
				MDFTag.RU_BOUNDARY_AGGREGATION, ci, false);
		line("@Override");
		line("public Collection<"
				+ MDFObject.class.getCanonicalName()
				+ "> mdfGetReuseUnitBoundary()");
		sblock();
		line("return " + _jmi.getter(_jmi.genName(aor)) + ";");
		eblock();
	}

	/**
	 * Generates a method for deep cloning. 
	 * @throws GGenException
	 */
	protected void generateCloneReuseUnit(MofClass ci) throws GGenException {
		// Both ends are resolved before any line is written, so a missing or ambiguous end aborts
		// without leaving a partial method header.
		final AssociationEnd toConnectEnd = getAssociationEndWithTag(MDFTag.RU_TO_CONNECT, ci, false);
		final AssociationEnd toIntegrateEnd = getAssociationEndWithTag(MDFTag.RU_TO_INTEGRATE, ci, false);
		line("@Override");
		line("public "
				+ MDFReuseUnit.class.getCanonicalName()
				+ " mdfCloneReuseUnit("
				+ MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName()
				+ " reuseUnitCoreOwner, "
				+ MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName()
				+ " reuseUnitBoundaryOwner, boolean checkCheckedOut)");
		sblock();
		//generate constraint check
		sif("checkCheckedOut && this.isCheckedout()");
		line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,this,\"Only checked-in reuse units can be reused\");");
		eif();
		line("");
		line("final " + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " reuseUnitCloneEnvironment = " + MDFObjectImpl.class.getCanonicalName() + ".generateDefaultReusageCloneEnvironment(this.mdfGetOutermostPackage());");
		//setup clone environment
		line("reuseUnitCloneEnvironment._cloneRelations = false;");
		line("reuseUnitCloneEnvironment._evaluateSyncValidators = false;");
		AssociationEnd traceTag = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, ci, false);
		// The origin end is searched on the type at the far side of the trace end, not on ci
		// itself.
		AssociationEnd originTag = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceTag.getType(), false);
		if (originTag != null) {
			line("reuseUnitCloneEnvironment._ignoredExternalRelations =  new " + HashSet.class.getCanonicalName() + "<String>();");
			// Puts the qualified constant for the origin end's opposite end into the environment's
			// _ignoredExternalRelations set.
			line("reuseUnitCloneEnvironment._ignoredExternalRelations.add(" +  _jmi.getConstantFullyQualified(_jmi.oppositeEnd(originTag), originTag) + ");");
		}

		// The emitted clone of this unit is cast to the generated type of ci.
		line("final " + _jmi.type(ci) + " clonedReuseUnit = (" + _jmi.type(ci) + ")this.mdfClone(reuseUnitCloneEnvironment);");
		line("");
		//clone core integration
		line(_jmi.type(toIntegrateEnd.getType()) + " coreIntegration = (" + _jmi.type(toIntegrateEnd.getType()) + ")repository.create(" + _jmi.type(toIntegrateEnd.getType())+ ".class);");
		line("coreIntegration.setUUID(" + UUIDFactory.class.getCanonicalName() + ".createUUID());");
		line("coreIntegration.mdfGenXmiId();");
		line("reuseUnitCoreOwner.mdfGetCoreIntegrations().add(coreIntegration);");
		line("clonedReuseUnit." + _jmi.setter(getName(toIntegrateEnd),"coreIntegration") + ";");
		line("");
		//clone boundary integration
		line(_jmi.type(toConnectEnd.getType()) + " boundaryIntegration = (" + _jmi.type(toConnectEnd.getType()) + ")repository.create(" + _jmi.type(toConnectEnd.getType()) + ".class);");
		line("boundaryIntegration.setUUID(" + UUIDFactory.class.getCanonicalName() + ".createUUID());");
		line("boundaryIntegration.mdfGenXmiId();");
		line("reuseUnitBoundaryOwner.mdfGetBoundaryIntegrations().add(boundaryIntegration);");
		line("clonedReuseUnit." + _jmi.setter(getName(toConnectEnd),"boundaryIntegration") + ";");
		line("");
		// The emitted recursion clones artifacts of this unit and all contained units before
		// cloneRelations runs on the clone.
		line("recursivelyCloneChildReuseUnits(this,reuseUnitCloneEnvironment,coreIntegration,boundaryIntegration);");
		// cloneRelations is wrapped in an anonymous ICallable and handed to
		// runWithIgnoreCheckinStatesInStorageForIllegalChanges; the callable returns null because
		// its result type is Void.
		line("repository.runWithIgnoreCheckinStatesInStorageForIllegalChanges(new vellavex.utilities.concurrent.ICallable<Void, RuntimeException>()");
		sblock();
		override();
		line("public Void call() throws RuntimeException");
		sblock();
		line("((" + MDFObjectImpl.class.getCanonicalName() + ")clonedReuseUnit).cloneRelations(reuseUnitCloneEnvironment);");
		line("return null;");
		eblock();
		eblock();
		line(");");
		line("reuseUnitCloneEnvironment._evaluateSyncValidators = true;");
		// Runs after validators are turned back on, with the environment and the original unit.
		line("removeNotSyncedArtifacts(reuseUnitCloneEnvironment, this);");
		line("return clonedReuseUnit;");		
		eblock();

		// Private helper emitted into the same generated class right after mdfCloneReuseUnit.
		line("private void recursivelyCloneChildReuseUnits(" + MDFReuseUnit.class.getCanonicalName() + " reuseUnit, " + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " reuseUnitCloneEnvironment,"  + _jmi.type(toIntegrateEnd.getType()) + " coreIntegration, " + _jmi.type(toConnectEnd.getType()) + " boundaryIntegration)");
		sblock();
		line( "//set trace to orign reuse unit");
		// Requires reuseUnit to already have an entry in _originalToClone; for the top-level call
		// that entry comes from the mdfClone call emitted earlier.
		line("((" + MDFReuseUnit.class.getCanonicalName() + ")reuseUnitCloneEnvironment._originalToClone.get(reuseUnit)).mdfSetOriginReuseUnit(reuseUnit);");
		line("");
		sforeach("reuseUnit.mdfGetReuseUnitCore()", mdfObjectClassName, "coreArtifact");
		// Artifacts already in _originalToClone are skipped, so each gets one clone and is added
		// to the integration at most once.
		sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(coreArtifact)");
		line(mdfObjectClassName + " cloneOfCoreArtifact = ((" + MDFObjectImpl.class.getCanonicalName() + ") coreArtifact).mdfClone(reuseUnitCloneEnvironment);");
		line("coreIntegration.mdfGetCoreArtifactsToIntegrate().add(cloneOfCoreArtifact);");
		eif();
		eforeach();
		sforeach("reuseUnit.mdfGetReuseUnitBoundary()", mdfObjectClassName, "boundaryArtifact");
		sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(boundaryArtifact)");
		line(mdfObjectClassName + " cloneOfBoundaryArtifact = ((" + MDFObjectImpl.class.getCanonicalName() + ") boundaryArtifact).mdfClone(reuseUnitCloneEnvironment);");
		line("boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate().add(cloneOfBoundaryArtifact);");
		eif();
		eforeach();

		// Child units share the same core and boundary integration, so artifacts of every nested
		// unit end up in the top-level integrations.
		sforeach("reuseUnit.mdfGetContainedReuseUnits()", MDFReuseUnit.class.getCanonicalName(), "childReuseUnit");
		line("recursivelyCloneChildReuseUnits(childReuseUnit, reuseUnitCloneEnvironment, coreIntegration, boundaryIntegration);");
		eforeach();
		
		eblock();
	}



	/**
	 * Generation of method {@link MDFReuseUnit#mdfGetOriginReuseUnit()}
	 * 
	 * @throws GGenException
	 */

	protected void genMDFGetOriginReuseUnit(MofClass ci) throws GGenException {
		line("@Override");
		line("public " + MDFReuseUnit.class.getCanonicalName() + " mdfGetOriginReuseUnit()");
		sblock();
		// Emits the local traceAssignment and its null guard; this must come before the return
		// line, which refers to that local.
		AssociationEnd traceTag = generateTraceAssignmentCheck(ci);
		AssociationEnd originTag = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceTag.getType(), false);
		// The origin getter result is cast to MDFReuseUnit because the end's own type is the
		// generated one.
		line("return (" + MDFReuseUnit.class.getCanonicalName() + ")traceAssignment." + _jmi.getter(getName(originTag)) + ";");
		eblock();
	}

	/**
	 * Generation of method
	 * {@link MDFReuseUnit#mdfSetOriginReuseUnit(MDFReuseUnit)}
	 * 
	 * @throws GGenException
	 */
	protected void genMDFSetOriginReuseUnit(MofClass ci) throws GGenException {
		line("@Override");
		line("public void mdfSetOriginReuseUnit(" + MDFReuseUnit.class.getCanonicalName() + " originReuseUnit)");
		sblock();
		AssociationEnd traceTag = generateTraceAssignmentCheck(ci);
		
		AssociationEnd originTag = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) traceTag.getType(), false);
		// The incoming MDFReuseUnit is cast to the origin end's generated type before the setter
		// is called.
		line("traceAssignment." + _jmi.setter(getName(originTag), "(" + _jmi.type(originTag.getType()) + ")originReuseUnit") + ";");
		eblock();
	}

	/**
	 * Emits a traceAssignment local read through the trace end's getter and a throw when it is
	 * null; returns the trace end so callers can find the origin end on its type.
	 */
	private AssociationEnd generateTraceAssignmentCheck(MofClass ci)
	throws GGenException {
		AssociationEnd traceTag = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, ci, false);
		line(_jmi.type(traceTag.getType()) + " traceAssignment = " + _jmi.getter(_jmi.genName(traceTag)) + ";"); 
		sif("traceAssignment == null");
		line("throw new " + MDFReuseUnitConstraintViolationException.class.getCanonicalName() + "(this,this,\"ReuseUnit has no trace assignment\");");
		eif();
		return traceTag;
	}

	/**
	 * Find the single association end matched by tag
	 * 
	 * @param tag
	 *            tag to identify the association end
	 * @param ci
	 *            class whose hierarchy is searched
	 * @param tagOnOwnEnd
	 *            whether the tag is on the own end instead of the opposite end
	 * @throws GGenException
	 *            if none or more than one association end is found
	 */
	public AssociationEnd getAssociationEndWithTag(MDFTag tag, MofClass ci, boolean tagOnOwnEnd)
	throws GGenException {
		List<AssociationEnd> aes = new ArrayList<AssociationEnd>();
		// Searches every class that getAllSuperTypes yields for ci, looking at each element that
		// is an AssociationEnd.
		for (MofClass mc : getAllSuperTypes(ci, null)) {
			for (Object o : _jmi.elementsByType(mc)) {
				if (o instanceof AssociationEnd) {
					AssociationEnd ae = (AssociationEnd) o;
					// Both branches collect the opposite end; only the end whose tag is checked
					// differs. With tagOnOwnEnd true and the tag on ae, the result is the other
					// end of that association.
					AssociationEnd oppTag = _jmi.oppositeEnd(ae);
					if (tagOnOwnEnd) {
						if (_generator.hasTag(ae, tag)) {
							aes.add(oppTag);
						}
					} else {
						if (_generator.hasTag(oppTag, tag)) {
							aes.add(oppTag);
						}
					}
				}
			}
		}

		// Exactly one match is required: two or more ends throw, and zero ends throw as well.
		if (aes.size() > 1) {
			throw new GGenException(MessageFormat.format( "Error there are more than one association ends with tag {0}, MofClass {1}",tag, ci.getName()));
		} else if (!aes.isEmpty()) {
			return aes.get(0);
		} else {
			throw new GGenException(MessageFormat.format( "Error there are no association ends with tag {0}, MofClass {1}",tag, ci.getName()));
		}
	}

	private void generateCollectionGetter(String methodName, MDFTag tag, MofClass def)
	throws GGenException {

		AssociationEnd ae = getAssociationEndWithTag(tag, def, false);

		line("@Override");
		line("public Collection<"
				+ mdfObjectClassName + "> " + methodName + "()");
		sblock();
		line("return " + _jmi.getter(_jmi.genName(ae)) + ";");
		eblock();
	}

	private void generateTypedGetter(String returnType, String methodName, MDFTag tag,
			MofClass def, boolean tagOnOwnEnd) throws GGenException {
		AssociationEnd ae = getAssociationEndWithTag(tag, def, tagOnOwnEnd);

		line("@Override");
		line("public " + returnType + " " + methodName + "()");
		sblock();
		line("return " + _jmi.getter(_jmi.genName(ae)) + ";");
		eblock();
	}

	/**
	 * Generates mdfGetContainedReuseUnits() method.
	 * @throws GGenException
	 */
	private void generateContainedReuseUnitsGetter(MofClass ci) throws GGenException {
		// Unlike getAssociationEndWithTag, this takes the first match and does not reject
		// duplicates.
		AssociationEnd containedReusageUnitsTag = null;
		for (MofClass mc : getAllSuperTypes(ci, null)) {
			for (Object o : _jmi.elementsByType(mc)) {
				if (o instanceof AssociationEnd) {
					AssociationEnd ae = (AssociationEnd) o;
					AssociationEnd oppTag = _jmi.oppositeEnd(ae);
					if (_generator.hasTag(oppTag, MDFTag.RU_CONTAINED_REUSE_UNITS)){
						containedReusageUnitsTag = oppTag;
						// This break only leaves the element loop; the null check below then
						// leaves the supertype loop.
						break;
					}
				}
			}
			if(containedReusageUnitsTag != null){
				break;
			}
		}
		// No match anywhere in the hierarchy throws GGenException before the method header is
		// written.
		if (null == containedReusageUnitsTag) {
			throw new GGenException(MessageFormat.format( "Error there are no association ends with tag {0}, MofClass {1}",MDFTag.RU_CONTAINED_REUSE_UNITS, ci.getName()));
		}
		
		AssociationEnd ae = containedReusageUnitsTag;
		line("@Override");
		line("public Collection<"+MDFReuseUnit.class.getCanonicalName()+"> mdfGetContainedReuseUnits()");
		sblock();
		line("return " + _jmi.getter(_jmi.genName(ae)) + ";");
		eblock();
	}

	/**
	 * Unlike the origin getter and setter, the emitted method reports a missing trace assignment
	 * as false instead of throwing.
	 */
	protected void genHasTraceAssignment(MofClass ci) throws GGenException {
		line("@Override");
		line("public boolean mdfHasTraceAssignment()");
		sblock();

		AssociationEnd ae = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, ci, false);
		// Reads the same trace end as generateTraceAssignmentCheck but emits no null guard.
		line(_jmi.type(ae.getType()) + " traceAssignment = " + _jmi.getter(_jmi.genName(ae)) + ";"); 
		line("return traceAssignment != null;");

		eblock();
	}
}
