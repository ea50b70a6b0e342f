package com.quanedex.notepat.ui.fragments;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.Subject;

/**
 * Keeps two LiveData holders, each created and filled only on its first call, so values survive
 * re-creation of the fragment that uses them. observeValue stores its first argument and ignores
 * the later ones. observeRequest starts the request once, forwards its events to the given
 * subject, and posts that subject into progressData when the request completes or fails.
 */
public class ProgressViewModel extends AndroidViewModel {

    private MutableLiveData progressData;
    private MutableLiveData resultData;

    public ProgressViewModel(Application application) {
        super(application);
    }

    private void runRequest(Observable request, Subject subject) {
        // The work runs on an io thread while the callbacks run on the main thread, where
        // LiveData.setValue has to be called.
        request.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnError(error -> progressData.setValue(subject))
                .doOnComplete(() -> progressData.setValue(subject)).subscribe(subject);
    }

    LiveData observeRequest(Observable request, Subject subject) {
        if (progressData == null) {
            progressData = new MutableLiveData();
            runRequest(request, subject);
        }
        return progressData;
    }

    /**
     * For example, a first call with true stores true; a later call with false still returns the
     * holder containing true.
     */
    LiveData observeValue(Object value) {
        if (resultData == null) {
            resultData = new MutableLiveData();
            resultData.setValue(value);
        }
        return resultData;
    }
}
