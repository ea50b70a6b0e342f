/*
 * Abstract class that declares no members of its own over ListHelperBase.
 */
package app.listbase;

public abstract class ObjectListBase extends ListHelperBase {
}
