package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ui.Themes;

/**
 * Base of the app's activities: applies the saved theme before the views are created, and the
 * home/up button closes the screen unless the subclass handles it itself.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themes.applyTheme(this, Themes.getSavedTheme(this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
