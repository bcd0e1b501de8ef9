package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor that can begin a task without a name and hand out monitors for parts of its
 * work.
 */
public interface GProgressMonitor extends IProgressMonitor {

  /**
   * Begins the task without a name; totalWork means the same as in IProgressMonitor.beginTask.
   */
  void beginTask(int totalWork);

  /**
   * @param totalWork
   *          the units of the work of this monitor that the sub monitor covers
   * @return a monitor for a part of the work of this monitor
   */
  GProgressMonitor createSubProgressMonitor(int totalWork);
}
