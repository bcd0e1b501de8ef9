package vellavex.mdf.consistencychecks;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * One consistency check, bound to the {@link IConsistencyCheckService} as a service.
 */
public interface IModelConsistencyCheck {

	/**
	 * A run compares this kind with the kinds to exclude before calling the check.
	 */
	ConsistencyCheckTypeEnum getType();

	/**
	 * @return an OK status if the model is consistent, otherwise the problems found
	 */
	IStatus checkConsistency(MDFOutermostPackage modelPackage);
}
