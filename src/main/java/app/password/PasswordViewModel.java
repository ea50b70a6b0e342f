package app.password;

import app.security.AppLockPrefs;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.q_2;

public class PasswordViewModel extends AndroidViewModel
{
    private final q_2 passwordSetState = new q_2(Boolean.FALSE);
    private final AppLockPrefs validator;


    public PasswordViewModel(Application application)
    {
        super(application);
        validator = new AppLockPrefs(f());
    }


    public LiveData getPasswordSetState()
    {
        return passwordSetState;
    }


    public void savePassword()
    {
        validator.recordLockTime();
        passwordSetState.n(Boolean.TRUE);
    }


    public void checkPassword(final String providedPassword)
    {
        if (validator.matchesCredential(providedPassword))
            savePassword();
    }
}
