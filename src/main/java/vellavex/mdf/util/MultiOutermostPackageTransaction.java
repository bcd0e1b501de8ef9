package vellavex.mdf.util;

import vellavex.utilities.concurrent.ICallable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.RunStates;

/**
 * A wrapper for MDFOutermostPackageTransactions on multiple outermost packages.
 */
public class MultiOutermostPackageTransaction{

    /**
     * Runs the given <code>action</code> operating on multiple outermost packages
     * inside a transactional scope. The action is wrapped once per package with
     * <code>runWithStates(Callable<T_Result> work, Collection<RunState> states,
     * Map<RunState, IAdaptable> stateAdaptables)</code>.
     * 
     * @param <T_Result>
     *            The result type of the task.
     * @param action
     *            The task to run inside the transaction scope.
     * @throws Exception
     *             Will be thrown if any errors occurs.
     * @return The result object.
     */
    public static <T_Result> T_Result run(Collection<MDFOutermostPackage> outermostPackages,
        Callable<T_Result> action, final IAdaptable transactionDescriptions, final boolean lockRepository,
        final boolean disableScope) throws Exception{
        // The action is wrapped from the inside out, so the last package in the collection becomes
        // the outermost scope and its states are entered first when work.call() runs.
        Callable<T_Result> work = action;
        List<RunStates> states;
        if (lockRepository){
            // Both states go to every package. Only the TRANSACTIONAL state is given an adaptable;
            // LOCKED_REPOSITORY has no entry in stateAdaptables.
            states = Arrays.asList(RunStates.LOCKED_REPOSITORY, RunStates.TRANSACTIONAL);
        } else{
            states = Collections.singletonList(RunStates.TRANSACTIONAL);
        }
        final Map<RunStates, Object> stateAdaptables =
            Collections.singletonMap(RunStates.TRANSACTIONAL, transactionDescriptions);
        // If the collection is empty, no wrapping happens and the action runs directly, with no
        // transaction and no lock.
        for (MDFOutermostPackage outermostPackage : outermostPackages){
            // The current chain is captured here because work is reassigned in this loop and the
            // anonymous class needs a final reference.
            final Callable<T_Result> previous = work;
            final List<RunStates> finalStates = states;
            final MDFOutermostPackage finalPackage = outermostPackage;
            work = new Callable<T_Result>(){

                @Override
                public T_Result call() throws Exception{

                    // The scope is disabled only for packages whose scope is active at call time,
                    // so the check happens inside call() and not while the chain is built.
                    if (disableScope && finalPackage.getMdfScopeHandler().isScopeActive()){

                        return finalPackage.getMdfScopeHandler().runScopeDisabled(new ICallable<T_Result, Exception>(){

                            @Override
                            public T_Result call() throws Exception{
                                return finalPackage.runWithStates(previous, finalStates, stateAdaptables);
                            }
                        });
                    } else{
                        return finalPackage.runWithStates(previous, finalStates, stateAdaptables);
                    }
                }
            };
        }
        // Each package's runWithStates calls into the next inner wrapper, so an exception thrown
        // at any level passes out through every enclosing package scope.
        return work.call();
    }
}
