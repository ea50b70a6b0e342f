/*
 * Joins the Lookup and Accessor contracts into one type, adding no members.
 */
package app.contract;

public interface Combined extends Lookup, Accessor {
}
