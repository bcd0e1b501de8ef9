package almeRel;

import com.elredor.generalStore.utilities.GProgressMonitor;

/**
 * This class is a simple implementation of the Progressmonitor and it just implements a null
 * function calls. It should be used for cases that you don't have any thread with UI Support to
 * handle the progress (e.g. Jobs, Runnables)
 * 
 */
public class NullProgressMonitor2 implements GProgressMonitor {

    /**
     * Every call is a no-op, so progress and cancel requests are dropped; isCanceled always
     * reports false.
     */
    public void beginTask(String name, int totalWork) {}

    public void beginTask(int totalWork) {}

    public void done() {}

    public boolean isCanceled() { return false; }

    public void worked(int work) {}

    public void setTaskName(String taskname) {}

    public void internalWorked(double work) {}

    public void setCanceled(boolean value) {}

    public void subTask(String name) {}

    public GProgressMonitor createSubProgressMonitor(int totalWork){
        // Returns itself, so sub-tasks share the same do-nothing monitor.
        return this;
    }

}
