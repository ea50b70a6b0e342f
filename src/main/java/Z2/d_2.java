package Z2;

/**
 * Abstract so it cannot be instantiated; it holds only one static accessor.
 */
public abstract class d_2 {

    // Library name and version.
    public static String a() {
        return "okhttp/3.10.0";
    }
}
