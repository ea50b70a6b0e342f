/*
 * Holds three view resource ids as compile-time integer constants.
 */
package res.ids;

public abstract class ViewIds {

    public static final int firstViewId = 2131361794;
    public static final int secondViewId = 2131361825;
    public static final int thirdViewId = 2131361839;

}
