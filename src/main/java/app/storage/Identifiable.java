/*
 * Item that carries an id typed as Object; the storables shown cast it to String in setId.
 */
package app.storage;

public interface Identifiable
{
    Object getId();
    void setId(Object id);
}
