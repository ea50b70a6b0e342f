/*
 * Buffers loaded ad items and load errors in two queues. loadAds fills them from a subclass's
 * createLoadRequest on the io scheduler, and each subscription to asObservable takes one error or
 * one item. A network failure queues one error for every requested ad that did not arrive, so each
 * of those waiting subscribers fails instead of waiting on. An item that isExpired rejects is
 * destroyed and replaced by a one-ad load before the wait starts again.
 */
package com.quanedex.notepat.ads;

import logging.Logger2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Utility for loading items to a buffer.
 */
public abstract class AdBufferedLoader {
    private final LinkedBlockingQueue loadedItems = new LinkedBlockingQueue();
    private final LinkedBlockingQueue<AdNetworkException> errors = new LinkedBlockingQueue();

    /**
     * Stays 0 until the first failed load; AdService.isNativeAdInErrorWait reads it.
     */
    private long lastErrorTimeMs;

    protected final Logger2 logger;

    AdBufferedLoader(Logger2 logger) {
        this.logger = logger;
    }

    public void enqueue(BufferedAdItem item) throws InterruptedException {
        loadedItems.put(item);
    }

    public int getLoadedCount() {
        return loadedItems.size();
    }

    long getLastErrorTimeMs() {
        return lastErrorTimeMs;
    }

    public Single<BufferedAdItem> asObservable() {
        AdBufferedLoader loader = this;
        // The wait runs on the subscribing thread. Each turn checks errors first and then waits up
        // to 250 ms for an item, so disposal is noticed within about that time.
        return Single.<BufferedAdItem>create(emitter -> {
            BufferedAdItem item = null;
            boolean busy = true;
            try {
                // waits until either a load error or a buffered item is available
                while (busy && !emitter.isDisposed()) {
                    Exception error = loader.errors.poll();
                    if (error != null) {
                        emitter.onError(error);
                        busy = false;
                    } else {
                        item = (BufferedAdItem) loader.loadedItems.poll(250, TimeUnit.MILLISECONDS);
                        if (item != null) {
                            busy = false;
                        }
                    }
                }
                if (item != null && emitter.isDisposed()) {
                    // Taken by a wait that was running when the subscriber left: back to the buffer.
                    loader.loadedItems.offer(item);
                } else if (item != null) {
                    if (loader.isExpired(item)) {
                        loader.destroyItem(item);
                        emitter.onError(new AdBufferedLoader.InvalidItemException());
                    } else {
                        emitter.onSuccess(item);
                        loader.onBufferEmpty();
                    }
                }
            } catch (Exception e) {
                // An interrupted wait ends here; the error goes only to a subscriber that is still
                // present.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).retry(2L, error -> {
                    // an expired item triggers loading one more ad and a retry
                    boolean recoverable = error instanceof AdBufferedLoader.InvalidItemException;
                    if (recoverable) {
                        loader.logger.log("[BuLo] lo, InvItEx");
                        loader.loadAds(1);
                    }
                    // True resubscribes at most twice because of retry(2L, ...). A third expired
                    // item in a row reaches the subscriber as the error, and other errors are
                    // never retried.
                    return recoverable;
                }
        );
    }

    public void loadAds(int count) {
        AdBufferedLoader loader = this;
        // payloads this request brought; each asked one it did not bring gets the error
        AtomicInteger loaded = new AtomicInteger();
        createLoadRequest(count)
                .subscribeOn(Schedulers.io())
                .doOnError(error -> {
                    // Any error sets the time, but only an AdNetworkException feeds the error
                    // queue.
                    loader.lastErrorTimeMs = System.currentTimeMillis();
                    if (error instanceof AdNetworkException) {
                        // Example: count 3 with two payloads delivered before the error gives
                        // loaded 2, so one error is queued.
                        for (int i = loaded.get(); i < count; i++) {
                            loader.errors.put((AdNetworkException) error);
                        }
                    }
                })
                .subscribe(payload -> {
                    loaded.incrementAndGet();
                    BufferedAdItem newItem = new BufferedAdItem(payload);
                    // The item's age, which isExpired may check, starts counting here.
                    loader.loadedItems.put(newItem);
                }, error -> {
                    logger.log("[BufLo] fiBu, " + error);
                });
    }

    /**
     * Frees an expired item before the subscriber gets the error.
     */
    protected abstract void destroyItem(BufferedAdItem item);

    /**
     * Called after each item handed to a subscriber.
     */
    protected abstract void onBufferEmpty();

    protected abstract boolean isExpired(BufferedAdItem item);

    /**
     * Payloads it emits become buffered items; only an AdNetworkException it fails with reaches
     * waiting subscribers.
     */
    protected abstract Observable createLoadRequest(int count);

    /**
     * Signals that a buffered item was no longer valid and has been discarded.
     */
    private static class InvalidItemException extends Exception {
    }
}
