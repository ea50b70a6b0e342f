/*
 * RxJava Scheduler that runs tasks on an Android Handler's thread by posting delayed Messages.
 * scheduleDirect and each HandlerWorker wrap the task in a ScheduledRunnable, which is cancelled
 * by removing it from the handler and which reports thrown errors to RxJavaPlugins. When async is
 * true, messages are marked asynchronous so synchronization barriers in the queue do not hold them
 * back.
 */
package app.scheduling;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

final class HandlerScheduler extends Scheduler {
    private final Handler handler;
    private final boolean async;

    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(this.handler, this.async);
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        // Lets any RxJavaPlugins schedule hook wrap the task before it is posted.
        run = RxJavaPlugins.onSchedule(run);
        HandlerScheduler.ScheduledRunnable scheduled = new HandlerScheduler.ScheduledRunnable(this.handler, run);
        // This message carries no token, so only the returned ScheduledRunnable's dispose can
        // cancel it.
        Message message = Message.obtain(this.handler, scheduled);
        if (this.async) {
            message.setAsynchronous(true);
        }

        // The delay is cut to whole milliseconds, so 1500 microseconds posts with a 1 ms delay.
        this.handler.sendMessageDelayed(message, unit.toMillis(delay));
        return scheduled;
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private final Handler handler;
        private final Runnable delegate;
        /**
         * Volatile so isDisposed reflects a dispose made on another thread.
         */
        private volatile boolean disposed;

        ScheduledRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            // Removes the message if it is still queued; run does not check disposed, so a task
            // that has already started runs to completion.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public void run() {
            // Errors from the task go to RxJavaPlugins.onError rather than being thrown into the
            // Handler's Looper.
            try {
                delegate.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }
    }

    private static final class HandlerWorker extends Worker {
        private final Handler handler;
        private final boolean async;
        /**
         * Set once by dispose and checked both before and after posting in schedule.
         */
        private volatile boolean disposed;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {

            if (run == null) {
                throw new NullPointerException("run == null");
            }
            if (unit == null) {
                throw new NullPointerException("unit == null");
            }

            // A disposed worker takes no new work and hands back Disposables.disposed() instead of a live
            // handle.
            if (disposed) {
                return Disposables.disposed();
            }

            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            // Tag the message with this worker so dispose() can remove all of its messages at once.
            message.obj = this;
            if (async) {
                message.setAsynchronous(true);
            }

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // The worker may have been disposed while the message was being posted.
            if (disposed) {
                // Handles a dispose whose sweep ran before this message was queued, which would
                // otherwise leave the message to run.
                handler.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;

        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {

            disposed = true;
            // Removes every still-queued message whose obj is this worker, meaning every task it
            // scheduled that has not yet run.
            handler.removeCallbacksAndMessages(this);

        }
    }

}
