/*
 * TaskQueue subclass whose only change is passing false to the superclass constructor.
 */
package app.dispatch;

import app.coroutineinternals.TaskQueue;

public final class NonBlockingScheduler extends TaskQueue {

    public NonBlockingScheduler() {
        super(false);
    }
}
