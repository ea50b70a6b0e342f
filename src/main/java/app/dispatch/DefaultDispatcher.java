/*
 * Singleton dispatcher that hands every runnable to the default scheduler under the blocking task
 * context. When asked for a limited-parallelism view at or above the maximum pool size, it returns
 * itself.
 */
package app.dispatch;

import app.coroutineinternals.Parallelism;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

final class DefaultDispatcher extends CoroutineDispatcher {

    public static final DefaultDispatcher instance = new DefaultDispatcher();
    private DefaultDispatcher() {}

    @Override
    public void f0(CoroutineContext arg0, Runnable arg1) {
        DefaultScheduler.instance.dispatchTask(arg1,SchedulerConstants.BLOCKING_CONTEXT,false);
    }

    public CoroutineDispatcher p0(int parallelism) {
        Parallelism.check(parallelism);
        // Parallelism.check runs first, so an invalid count fails before the comparison. Below
        // MAX_POOL_SIZE, the call goes to the superclass implementation.
        return parallelism >= SchedulerConstants.MAX_POOL_SIZE ? this : super.p0(parallelism);
    }
}
