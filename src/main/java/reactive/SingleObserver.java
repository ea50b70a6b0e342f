package reactive;

import app.disposables.Disposable;

/**
 * Receives the subscription and then either a single value or an error.
 */
public interface SingleObserver {
    /**
     * Called first; exactly one of onSuccess or onError follows.
     */
    void onSubscribe(Disposable d);

    void onSuccess(Object value);

    void onError(Throwable e);
}
