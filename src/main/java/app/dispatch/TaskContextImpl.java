/*
 * Task context with a fixed thread count, whose afterTask hook does nothing.
 */
package app.dispatch;

final class TaskContextImpl implements TaskContext {

  private final int threadCount;

  public TaskContextImpl(int threadCount) {
    this.threadCount = threadCount;
  }

  @Override
  public void afterTask() {
  }

  @Override
  public int getThreadCount() {
    return threadCount;
  }
}
