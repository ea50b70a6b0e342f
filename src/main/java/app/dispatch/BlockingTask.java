/*
 * Wraps a runnable as a scheduler task that carries its submission time and task context, and
 * calls the context's afterTask hook once the runnable ends, whether it returns or throws.
 */
package app.dispatch;

import kotlinx.coroutines.DebugStringsKt;

/**
 * Runs a runnable and notifies its task context once it has finished.
 */
public final class BlockingTask extends Task2 {
  public final Runnable block;

  public BlockingTask(Runnable block, long submissionTime, TaskContext taskContext) {
    super(submissionTime, taskContext);
    this.block = block;
  }

  public void run() {
    try {
      block.run();
    } finally {
      // afterTask is in the finally block, so it runs even when block throws, and the exception
      // still propagates.
      taskContext.afterTask();
    }
  }

  public String toString() {
    return "Task[" + DebugStringsKt.getClassSimpleName(block) + '@' + DebugStringsKt.getHexAddress(block) + ", " + submissionTime + ", " + taskContext + ']';
  }
}
