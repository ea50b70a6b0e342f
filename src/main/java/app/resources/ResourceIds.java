package app.resources;

public abstract class ResourceIds {

    /**
     * Assigned once in the static initializer and never changed afterwards.
     */
    public static final int styleRes;

    static {
        styleRes = 2131887193;
    }

}
