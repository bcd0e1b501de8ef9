/*
 * Checks the reuse units of a model for consistency. checkConsistency skips models without
 * reusable container or revision support; otherwise it disables authority management and dynamic
 * loading while collectReuseUnitStatuses walks the instances of each reuse-unit base class and
 * runs three checks on each unit not yet seen by UUID. Every check appends ERROR statuses to one
 * shared list. The caller then turns that list into a single result: a name-only status when it is
 * empty, the lone status when there is one, or a MultiStatus wrapping all of them.
 */
package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class CheckReuseUnits implements IModelConsistencyCheck {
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
		// Both support flags are required. Without either one, the same name-only status is
		// returned as when no problems are found.
		if( mdf.hasReusableContainerSupport() == false || mdf.getDB().getDatabaseSupportKnowledge().hasRevisionSupport() == false ) {
			return(new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name")));
		}

		List<ConsistencyCheckStatus> statuses = new ArrayList<>();

		MDFOutermostPackageImpl top = (MDFOutermostPackageImpl) mdf;
		// The nested try-with-resources blocks restore both modes when the walk finishes or
		// throws. The inner block, which restores dynamic loading, closes first.
		try( MDFOutermostPackageImpl.MDFAutoCloseable authorityManagementDisabled = top.execWithAuthorityManagementDisabled() ) {
			try( MDFOutermostPackageImpl.MDFAutoCloseable dynamicLoadDisabled = top.execWithDynamicLoadDisabled() ) {
				statuses.addAll( collectReuseUnitStatuses(mdf) );
			}
		}

		if( statuses.size() == 0 ) {
			return(new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name")));
		}


		// A single problem is returned unwrapped, so callers see that status directly rather than
		// a MultiStatus with one child.
		if( statuses.size() == 1 ) {
			return(statuses.get(0));
		}

		// The array element type matches the list's type, so toArray fills it directly. The
		// MultiStatus carries ERROR severity and the common failure message.
		return(new MultiStatus("vellavex.mdf", IStatus.ERROR, statuses.toArray(new ConsistencyCheckStatus[statuses.size()]), Messages.getString("CheckReuseUnits.msg.failed"), null));
	}
	
	private List<ConsistencyCheckStatus> collectReuseUnitStatuses( MDFOutermostPackage mdf ) {
		List<ConsistencyCheckStatus> statuses = new ArrayList<>();
		/*
		 * The set of already checked ReuseUnit UUIDs, so that no ReuseUnit is checked more than once.
		 */
		Set<String> checked = new HashSet<>();
		// The same reuse unit can come up under more than one base class. The checked set of UUIDs
		// makes sure each unit is checked only once.
		Iterator<?> baseClasses = mdf.getReuseUnitBaseClasses().iterator();
		while( baseClasses.hasNext() ) {
			MDFClass reuseUnitBaseClass = (MDFClass) baseClasses.next();
			Collection<?> reuseUnits = reuseUnitBaseClass.refAllOfType();
			
			for( Object g : reuseUnits ) {
				// Objects returned by refAllOfType that are not MDFReuseUnit instances are skipped
				// without a status.
				if( g instanceof MDFReuseUnit ) {
					MDFReuseUnit reuseUnit = (MDFReuseUnit) g;
					if( checked.contains(reuseUnit.getUUID()) == false ) {
						checked.add(reuseUnit.getUUID());
						
						checkReuseUnit(reuseUnit, statuses);
					}
				}
			}
		}
		return(statuses);
	}
	
	private void checkReuseUnit( MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> statuses ) {
		// Statuses are appended in call order: checked-out problems first, then reuse problems,
		// then core-boundary problems.
		checkCheckedOut( reuseUnit, statuses );
		checkReusesCheckedIn( reuseUnit, statuses );
		checkCoreBoundary( reuseUnit, statuses );
	}

	/*
	 * The core of every reusing ReuseUnit must have the same size
	 * and contain the same artifacts (by version ID) as the original core;
	 * any difference is reported as a problem.
	 */
	private void checkCoreBoundary( MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> statuses ) {
		// A unit with no reuses has nothing to compare against, so it produces no status.
		Set<? extends MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(reuseUnit, false);
		if( reuses.isEmpty() ) {
			return;
		}
		
		Map<String,MDFObject> originalCoreUUIDs = new HashMap<>();
		Collection<? extends MDFObject> originalCore = reuseUnit.mdfGetReuseUnitCore();
		for( MDFObject o : originalCore )
		{
			// The map is keyed by version ID. If two original core objects share a version ID,
			// only the later one stays in the map, while the size check below still counts both.
			originalCoreUUIDs.put( o.mdfGetVersionID(), o);
		}

		for( MDFReuseUnit re : (Set<MDFReuseUnit>) reuses ) {
			Collection<? extends MDFObject> core = re.mdfGetReuseUnitCore();
			// Example: the original core has version IDs {A,B}. A reuse whose core has three
			// objects gets one count status, and its contents are not compared. A reuse with {A,C}
			// passes the size check, and the lookup for C fails.
			if( core.size() != originalCore.size() ) {
				ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
				status.setSeverity( IStatus.ERROR );
				status.setDescription( Messages.getString("CheckReuseUnits.msg.failedCoreBoundary") );
				status.setUuidOfAffectedArtifact(re.getUUID());
				status.addRelatedArtifacts(reuseUnit.getUUID(), Messages.getString("CheckReuseUnits.msg.differentCountCoreArtifacts"));
				statuses.add(status);
			} else {
				for( MDFObject o : core ) {
					MDFObject originalObject = originalCoreUUIDs.get( o.mdfGetVersionID() );
					// Each core object missing from the original gets its own status. In the {A,C}
					// example, that is one status whose related artifact is C.
					if( originalObject == null ) {
						ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
						status.setSeverity( IStatus.ERROR );
						status.setDescription( Messages.getString("CheckReuseUnits.msg.failedCoreBoundary") );
						status.setUuidOfAffectedArtifact(re.getUUID());
						status.addRelatedArtifacts(o.getUUID(), Messages.getString("CheckReuseUnits.msg.differentArtifactInCore"));
						statuses.add(status);
					}
				}
			}
		}
	}

	/*
	 * Only a checked out ReuseUnit itself may contain checked out artifacts!
	 * All Core and Boundary elements of a ReuseUnit must NOT be checked out, except
	 * the ReuseUnit itself is checked out.
	 */
	private void checkCheckedOut(MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> statuses) {
		// A set of (message, UUID) pairs drops repeated entries. An object that is checked out in
		// both the core and the boundary still yields two entries, because the messages differ.
		Set<Pair<String, String>> problems = new HashSet<>();

		// A checked-out unit skips this check entirely, so its core and boundary may be checked
		// out.
		if( reuseUnit.isCheckedout() == false )	{	// not checked out -> potential for
			// problems

			for( MDFObject o : reuseUnit.mdfGetReuseUnitCore() ) {
				if( o.isCheckedout() ) {				// boom, shouldn't be checked out!
					String msg = Messages.getString("CheckReuseUnits.msg.coreNotCheckedIn");
					problems.add( new Pair<String,String>(msg, o.getUUID()) );
				}
			}
			for( MDFObject o : reuseUnit.mdfGetReuseUnitBoundary() ) {
				if( o.isCheckedout() ) {				// boom, shouldn't be checked out!
					String msg = Messages.getString("CheckReuseUnits.msg.boundaryNotCheckedIn");
					problems.add( new Pair<String,String>(msg, o.getUUID()) );
				}
			}
		}

		if( problems.size() > 0 ) {
			ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
			status.setSeverity( IStatus.ERROR );
			status.setDescription( Messages.getString("CheckReuseUnits.msg.failedCoreBoundary") );
			status.setUuidOfAffectedArtifact(reuseUnit.getUUID());
			for( Pair<String,String> p : problems ) {
				// The pair holds the message first and the UUID second, while addRelatedArtifacts
				// takes the UUID first.
				status.addRelatedArtifacts(p.getValue2(), p.getValue1());
			}

			statuses.add( status );
		}
	}
	
	private void checkReusesCheckedIn( MDFReuseUnit reuseUnit, List<ConsistencyCheckStatus> statuses ) {
		Set<Pair<String, String>> problems = new HashSet<>();
		
		// When the unit itself is checked out, every reuse found becomes a related artifact of one
		// status for this unit. A checked-in unit yields nothing here.
		if( reuseUnit.isCheckedout() ) {	// checked out: every reuse of it is reported
			for( MDFObject o : MDFObjectUtil.getReUsesOfObject(reuseUnit, false) ) {
				String msg = Messages.getString("CheckReuseUnits.msg.reuseNotCheckedIn");
				problems.add( new Pair<String,String>(msg, o.getUUID()) );
			}
		}

		if( problems.size() > 0 ) {
			ConsistencyCheckStatus status = new ConsistencyCheckStatus(Messages.getString("CheckReuseUnits.name"));
			status.setSeverity( IStatus.ERROR );
			status.setDescription( Messages.getString("CheckReuseUnits.msg.failedReuses") );
			status.setUuidOfAffectedArtifact(reuseUnit.getUUID());
			for( Pair<String,String> p : problems ) {
				status.addRelatedArtifacts(p.getValue2(), p.getValue1());
			}
			
			statuses.add( status );
		}
	}
}
