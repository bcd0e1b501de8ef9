package vellavex.mdf.consistencychecks;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Runs all bound {@link IModelConsistencyCheck}s on a model.
 */
public interface IConsistencyCheckService {

	/**
	 * @param typesToExclude the kinds of checks not to run, null to run all
	 */
	IStatus checkConsistency(MDFOutermostPackage modelPackage, Collection<ConsistencyCheckTypeEnum> typesToExclude);

	/**
	 * Overload without a list of kinds to exclude.
	 */
	IStatus checkConsistency(MDFOutermostPackage modelPackage);
}
