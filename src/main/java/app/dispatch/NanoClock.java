/*
 * Singleton Clock backed by System.nanoTime, whose readings are meaningful only as differences.
 */
package app.dispatch;

public final class NanoClock extends Clock {

  public static final NanoClock instance = new NanoClock();

  private NanoClock() {
  }

  public long nanoTime() {
    return System.nanoTime();
  }
}
