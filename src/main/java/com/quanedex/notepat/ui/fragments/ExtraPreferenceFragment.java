/*
 * Asks for one password and, once the entry matches the stored one, clears the stored password and
 * runs an optional callback. isValid and saveValue both read the AppLockPrefs built in onCreate,
 * so they work only after onCreate has run. The callback is kept in a ProgressViewModel so that a
 * fragment re-created through the no-argument constructor still finds it.
 */
package com.quanedex.notepat.ui.fragments;

import app.security.AppLockPrefs;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;

import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;

/**
 * Input dialog that clears the stored password once the entered value matches it.
 */
public class ExtraPreferenceFragment extends InputDialogFragment {


    protected AppLockPrefs manager;
    private Runnable callback;

    @Override
    protected List<InputField> getInputFields() {
        InputField field = new InputField(R.string.password_field_title, R.string.password_hint, 1);
        return Collections.singletonList(field);
    }

    @Override
    protected int getErrorMessageId(String value) {
        return R.string.password_wrong;
    }

    @Override
    protected boolean isValid(String value) {
        // Fails for every input when no password is stored, so the error message is shown even if
        // nothing could match.
        return manager.hasPassword() && manager.matchesCredential(value);
    }

    @Override
    protected Completable saveValue(String value) {
        // Nothing is cleared until the returned Completable is subscribed, and the callback runs
        // after the password is set to null.
        return Completable.fromAction(() -> {
            manager.setPassword(null);
            if (callback != null) {
                callback.run();
            }
        });
    }

    public ExtraPreferenceFragment() {
        super();
    }

    public ExtraPreferenceFragment(Runnable callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new AppLockPrefs(requireContext());

        // The view model keeps the first callback so it survives re-creation of the fragment.
        ProgressViewModel viewModel = new ViewModelProvider(this).get(ProgressViewModel.class);
        LiveData<Object> data = viewModel.observeValue(this.callback);
        // observeValue stores its argument only on the first call for this view model. After
        // re-creation through the no-argument constructor, this.callback starts as null, but the
        // runnable stored the first time is read back here.
        this.callback = (Runnable) data.getValue();
    }
}
