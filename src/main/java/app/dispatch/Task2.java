/*
 * Base runnable task holding a mutable submission time and task context; the no-argument form uses
 * time zero and the non-blocking context.
 */
package app.dispatch;

public abstract class Task2 implements Runnable {
  public long submissionTime;
  public TaskContext taskContext;

  public Task2(long submissionTime, TaskContext taskContext) {
    this.submissionTime = submissionTime;
    this.taskContext = taskContext;
  }

  public Task2() {
    this(0,SchedulerConstants.NON_BLOCKING_CONTEXT);
  }
}
