/*
 * Empty abstract layer that only inherits the emptySet accessor through EmptySetLayer.
 */
package app.listbase;

public abstract class ListLayer extends EmptySetLayer {
}
