/*
 * Runs a callable with authority management disabled in every given outermost package at once, the
 * adaptable being the state value. With packages A then B, call enters B.runWithStates, which runs
 * A's wrapper, which runs the callable inside A.runWithStates; with no packages the callable runs
 * bare.
 */
package vellavex.mdf.util;

import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.RunStates;

public class MultiOutermostPackageAuthorityDisabled {

	public static <T_Result> T_Result run(final Collection<MDFOutermostPackage> outermostPackages, Callable<T_Result> callable, IAdaptable adaptable, final boolean restoreScopeState) throws Exception {

		Callable<T_Result> previousTask = callable;
		List<RunStates> states = Collections.singletonList(RunStates.AUTHORITY_MANAGMENT_DISABLED);
		Map<RunStates, Object> stateValues = Collections.singletonMap(RunStates.AUTHORITY_MANAGMENT_DISABLED, adaptable);
		// each package wraps the task built so far, so the callable runs with all packages' states applied
		for (final MDFOutermostPackage outermostPackage : outermostPackages) {
			// Each wrapper captures the task from its own iteration, so the chain nests instead of
			// calling itself.
			final Callable<T_Result> previousTaskFinal = previousTask;
			previousTask = new Callable<T_Result>() {
				@Override
				public T_Result call() throws Exception {
					// With restoreScopeState set and this package's scope active, the scope is
					// turned off around its runWithStates; otherwise it is left as is.
					if (restoreScopeState && outermostPackage.getMdfScopeHandler().isScopeActive()) {
						return outermostPackage.getMdfScopeHandler().runScopeDisabled(new ICallable<T_Result, Exception>() {
							@Override
							public T_Result call() throws Exception {
								return outermostPackage.runWithStates(previousTaskFinal, states, stateValues);
							}
						});
					}
					return outermostPackage.runWithStates(previousTaskFinal, states, stateValues);
				}
			};
		}
		return previousTask.call();
	}

}
