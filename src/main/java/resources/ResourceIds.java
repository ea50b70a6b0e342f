/*
 * Holds a single int resource id, assigned once in the static initializer when the class loads.
 */
package resources;

public abstract class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2131296957;
    }
}
