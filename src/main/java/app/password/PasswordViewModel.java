/*
 * Tracks whether the app-lock password has been entered correctly, starting from false.
 * checkPassword compares the given text with the stored credential. On a match it records the lock
 * time and sets the state to true; a mismatch leaves the state unchanged.
 */
package app.password;

import app.security.AppLockPrefs;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PasswordViewModel extends AndroidViewModel
{
    private final MutableLiveData<Boolean> passwordSetState = new MutableLiveData<>(Boolean.FALSE);
    private final AppLockPrefs validator;


    public PasswordViewModel(Application application)
    {
        super(application);
        validator = new AppLockPrefs(getApplication());
    }


    public LiveData<Boolean> getPasswordSetState()
    {
        return passwordSetState;
    }


    public void savePassword()
    {
        validator.recordLockTime();
        // setValue must be called on the main thread; observers see TRUE from then on.
        passwordSetState.setValue(Boolean.TRUE);
    }


    public void checkPassword(final String providedPassword)
    {
        if (validator.matchesCredential(providedPassword))
            savePassword();
    }
}
