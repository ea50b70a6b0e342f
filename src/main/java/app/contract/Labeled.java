/*
 * Combines Container and Element and adds a getter for a string label.
 */
package app.contract;

public interface Labeled extends Container, Element {

    String getLabel();
}
