package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus.RelatedArtifactAndInfo;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Check if the UUIDs generated for dependent artifacts are consistent.
 * Iterates over all MDF objects.
 */
public class CheckDependentArtifactUUID implements IModelConsistencyCheck {
	/*
	 * 
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#getType()
	 */
	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;

	}


	/*
	 * 
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#checkConsistency(ru.jallezo.mdf.ext.MDFOutermostPackage)
	 */
	@Override
	@SneakyThrows
	public IStatus checkConsistency(MDFOutermostPackage mdf) {
		/*
		 * If the container revisioning extensions are not supported simply return OK.
		 */
		if( mdf.hasReusableContainerSupport() == false ) {
			return(new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")));
		}

		boolean hasBranch = mdf.getDB().getDatabaseSupportKnowledge().hasBranchSupport();
		boolean hasRevision = mdf.getDB().getDatabaseSupportKnowledge().hasRevisionSupport();

		List<IStatus> problems = new ArrayList<>();

		/*
		 * Key is the UUID string.
		 *
		 * Caching the parsed ComposedUUID objects to avoid having to parse
		 * them again and again for each MDFObject. Because we first need to get
		 * the parent prepare ourselves for having to parse the same
		 * objects multiple times and thus use a cache.
		 */
		Map<String, ComposedUUID> rev2ComposedUUID = new HashMap<>();
		Map<String, MDFObject> uuidBranch2Artifact = new HashMap<>();		// for same branch check

		// The cast assumes every package that reaches this point is an MDFOutermostPackageImpl;
		// any other implementation fails here with a ClassCastException.
		MDFOutermostPackageImpl impl = (MDFOutermostPackageImpl)mdf;
		// Both switches stay active for the whole loop and are closed in reverse order. Without
		// dynamic load disabled, touching an object could load more objects while the UUID map is
		// being iterated.
		try( MDFOutermostPackageImpl.MDFAutoCloseable authorityManagementDisabled = impl.execWithAuthorityManagementDisabled() ) {
			try( MDFOutermostPackageImpl.MDFAutoCloseable dynamicLoadDisabled = impl.execWithDynamicLoadDisabled() ) {
				for( Map.Entry<String,MDFObject> entry : impl.getUUID2MDFObject().entrySet() ) {
					MDFObject g = entry.getValue();
					
					if( g.mdfIsRemoved() ) {
						continue;
					}
	
					// Both maps live only for this call, so no parsed UUID or branch entry carries
					// over between runs.
					ComposedUUID cuuid = getComposedUUID( rev2ComposedUUID, g.getUUID() );
					// For a non-root object whose composite chain never reaches a container root,
					// this returns null. The containerRoot.getUUID() calls below would then throw.
					MDFObject containerRoot = getContainerRoot( g );
	
					/*
					 * First check that the ContextUUID and the ObjectUUID part are present.
					 */
					List<RelatedArtifactAndInfo> infos = new ArrayList<>();

					if( cuuid.getContextUUID() == null ) {
						infos.add( new RelatedArtifactAndInfo( containerRoot.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.noContextUUID")));
					}

					if( cuuid.getObjectUUID() == null ) {
						infos.add( new RelatedArtifactAndInfo( containerRoot.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.noObjectUUID")));
					}
					
					addStatus(g, infos, problems, Messages.getString("CheckDependentArtifactUUID.name.common"), Messages.getString("CheckDependentArtifactUUID.msg.failed.common"));
					
	
					/*
					 * Now check if the revision, branch, and context uuid are identical for the root artifact and
					 * the artifact in question - but only if the artifact in question is not the root artifact.
					 */
					if( g.mdfIsMDFContainerRoot() == false ) {
						ComposedUUID cuuidContainerPart = getComposedUUID( rev2ComposedUUID, containerRoot.getUUID() );
						
						infos = new ArrayList<>();
	
						// The context UUIDs are compared null-safely. When both are null they
						// count as equal, and only a mismatch is reported.
						if( (cuuid.getContextUUID() == null && cuuidContainerPart.getContextUUID() != null) || (cuuid.getContextUUID() != null && cuuid.getContextUUID().equals(cuuidContainerPart.getContextUUID()) == false) ) {
							infos.add( new RelatedArtifactAndInfo(containerRoot.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongContextId")));
						}
	
						// The revision and branch parts are compared only when the database
						// supports them. Otherwise those parts are not expected to agree.
						if( hasRevision ) {
							if( (cuuid.getRevision() == null && cuuidContainerPart.getRevision() != null) || (cuuid.getRevision() != null && cuuid.getRevision().equals(cuuidContainerPart.getRevision()) == false) ) {
								infos.add( new RelatedArtifactAndInfo(containerRoot.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongRevision")));
							}
						}
						if( hasBranch ) {
							if( (cuuid.getBranchUUID() == null && cuuidContainerPart.getBranchUUID() != null) || (cuuid.getBranchUUID() != null && cuuid.getBranchUUID().equals(cuuidContainerPart.getBranchUUID()) == false) ) {
								infos.add( new RelatedArtifactAndInfo(containerRoot.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongBranchId")));
							}
						}
	
						addStatus(g, infos, problems, Messages.getString("CheckDependentArtifactUUID.name.dependentArtifact"), Messages.getString("CheckDependentArtifactUUID.msg.failed.dependentArtifact"));
						
						// A dependent artifact is never entered into the branch map, so only
						// container roots take part in the uniqueness check.
						continue;
					}
	
	
					/*
					 * Verify that the object is unique, but only if this object is the root of a (dependent) container.
					 */
					List<RelatedArtifactAndInfo> branchInfos = new ArrayList<>();

					if( hasBranch ) {
						checkSameBranch( g, uuidBranch2Artifact, rev2ComposedUUID, branchInfos);		
					}

					addStatus(g, branchInfos, problems, Messages.getString("CheckDependentArtifactUUID.name.versionArtifact"), Messages.getString("CheckDependentArtifactUUID.msg.failed.versionArtifact"));

				}
			}
		}

		// With no problems, the result is the same OK status that is returned when container
		// support is missing.
		if( problems.size() == 0 ) {
			return(new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")));
		}


		// A single problem is returned as is rather than wrapped, so callers see it directly.
		if( problems.size() == 1 ) {
			return(problems.get(0));
		}

		// The toArray cast is valid only because addStatus adds nothing but ConsistencyCheckStatus
		// instances to problems.
		return(new MultiStatus("vellavex.mdf", IStatus.ERROR, problems.toArray(new ConsistencyCheckStatus[problems.size()]), Messages.getString("CheckDependentArtifactUUID.msg.failed.common"), null));
	}

	private void addStatus( MDFObject g, List<RelatedArtifactAndInfo> infos, List<IStatus> problems, String namePart1, String msgPart) {
		// An empty info list adds nothing, so a check with no findings leaves problems unchanged.
		if( infos.size() > 0 ) {
			ConsistencyCheckStatus s = new ConsistencyCheckStatus(namePart1);
			s.setSeverity( IStatus.ERROR );
			s.setDescription(msgPart);
			s.setUuidOfAffectedArtifact(g.getUUID());
			for( RelatedArtifactAndInfo i : infos ) {
				s.addRelatedArtifacts(i.getUuid(), i.getInfo());
			}
			problems.add(s);
		}
	}
	
	/**
	 * The map is keyed by the full UUID string. Each distinct string is parsed once per check run,
	 * even when it is both an object and a container root.
	 */
	private ComposedUUID getComposedUUID( Map<String, ComposedUUID> rev2ComposedUUID, String uuid ) {
		ComposedUUID composedUUID = rev2ComposedUUID.get(uuid);
		if( composedUUID == null ) {
			composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			rev2ComposedUUID.put(uuid, composedUUID);
		}
		return(composedUUID);
	}

	private MDFObject getContainerRoot(MDFObject g) {
		MDFObject containerRoot = g;

		if( g.mdfIsMDFContainerRoot() ) {	// nevermind, is itself the root
			return(containerRoot);
		}

		
		containerRoot = g.refImmediateComposite();
		while(containerRoot != null ) {
			if( containerRoot.mdfIsMDFContainerRoot() ) {
				break;
			}
			containerRoot = containerRoot.refImmediateComposite();
		}
		return(containerRoot);
	}


	/*
	 * Check if another container root with the same branch was already seen; it is reported
	 * if the two objects are no reuses of each other and have the same revision.
	 */
	private void checkSameBranch(MDFObject g, Map<String, MDFObject> uuidBranch2Artifact, Map<String, ComposedUUID> rev2ComposedUUID, List<RelatedArtifactAndInfo> problems) {
		// A root without a branch part gives a null key, which HashMap accepts. All such roots
		// therefore share one slot.
		String branchId = getComposedUUID(rev2ComposedUUID, g.getUUID()).getBranchUUID();

		MDFObject otherArtifactWithSameId = uuidBranch2Artifact.get(branchId);
		// Only the first root seen for a branch is stored. Every later root is compared against
		// that first one, not against each other. With roots A, B and C on one branch, B and C are
		// each checked against A only.
		if( otherArtifactWithSameId != null ) {			// is second element in branch - only problematic if no reuses!
			if( MDFObjectUtil.isReuse(g, otherArtifactWithSameId) == false ) {
				if( ComposedUUIDUtilMDF.isSameRevision(g, otherArtifactWithSameId) ) {
					problems.add( new RelatedArtifactAndInfo(g.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.sameBranchId"), otherArtifactWithSameId.getUUID()) );
				}
			}
		} else {
			uuidBranch2Artifact.put( branchId, g );
		}
	}
}
