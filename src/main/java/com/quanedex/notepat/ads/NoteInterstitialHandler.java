package com.quanedex.notepat.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import adtiming.InterstitialTiming;

import callbacks.Callback;

import com.google.firebase.analytics.FirebaseAnalytics;

import di.AppComponent;

import interstitial.Interstitial;

import java.util.concurrent.TimeUnit;

import logging.Logger;

import rxcore.Deferred;

import rxdisposables.TaskHandle;

import rxschedulers.UiSchedulers;

import text.TextSanitizer;

import util.Utils;

/**
 * Component responsible for handling the lifecycle of interstitials displayed during editor close action,
 * with the last shown timestamp being retained across handler instances.
 */
public class NoteInterstitialHandler
{
    /**
     * Timestamp of the last user activity. Reset every time the user's action is reported via
     * {@link #markActivity()}.
     */
    private long lastActivityAtMillis;
    /**
     * {@link AdService} used for checking whether ads are allowed and for obtaining interstitial timing.
     */
    private final AdService adService;

    /**
     * Timing thresholds (ms) governing preload, show interval, expiry, idle delay and fail-cooldown.
     */
    private final InterstitialTiming timingConfig;
    private final Logger logger;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final FirebaseAnalytics analytics;
    /** Timestamp of the last ad display, read from preferences when handler is created. */
    private final long lastShownAtMillis;

    /** Interstitial ad that is preloaded and shown by this handler. */
    private final Interstitial adConfig;

    /** Time when an ad was loaded, or 0 if there is not currently any loaded ad. */
    private volatile long loadedAtMillis;
    /** Lifecycle of the preloaded interstitial, updated by preload callbacks and read by
     * {@link #showIfReady(AppCompatActivity, Callback)} before an ad is shown. */
    private volatile PreloadState preloadState = PreloadState.IDLE;
    /** {@code true} once an {@link #showIfReady} call has started a show that has not yet
     * completed. Stops an ad from being shown a second time over the first. */
    private volatile boolean showInProgress;

    /** Preload task in progress, or {@code null} if not currently loading. */
    private TaskHandle preloadTask;
    /** Show task in progress, or {@code null} if not currently showing. */
    private TaskHandle showTask;
    /** Idle-time scheduled preload task, or {@code null} if not scheduled. */
    private TaskHandle scheduledPreloadTask;
    /**
     * Timestamp at which the most recent preload attempt failed, if any, otherwise {@code 0}. Used by
     * {@link #schedulePreload(AppCompatActivity)} to enforce a minimum retry delay between failed loads.
     */
    private volatile long loadFailedAtMillis;

    /**
     * Preload lifecycle.
     */
    enum PreloadState
    {
        /** No interstitial is loaded; a preload may be requested. */
        IDLE,
        /** A preload is in flight. */
        LOADING,
        /** An interstitial is loaded and ready to show. */
        LOADED,
        /** The last preload attempt failed; cooling down before another is requested. */
        LOAD_FAILED
    }

    /**
     * The interstitial comes from AdService. A null one is tolerated, because canPreload,
     * isExpired and showIfReady all check adConfig for null.
     */
    public NoteInterstitialHandler (Context context)
    {
        this (context, AppComponent.get (context).getAdService ().createInterstitial (context));
    }

    /**
     * The last-shown time is read from preferences only here and kept final. A show performed
     * through this instance is seen only by handlers created later. Idle time is counted from
     * construction.
     */
    NoteInterstitialHandler (Context context, Interstitial adConfig)
    {
        this.adService = AppComponent.get (context).getAdService ();
        this.adConfig = adConfig;
        this.logger = AppComponent.get (context).getLogger ();
        this.analytics = FirebaseAnalytics.getInstance (context);
        this.timingConfig = adService.getAdSettings (context).getInterstitialTiming ();
        this.prefs = PreferenceManager.getDefaultSharedPreferences (context);
        this.appContext = context.getApplicationContext ();
        // A default of 0 means no ad has ever been shown, so the show interval counts as elapsed.
        this.lastShownAtMillis = prefs.getLong (PREF_LAST_SHO, 0L);
        this.lastActivityAtMillis = System.currentTimeMillis ();
    }

    /**
     * Preference key of the timestamp of the last displayed interstitial ad.
     */
    private static final String PREF_LAST_SHO = "lstIntrSho";

    /**
     * Returns true if configuration and local conditions permit displaying an interstitial ad before the
     * note editor is closed, otherwise false. Conditions considered:
     * <ul>
     *      <li>has been a long time since user's last interaction with the editor</li>
     *      <li>has been a long time since the last interstitial display</li>
     *      <li>ads are allowed by {@link AdService}</li>
     * </ul>
     */
    public boolean canShow (Context context)
    {
        // Any exception while checking the conditions yields false, so no ad is shown.
        try
        {
            final AdService.AdType type = AdService.AdType.INTERSTITIAL_AD;
            return Utils.isNetworkAvailable (context) &&
                isShowIntervalElapsed () &&
                isIdleElapsed () &&
                adService.isAdsEnabled () &&
                adService.canShowAds (context) &&
                adService.isAdTypeEnabled (type) &&
                !adService.isAdFree ();
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] canSho, " + e);
        }
        return false;
    }

    /**
     * Returns time in millis after which a loaded ad shall expire if it had not been shown.
     *
     * @return time threshold (in millis) after which an existing interstitial shall be invalidated
     */
    public long getExpiryMillis ()
    {
        return timingConfig.getExpiryMillis ();
    }

    /**
     * Minimum elapsed time since last displayed ad in order to be able to show a new one.
     *
     * @return time threshold (in millis) after which new interstitial ad can be shown
     */
    public long getShowIntervalMillis ()
    {
        return timingConfig.getShowIntervalMillis ();
    }

    /**
     * Returns time threshold after which elapsed idle time of the app (no user interaction)
     * is treated as sufficient for preloading/displaying an interstitial ad.
     */
    public long getIdleThresholdMillis ()
    {
        return timingConfig.getIdleThresholdMillis ();
    }

    /**
     * Returns true if an interstitial ad exists and ads are currently allowed to be preloaded.
     *
     * @see #canShow(Context)
     */
    private boolean canPreload ()
    {
        try
        {
            final AdService.AdType type = AdService.AdType.INTERSTITIAL_AD;
            return adConfig != null &&
                Utils.isNetworkAvailable (appContext) &&
                adService.isAdsEnabled () &&
                adService.canShowAds (appContext) &&
                adService.isAdTypeEnabled (type) &&
                !adService.isAdFree ();
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] canPrl, " + e);
        }
        return false;
    }

    /**
     * Given the timing thresholds, the current time and the copies of recorded timestamps,
     * computes remaining time until the next preload may start.
     *
     * @return remaining delay in millis before next ad preload,
     *      or {@code 0} if immediate preload is possible, or {@code -1} if remaining delay
     *      exceeds the idle threshold (at least one minute) and preload must be scheduled at next user action
     */
    static long computeDelay (
        InterstitialTiming config,
        long currentTimeMs,
        long lastActionTimeMs,
        long lastShownTimeMs,
        long lastFailedTimeMs
    )
    {
        // Worked example: idle 30000, interval 60000, lead 5000, no failure, now 100000, last
        // action 90000, last shown 70000. Then idleRemaining = 20000 and showRemaining = 30000.
        // The result is 30000 - 5000 = 25000.
        long idleRemaining = (config.getIdleThresholdMillis ()) - (currentTimeMs - lastActionTimeMs);
        long showRemaining = (config.getShowIntervalMillis ()) - (currentTimeMs - lastShownTimeMs);
        // A failure time of 0 means no failure was recorded, so no cooldown applies. A negative
        // value means the cooldown has already passed.
        long failCooldown = lastFailedTimeMs > 0L ?
                            (config.getRetryDelayMillis ()) - (currentTimeMs - lastFailedTimeMs) : 0L;

        //prevent scheduling beyond idle threshold
        long idleThreshold = Math.max (60_000L, (config.getIdleThresholdMillis ()));
        // The lead is subtracted so loading can begin before showing becomes allowed. The result
        // is the longest remaining wait, minus the lead.
        long required = Math.max (Math.max (idleRemaining, showRemaining), failCooldown) - (config.getPreloadLeadMillis ());
        if (required > idleThreshold) { return -1L; }
        // Windows that have all passed give a negative number, which becomes 0: preload now. With
        // an interval of 300000 and last shown 90000, the result would be 285000, which is above
        // 60000, so -1 is returned.
        return Math.max (required, 0L);
    }

    /**
     * Returns true if elapsed idle time since last user activity is sufficient for showing
     * an interstitial, otherwise false.
     *
     * @see #getIdleThresholdMillis()
     */
    private boolean isIdleElapsed ()
    {
        return System.currentTimeMillis () - lastActivityAtMillis >= getIdleThresholdMillis ();
    }

    /**
     * Returns true if interstitial ad interval time has sufficiently elapsed
     * since the last ad display to allow a new one.
     *
     * @see #getShowIntervalMillis()
     */
    boolean isShowIntervalElapsed ()
    {
        return System.currentTimeMillis () - lastShownAtMillis >= getShowIntervalMillis ();
    }

    /**
     * Returns true if an interstitial ad is expired, otherwise false.
     */
    boolean isExpired ()
    {
        try
        {
            long now = System.currentTimeMillis ();
            // The ad is expired if it is missing, past its own expiry, or older than the local
            // expiry. A loadedAtMillis of 0 skips the local age check.
            return adConfig == null || now >= adConfig.getExpiresAtMillis () ||
                ((loadedAtMillis > 0L) && ((now - loadedAtMillis) >= getExpiryMillis ()));
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] isAdExp, " + e);
            // A failed check counts as expired, so showIfReady will not show the ad.
            return true;
        }
    }

    /**
     * Called by enclosing activities and fragments to dispose interstitial ad components and
     * to free up retained resources.
     */
    public void dispose ()
    {
        cancelScheduledPreload ();
        if (preloadTask != null && !preloadTask.isDisposed ())
        { preloadTask.dispose (); }
        if (showTask != null && !showTask.isDisposed ())
        { showTask.dispose (); }
    }

    /**
     * Cancels pending scheduled preload task, if any.
     */
    public void cancelSchedule ()
    {
        cancelScheduledPreload ();
    }

    private void cancelScheduledPreload ()
    {
        if (scheduledPreloadTask != null && !scheduledPreloadTask.isDisposed ())
        { scheduledPreloadTask.dispose (); }
        // Cleared so later calls skip the dispose check.
        scheduledPreloadTask = null;
    }

    /**
     * Updates {@code lastActivityAtMillis} to remember the time of last user interaction.
     */
    public void markActivity ()
    {
        lastActivityAtMillis = System.currentTimeMillis ();
    }

    /**
     * Schedules interstitial preload after the computed delay if preconditions
     * (conditions and current {@link #preloadState}) are satisfied. A previously scheduled
     * preload task is cancelled first.
     */
    public void schedulePreload (AppCompatActivity activity)
    {
        // Cancelling first keeps at most one timer pending. Repeated calls therefore restart the
        // wait instead of stacking preloads.
        cancelScheduledPreload ();
        try
        {
            // IDLE and LOAD_FAILED may schedule a preload. The retry wait after a failure is
            // enforced through the cooldown in computeDelay.
            if (preloadState == PreloadState.LOADING ||
                preloadState == PreloadState.LOADED ||
                !canPreload ())
            { return; }

            long delay = computeDelay (
                timingConfig,
                System.currentTimeMillis (),
                lastActivityAtMillis,
                lastShownAtMillis,
                loadFailedAtMillis);

            // On -1 nothing is scheduled. A preload happens only if schedulePreload is called
            // again later.
            if (delay != -1L) //-1L means scheduling is beyond idle limit
            {
                if (delay <= 0L) { preload (activity); }
                else
                {
                    scheduledPreloadTask = Deferred.timer (delay, TimeUnit.MILLISECONDS, UiSchedulers.mainThread ())
                        .subscribe (() -> preload (activity));
                }
            }
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] schPrl, " + e);
        }
    }

    /**
     * Performs actual load and sets new {@link #preloadState} state accordingly.
     * Ad preload is performed as fire-and-forget from UI thread, and callbacks on method's completion/failure
     * update the state of preload.
     */
    private void preload (AppCompatActivity activity)
    {
        try
        {
            // The state and conditions are checked again because a timed preload runs after they
            // may have changed.
            if (preloadState == PreloadState.LOADING ||
                preloadState == PreloadState.LOADED ||
                !canPreload ())
            { return; }

            // LOADING is set before subscribing, so overlapping calls return early.
            preloadState = PreloadState.LOADING;
            // A load slower than 10 seconds ends in the error branch. That sets LOAD_FAILED and
            // starts the retry cooldown. Callbacks run on the main thread.
            preloadTask = adConfig.load (activity)
                .timeout (10, TimeUnit.SECONDS)
                .observeOn (UiSchedulers.mainThread ())
                .subscribe (() ->
                {
                    preloadState = PreloadState.LOADED;
                    loadedAtMillis = System.currentTimeMillis ();
                    logger.log ("[NoInHa] prlOk");
                    logEvent ("intrstl_prl_ok");
                },
                th ->
                {
                    preloadState = PreloadState.LOAD_FAILED;
                    loadFailedAtMillis = System.currentTimeMillis ();
                    logger.log ("[NoInHa] prlErr, " + th);
                    logPreloadError (th, "prl");
                });
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] prl, " + e);
        }
    }

    /**
     * Forwards a sanitized cause of an interstitial failure ({@code err_msg} when the
     * throwable carries no message of its own) to Firebase Analytics, tagged with the
     * {@code phase} in which it occurred.
     */
    private void logPreloadError (Throwable th, String phase)
    {
        try
        {
            // A null throwable, or a message that is null or empty after sanitizing, is reported
            // as "err_msg".
            String throwableMessage = th != null ? TextSanitizer.sanitize (th.getMessage ()) : "err_msg";
            if (throwableMessage == null || throwableMessage.isEmpty ())
            { throwableMessage = "err_msg"; }

            if (analytics == null) return;
            Bundle params = new Bundle ();
            params.putString ("intrstl_err_cause", throwableMessage);
            params.putString ("intrstl_err_phase", phase);
            analytics.logEvent ("intrstl_err", params);
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] logErr, " + e);
        }
    }

    /**
     * Logs telemetry event to Firebase Analytics.
     * Event names: {@code intrstl_prl_ok}, {@code intrstl_shown}.
     */
    private void logEvent (String event)
    {
        try
        {
            if (analytics != null) { analytics.logEvent (event, Bundle.EMPTY); }
        }
        catch (Exception e)
        {
            logger.log ("[NoInHa] logEv, " + e);
        }
    }

    /**
     * Displays an interstitial ad if active {@link #adConfig} exists and {@link #canShow(Context)}
     * conditions are met, and if loaded ad still exists and has not yet expired.
     *
     * @param activity  activity required for showing ad
     * @param callback      callback invoked when the ad is closed, fails, or cannot be displayed;
     *                      not invoked while another show is in progress
     */
    public void showIfReady (AppCompatActivity activity, Callback callback)
    {
        try
        {
            // The callback is deliberately not invoked here. The show already running will invoke
            // it.
            if (showInProgress)
            {
                logger.log ("[NoInHa] shoIfRdy, skip: show in progress");
                return;
            }
            // When any condition fails, the callback runs immediately so the caller can proceed
            // without an ad.
            if (adConfig != null &&
                preloadState == PreloadState.LOADED &&
                adConfig.isLoaded () &&
                !isExpired () &&
                canShow (activity))
            {
                // The flag is set before subscribing, so a second call during the show is skipped.
                showInProgress = true;
                showTask = adConfig.show (activity).subscribe (
                    () ->
                    {
                        showInProgress = false;
                        // Both outcomes reset to IDLE and clear loadedAtMillis so a new preload
                        // can start. Only a successful close records the show time.
                        preloadState = PreloadState.IDLE;
                        loadedAtMillis = 0L;
                        prefs.edit ().putLong (PREF_LAST_SHO, System.currentTimeMillis ()).apply ();
                        logger.log ("[NoInHa] shoIntOnClo");
                        logEvent ("intrstl_shown");
                        if (callback != null) { callback.invoke (); }
                    },
                    th ->
                    {
                        showInProgress = false;
                        preloadState = PreloadState.IDLE;
                        loadedAtMillis = 0L;
                        logger.log ("[NoInHa] shoIntOnClo, err, " + th);
                        logPreloadError (th, "sho");
                        if (callback != null) { callback.invoke (); }
                    }
                );
            }
            else
            {
                if (preloadState == PreloadState.LOADED && isExpired ())
                {
                    preloadState = PreloadState.IDLE;
                    loadedAtMillis = 0L;
                }
                if (callback != null) { callback.invoke (); }
            }
        }
        // callback is also forwarded on failure
        catch (Exception e)
        {
            // The flag is reset so a failed attempt does not block later shows. The callback still
            // runs.
            showInProgress = false;
            logger.log ("[NoInHa] shoIfRdy, " + e);
            if (callback != null) { callback.invoke (); }
        }
    }
}
