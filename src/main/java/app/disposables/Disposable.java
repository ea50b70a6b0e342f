package app.disposables;

/**
 * Cancellable handle; isDisposed reports whether dispose has taken effect.
 */
public interface Disposable {

    boolean isDisposed();

    void dispose();
}
