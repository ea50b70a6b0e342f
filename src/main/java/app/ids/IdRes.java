/*
 * Exposes three menu item resource ids as constants under shorter names.
 */
package app.ids;

import com.quanedex.notepat.R;

public abstract class IdRes {

    public static final int idFirst = R.id.menu_first;
    public static final int idSecond = R.id.menu_second;
    public static final int idThird = R.id.menu_third;
}
