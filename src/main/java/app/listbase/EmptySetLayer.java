/*
 * Declares nothing itself; subclasses inherit the static emptySet accessor.
 */
package app.listbase;

abstract class EmptySetLayer extends EmptySetBase {
}
