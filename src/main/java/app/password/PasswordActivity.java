package app.password;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import com.quanedex.notepat.R;

/**
 * The lock screen: hosts PasswordFragment, which finishes this screen once the password (or the
 * biometric check) is accepted. MainActivity starts it while AppLockPrefs says the app is locked;
 * back leaves the app instead of passing the lock.
 */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.password_container, PasswordFragment.newInstance())
                    .commit();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });
    }
}
