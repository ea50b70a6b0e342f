/*
 * Contract for a config source exposing an integer priority and a text label.
 */
package app.remoteconfig;

public interface ConfigValueProvider {
    public int getPriority();
    public String getLabel();
}
