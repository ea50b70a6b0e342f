/*
 * Dispatcher base that builds one CoroutineScheduler during construction from its core and max
 * pool sizes, keep-alive time and name, then routes work to it. Plain dispatches go through a
 * static helper on the scheduler. dispatchTask passes an explicit task context and blocking flag
 * straight to the scheduler.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;

public abstract class SchedulerDispatcher extends ExecutorCoroutineDispatcher {
    private CoroutineScheduler scheduler;
    private final String schedulerName;
    private final long idleKeepAliveNs;
    private final int maxPoolSize;
    private final int corePoolSize;

    public SchedulerDispatcher(int corePoolSize, int maxPoolSize, long idleKeepAliveNs, String schedulerName) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleKeepAliveNs = idleKeepAliveNs;
        this.schedulerName = schedulerName;
        // createScheduler reads the four fields, so they must be assigned before this call; if
        // this line moved up, the scheduler would get zeros and a null name.
        this.scheduler = createScheduler();
    }

    private final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.corePoolSize, this.maxPoolSize, this.idleKeepAliveNs, this.schedulerName);
    }

    public void f0(CoroutineContext context, Runnable runnable) {
        CoroutineScheduler.k(this.scheduler, runnable, null, false, 6, null);
    }

    public final void dispatchTask(Runnable runnable, TaskContext taskContext, boolean blocking)
    {
        scheduler.j(runnable, taskContext, blocking);
    }
}
