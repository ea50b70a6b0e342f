/*
 * Abstract holder exposing a shared, volatile, mutable static instance reference.
 */
package app.json;

public abstract class GsonHolder {

  public static volatile GsonHolder instance;
}
