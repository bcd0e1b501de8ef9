package vellavex.mdf.consistencychecks.impl;

import vellavex.log.Log;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.status.IResultStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.info.service.IInfoModelFactory;
import vi.info.service.InfoServiceFactory;

/**
 * Checks consistency of structured synchronization by calling
 * {@link IMDFStructuredSyncChecker}.
 */
public class CheckStructuredSync implements IModelConsistencyCheck {

	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.STRUCTURE;
	}

	@Override
	public IStatus checkConsistency(MDFOutermostPackage mdfop) {
		List<ConsistencyCheckStatus> statuses = new ArrayList<>();
		/*
		 * The checks are executed with authority management and dynamic loading disabled.
		 */
		try (MDFOutermostPackageImpl.MDFAutoCloseable c1=((MDFOutermostPackageImpl)mdfop).execWithAuthorityManagementDisabled();
			 MDFOutermostPackageImpl.MDFAutoCloseable c2=((MDFOutermostPackageImpl)mdfop).execWithDynamicLoadDisabled();) {
			statuses = collectSyncStatuses(mdfop);
		}
		
		/*
		 * If no problems have been found, return a success status.
		 */
		if(statuses.size()==0) {
			return new ConsistencyCheckStatus(Messages.getString("CheckStructuredSync.name"));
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
				Messages.getString("CheckStructuredSync.msg.failed"), null);		
	}
	
	/**
	 * Performs all checks for a structured sync and returns the discovered errors.
	 * 
	 * The method is called with authority management and dynamic loading disabled.
	 * 
	 * @param mdfop Model to be checked.
	 * @return List of discovered inconsistencies.
	 */
	private List<ConsistencyCheckStatus> collectSyncStatuses(MDFOutermostPackage mdfop){
		List<ConsistencyCheckStatus> statuses = new ArrayList<>();

		/*
		 * The structured sync checks are enabled by resetting this system property for
		 * the duration of the check; the previous value is restored afterwards.
		 */
		String b = "disableAllStructureSyncCheck";
		String oldValueA = System.getProperty(b);
		// The previous value, or its absence, is saved first so the finally block can restore the
		// property exactly; the property is global to the JVM while the check runs.
		System.setProperty(b, Boolean.FALSE.toString());
		try{
			runCheckers(mdfop, statuses);
		}
		finally{
			if(oldValueA==null){
				System.clearProperty(b);
			}
			else{
				System.setProperty(b, oldValueA);
			}
		}
		return statuses;
	}

		
	/**
	 * For the {@link MDFOutermostPackage} all {@link #checkers} are triggered.
	 * Based on the {@link IResultStatus} the collected statuses is updated.
	 * 
	 * @param mdfop Model to be checked.
	 * @param statuses List of discovered inconsistencies.
	 */
	private void runCheckers(MDFOutermostPackage mdfop, List<ConsistencyCheckStatus> statuses) {
		// Loops without the lock that bind and unbind take, so a service bound or unbound during a
		// run can disturb this loop.
		for(IMDFStructuredSyncChecker c: checkers){
			IResultStatus rS = c.checkOutermostPackageWitResult(mdfop);
			if(rS.getSeverity()==IStatus.ERROR){
				IInfoModelFactory im = InfoServiceFactory.getInfoModelFactory();
				String msg = Messages.getString("CheckStructuredSync.msg.error")+" "+rS.getMessage();
				// With no info model factory, the result is only logged; a status is still
				// returned in both cases.
				if(im!=null){
					im.createStatusEntry(msg, rS, true, true, true);
				}
				else{
					Log.errorMessage(rS.toString());
				}
				ConsistencyCheckStatus newStatus = new ConsistencyCheckStatus(Messages.getString("CheckStructuredSync.name"));
				newStatus.setSeverity(IStatus.ERROR);
				newStatus.setDescription(msg);
				// the first root of the model is used as the affected artifact
				newStatus.setUuidOfAffectedArtifact(mdfop.getRoots().iterator().next().getUUID());
				statuses.add(newStatus);
			}
		}
	}
	
	/**
	 * Bind and unbind lock this collection; a plain ArrayList offers no other thread protection.
	 */
	private Collection<IMDFStructuredSyncChecker> checkers = new ArrayList<>();
	
	/**
	 * Adds given {@link IMDFStructuredSyncChecker} to the {@link #checkers} list.
	 * 
	 * Service method.
	 * 
	 * @param checker Bound checker.
	 */
	public void bindCoreCheckers(IMDFStructuredSyncChecker checker) {
		synchronized (checkers) {
			this.checkers.add(checker);
		}
	}
	
	/**
	 * Removes given {@link IMDFStructuredSyncChecker} from the {@link #checkers} list.
	 * 
	 * Service method.
	 * 
	 * @param checker Unbound checker.
	 */
	public void unbindCoreCheckers(IMDFStructuredSyncChecker checker) {
		synchronized (checkers) {
			this.checkers.remove(checker);
		}
	}
}
