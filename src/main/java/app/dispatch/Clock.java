/*
 * Abstract nanosecond time source; NanoClock backs it with System.nanoTime.
 */
package app.dispatch;

public abstract class Clock {
  public abstract long nanoTime();
}
