package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IConsistencyCheckService;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service implementation for {@link IConsistencyCheckService}
 *
 */
public class ConsistencyCheckService implements IConsistencyCheckService{

	@Override
	public IStatus checkConsistency(MDFOutermostPackage modelPackage, Collection<ConsistencyCheckTypeEnum> typesToExclude) {
		// Copied under the list's own lock, so checks bound or unbound later do not change this
		// run.
		List<IModelConsistencyCheck> consistencyChecks=new ArrayList<>(10);
		synchronized (checks) {
			consistencyChecks.addAll(checks);
		}
		if(consistencyChecks.size() ==0 ){
			return new ConsistencyCheckStatus(Messages.getString("ConsistencyCheckService.info.noChecksDefined"));
		}
		// A single check that is not excluded runs on its own, and its status is returned
		// without wrapping.
		if(consistencyChecks.size() ==1 && (typesToExclude==null || !typesToExclude.contains(consistencyChecks.get(0).getType()))){
			return consistencyChecks.get(0).checkConsistency(modelPackage);
		}
		boolean errorFound=false;
		List<IStatus> statuses=new ArrayList<>();
		for(IModelConsistencyCheck check:consistencyChecks){
			if(typesToExclude==null || !typesToExclude.contains(check.getType())){
				IStatus tmpStatus=check.checkConsistency(modelPackage);
				// Any status that is not OK, including warnings, makes the combined status an
				// error.
				if(!tmpStatus.isOK()){
					errorFound=true;
				}
				statuses.add(tmpStatus);
			}
		}
		MultiStatus mStatus=null;
		if(errorFound){
			mStatus=new MultiStatus("vellavex.mdf",IStatus.ERROR,Messages.getString("ConsistencyCheckService.status.title"), null);
		}
		else{
			// If every check was excluded, the result is an empty OK MultiStatus.
			mStatus=new MultiStatus("vellavex.mdf", IStatus.OK, "", null);
		}
		for(IStatus status:statuses){
			mStatus.add(status);
		}
		return mStatus;	
	}
	
	@Override
	public IStatus checkConsistency(MDFOutermostPackage moduleDefPack){
		// null means that no check type is excluded.
		return checkConsistency(moduleDefPack, null);
	}
	
	private List<IModelConsistencyCheck> checks=Collections.synchronizedList(new ArrayList<IModelConsistencyCheck>());
	
	/**
	 * Service method. Called when a new IModelConsistencyCheck service
	 * has been detected.
	 * 
	 * @param check Newly detected service instance.
	 */
	public void bindIModelConsistencyCheck(IModelConsistencyCheck check){
		checks.add(check);
	}
	
	/**
	 * Service method. Called when an IModelConsistencyCheck service
	 * is no longer available.
	 * 
	 * @param check Service instance to be unbound.
	 */
	public void unbindIModelConsistencyCheck(IModelConsistencyCheck check){
		checks.remove(check);
	}
	
	
	
}
