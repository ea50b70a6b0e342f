/*
 * Holds four drawable resource ids as compile-time integer constants.
 */
package res.ids;

public abstract class DrawableIds {

    public static final int iconOne = 2130837532;
    public static final int iconTwo = 2130837533;
    public static final int iconThree = 2130837534;
    public static final int iconFour = 2130837535;

}
