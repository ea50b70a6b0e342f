package base;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.quanedex.notepat.ui.Themes;

/**
 * An activity with its own Toolbar as the action bar, shown with the up arrow.
 */
public abstract class BaseToolbarActivity extends BaseActivity {

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Applies the saved theme again and recreates the screen with it.
     */
    public void applyTheme() {
        Themes.applyTheme(this, Themes.getSavedTheme(this));
        recreate();
    }
}
