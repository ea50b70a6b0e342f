/*
 * Keeps one options-menu item's enabled flag in step with a LiveData of booleans. The observer is
 * tied to the fragment's lifecycle and invalidates the activity's menu whenever a new value
 * differs from the last one applied. updateMenuItem, when given the menu, applies the current
 * value and remembers it for that comparison.
 */
package app.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.lifecycle.LiveData;

import com.quanedex.notepat.ui.fragments.BaseNoteFragment;

public class MenuItemToggler
{
    private BaseNoteFragment fragment;
    private final LiveData enabledState;
    private boolean lastEnabled;
    private final int menuItemId;


    public MenuItemToggler(BaseNoteFragment fragment, @IdRes int menuItemId, LiveData enabledState)
    {
        this.fragment = fragment;
        this.menuItemId = menuItemId;
        this.enabledState = enabledState;
        observeEnabled(enabledState);
    }


    private void invalidateMenu()
    {
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }


    private void observeEnabled(LiveData enabledState)
    {
        enabledState.observe(fragment, value -> {
            // Comparing against the last applied value skips invalidation when the menu already
            // shows this state.
            if (lastEnabled != (Boolean)value)
                invalidateMenu();
        });
    }


    public void updateMenuItem(Menu menu)
    {
        MenuItem menuItem = menu.findItem(menuItemId);
        Boolean enabled = (Boolean)enabledState.getValue();
        // Returning here leaves lastEnabled unchanged, so a missing item or an unset value keeps
        // the previous value for the observer's comparison.
        if (menuItem == null || enabled == null)
            return;
        menuItem.setEnabled(enabled);
        lastEnabled = enabled;
    }
}
