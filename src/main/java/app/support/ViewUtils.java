/*
 * Null-tolerant view lookups and small UI helpers. withView and mapView look up a child by id and
 * run the callback only when both the parent and the child exist; otherwise mapView returns null
 * and withView does nothing. The toolbar and search-view finders chain lookups in the same
 * null-tolerant way.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.quanedex.notepat.R;

import com.quanedex.notepat.utils.functional.Consumer;
import com.quanedex.notepat.utils.functional.Function;

public abstract class ViewUtils {

    public static void withView(View parent, int viewId, Consumer<View> cb) {
        if (parent != null) {
            View view = parent.findViewById(viewId);
            if (view != null) {
                cb.accept(view);
            }
        }
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Scales by the screen's physical horizontal dpi over the 160-dpi baseline, then rounds.
        // For example, an xdpi of 320 turns 10 dp into 20 px.
        return Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static SearchView findSearchView(Activity activity) {
        Toolbar toolbar = findToolbar(activity);
        if (toolbar != null) {
            // The regular search item is tried first, then the mini one. The item's action view is
            // cast to the AppCompat SearchView.
            MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
            if (searchItem == null) {
                searchItem = toolbar.getMenu().findItem(R.id.action_search_mini);
            }
            return searchItem != null ? ((SearchView) searchItem.getActionView()) : null;
        }
        return null;
    }

    public static Toolbar findToolbar(Activity activity) {
        return activity != null ? activity.findViewById(R.id.toolbar) : null;
    }

    public static String getTextById(View parent, int tvId) {
        // Returns null when the parent or child is missing. The found view must be a TextView or
        // the cast throws.
        return mapView(parent, tvId, tv -> ((TextView) tv).getText().toString());
    }

    public static boolean isLargeLandscape(Activity activity) {
        return AppUtils.isLargeScreen(activity.getApplicationContext())
                && AppUtils.isLandscape(activity);
    }

    public static <T> T mapView(View hostView, int viewId, Function<View, T> itemFunction) {
        if (hostView != null) {
            View v = hostView.findViewById(viewId);
            if (v != null) {
                return itemFunction.apply(v);
            }
        }
        return null;
    }

    /**
     * Visibility and enabled state are set together. A missing item id is ignored.
     */
    public static void setMenuItemState(Menu menu, int itemId, boolean visible) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(visible);
            menuItem.setEnabled(visible);
        }
    }
}
