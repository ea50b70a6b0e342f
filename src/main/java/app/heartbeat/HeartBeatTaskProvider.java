/*
 * Declares the source of the task that yields the encoded heartbeat string; HeartBeatController
 * implements it.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatTaskProvider {
    Task getHeartBeatTask();
}
