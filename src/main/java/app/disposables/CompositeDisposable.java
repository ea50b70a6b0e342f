/*
 * Container that disposes a group of Disposables together, guarded by a lock on this. Each
 * mutating or querying method checks the volatile disposed flag before taking the lock and again
 * inside it, so calls after disposal return quickly without locking. After dispose, add disposes
 * the offered item at once instead of storing it, while clear empties the set but leaves the
 * container usable. Detached sets are disposed outside the lock, and failures are collected and
 * thrown only after every item has been tried.
 */
package app.disposables;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.List;

import checks.ObjectChecks;
import containers.DisposableContainer;
import errors.ExceptionHelper2;

public final class CompositeDisposable implements Disposable, DisposableContainer {

    /**
     * Created by the first add and set back to null by clear and dispose; this class reads and
     * writes it only inside synchronized blocks.
     */
    OpenHashSet resources;
    /**
     * Volatile so the unlocked early checks see a dispose made on another thread; this class sets
     * it to true once and never resets it.
     */
    volatile boolean disposed;

    public CompositeDisposable() {
    }

    @Override
    public boolean contains(Disposable disposable) {
        ObjectChecks.requireNonNull(disposable, "disposables is null");
        if (this.disposed) {
            return false;
        } else {
            synchronized (this) {
                // Checked again under the lock because dispose may have run between the first
                // check and acquiring the lock.
                if (!this.disposed) {
                    OpenHashSet set = this.resources;
                    return set != null && set.e(disposable);
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean remove(Disposable disposable) {
        ObjectChecks.requireNonNull(disposable, "disposables is null");
        if (this.disposed) {
            return false;
        }
        synchronized (this) {
            OpenHashSet set = this.resources;
            if (this.disposed || set == null || !set.e(disposable)) {
                return false;
            }
            // A replacement set is filled with every entry that is non-null and not equal to
            // disposable, then swapped in while still holding the lock.
            OpenHashSet kept = new OpenHashSet<>();
            for (Object o : set.b()) {
                if (o != null && !o.equals(disposable)) {
                    kept.a(o);
                }
            }
            this.resources = kept;
        }
        // Runs after the lock is released and only when the item was found, so the item's own
        // dispose work never runs while holding this container's lock.
        disposable.dispose();
        return true;
    }


    @Override
    public boolean add(Disposable d) {

        ObjectChecks.requireNonNull(d, "disposable is null");
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    OpenHashSet ds = this.resources;
                    if (ds == null) {
                        ds = new OpenHashSet<>();
                        this.resources = ds;
                    }

                    ds.a(d);
                    return true;
                }
            }
        }

        // Reached only when the container is already disposed: the item is disposed at once, and
        // false tells the caller it was not stored.
        d.dispose();
        return false;
    }

    public boolean isDisposed() {
        return this.disposed;
    }

    /**
     * Unlike dispose, this leaves disposed false, so later adds are stored normally.
     */
    public void clear() {

        if (!this.disposed) {
            OpenHashSet set;
            synchronized (this) {
                if (!this.disposed) {
                    set = this.resources;
                    this.resources = null;
                } else {
                    return;
                }
            }

            this.disposeAll(set);
        }
    }

    /**
     * Keeps going after a dispose call throws, so one failing item does not stop the rest; entries
     * that are not Disposable are skipped.
     */
    void disposeAll(OpenHashSet<Disposable> set) {

        if (set != null) {
            List<Throwable> errors = null;
            Object[] array = set.b();
            int len = array.length;
            int i = 0;

            // The outer loop runs once and always ends by throwing or returning.
            while (true) {
                while (i < len) {
                    Object o = array[i];
                    if (o instanceof Disposable) {
                        try {
                            ((Disposable) o).dispose();
                        } catch (Throwable t) {
                            // Each caught error is passed to throwIfFatal before being kept for
                            // the final report.
                            ExceptionHelper2.throwIfFatal(t);
                            if (errors == null) {
                                errors = new ArrayList<>();
                            }

                            errors.add(t);
                        }
                    }

                    ++i;
                }

                if (errors != null) {
                    // A single failure is passed to ExceptionHelper.d and the result thrown, while
                    // two or more are wrapped together in a CompositeException.
                    if (errors.size() == 1) {
                        throw ExceptionHelper.d(errors.get(0));
                    }

                    throw new CompositeException(errors);
                }

                return;
            }
        }
    }

    @Override
    public void dispose() {

        if (!this.disposed) {
            OpenHashSet set;
            synchronized (this) {
                if (!this.disposed) {
                    // Set inside the lock before the set is detached, so an add that takes the
                    // lock afterwards disposes its item instead of storing it.
                    this.disposed = true;
                    set = this.resources;
                    this.resources = null;
                } else {
                    return;
                }
            }
            this.disposeAll(set);
        }
    }
}
