/*
 * Android ViewModel for the ad-break screen. It exposes LiveData for the one-time prompt, the
 * reward text, the remaining break time and the video-ad state, plus an Rx stream of granted
 * rewards. The constructor fills these synchronously and starts the first load; loadVideoAd and
 * watchVideoAd then move videoAdState between LOADING, LOADED, ERROR, INTERRUPTED and BLOCKED.
 * AdService's paid block timestamp is the shared state: while it is cooling down no video is
 * loaded, and a granted reward restarts it. Rx results are observed on the main thread before
 * touching LiveData, and onCleared disposes them.
 */
package viewmodels;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import adnetwork.RewardedAdapter;

import app.config.ConfigSource;
import app.core.AppComponents;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.DisableAdsActivity.VideoAdState;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import logging.Logger2;

/**
 * State of the "break from ads" screen: a rewarded video from AdService. Watching it to the reward
 * starts the paid ad block (VIDEO_AD_BLOCK_TIME_MS) and emits the break length on
 * getRewardGranted. While a break is running no video is offered (BLOCKED).
 */
public class DisableAdsViewModel extends AndroidViewModel {
    /**
     * Stored in the default shared preferences, so a dismissed prompt stays dismissed across
     * launches.
     */
    private static final String PREF_PROMPT_SEEN = "adBrkPrmptSeen";

    private final AdService adService;
    private final ConfigSource config;
    private final Logger2 logger;
    private final SharedPreferences prefs;
    private final RewardedAdapter rewardedAd;
    /**
     * Only a snapshot, taken at construction and after a reward; it does not count down by itself.
     */
    private final MutableLiveData<Long> cooldownRemaining = new MutableLiveData<>();
    private final MutableLiveData<RewardInfo> adPrompt = new MutableLiveData<>();
    private final MutableLiveData<RewardInfo> rewardDetails = new MutableLiveData<>();
    private final MutableLiveData<VideoAdState> videoAdState = new MutableLiveData<>();
    /**
     * A PublishSubject only reaches current subscribers, so a reward granted while nobody listens
     * is not replayed.
     */
    private final PublishSubject<Long> rewardGranted = PublishSubject.create();
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public DisableAdsViewModel(Application application) {
        super(application);
        AppComponents components = AppComponents.getInstance(application);
        adService = components.getAdService();
        config = components.getAdConfig();
        logger = components.getDataCache();
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        rewardedAd = adService.getRewardedAd(application);

        // The prompt and the reward text both quote the break length read here; watchVideoAd reads
        // it again when it grants the reward.
        long breakMs = config.getLong(AppConfigParam.VIDEO_AD_BLOCK_TIME_MS);
        rewardDetails.setValue(new RewardInfo(application.getString(R.string.ad_break_reward_message), breakMs));
        // The prompt is shown until the user dismisses it once.
        adPrompt.setValue(prefs.getBoolean(PREF_PROMPT_SEEN, false)
                ? null
                : new RewardInfo(application.getString(R.string.ad_break_prompt), breakMs));
        cooldownRemaining.setValue(adService.getPaidBlockTimestamp().getRemainingMillis());
        loadVideoAd();
    }

    private void loadVideoAd() {
        // During a paid break no ad is requested. Nothing in this class reloads when the break
        // ends, so the state stays BLOCKED for the life of this instance.
        if (adService.getPaidBlockTimestamp().isCoolingDown()) {
            videoAdState.setValue(VideoAdState.BLOCKED);
            return;
        }
        videoAdState.setValue(VideoAdState.LOADING);
        // The load is subscribed on the io scheduler and observed on the main thread, because
        // MutableLiveData.setValue must be called there.
        subscriptions.add(rewardedAd.load(getApplication())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> videoAdState.setValue(VideoAdState.LOADED), error -> {
                    logger.log("[DiAdViMo] lo, " + error);
                    videoAdState.setValue(VideoAdState.ERROR);
                }));
    }

    /**
     * Shows the loaded video. The reward starts the break; a video closed before the reward gives
     * INTERRUPTED and a new video is loaded.
     */
    public void watchVideoAd(AppCompatActivity activity) {
        // When the rewarded ad is not eligible, the call does nothing and no state changes.
        if (!rewardedAd.isEligible()) {
            return;
        }
        subscriptions.add(rewardedAd.show(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rewarded -> {
                    if (rewarded) {
                        // The cooldown is started before the remaining time is read, so
                        // cooldownRemaining shows the full new break. BLOCKED is set before
                        // rewardGranted emits, so subscribers already see the final state.
                        long breakMs = config.getLong(AppConfigParam.VIDEO_AD_BLOCK_TIME_MS);
                        adService.getPaidBlockTimestamp().startCooldown(breakMs);
                        cooldownRemaining.setValue(adService.getPaidBlockTimestamp().getRemainingMillis());
                        videoAdState.setValue(VideoAdState.BLOCKED);
                        logger.log("[DiAdViMo] rew, " + breakMs);
                        rewardGranted.onNext(breakMs);
                    } else {
                        // Observers get INTERRUPTED first, then loadVideoAd moves the state on to
                        // LOADING.
                        videoAdState.setValue(VideoAdState.INTERRUPTED);
                        loadVideoAd();
                    }
                }, error -> {
                    // A failed show ends in ERROR, with no new load attempted.
                    logger.log("[DiAdViMo] sho, " + error);
                    videoAdState.setValue(VideoAdState.ERROR);
                }));
    }

    public void dismissAdPrompt() {
        // apply writes in the background; clearing the LiveData at once hides the prompt without
        // waiting for the write.
        prefs.edit().putBoolean(PREF_PROMPT_SEEN, true).apply();
        adPrompt.setValue(null);
    }

    /** Remaining ms of the running break, 0 when none. */
    public LiveData<Long> getCooldownRemaining() {
        return cooldownRemaining;
    }

    /** Emits the break length in ms each time a video's reward is granted. */
    public Observable<Long> getRewardGranted() {
        return rewardGranted;
    }

    /** The one-time explanation, or null once dismissed. */
    public LiveData<RewardInfo> getAdPrompt() {
        return adPrompt;
    }

    public LiveData<RewardInfo> getRewardDetails() {
        return rewardDetails;
    }

    public LiveData<VideoAdState> getVideoAdState() {
        return videoAdState;
    }

    @Override
    protected void onCleared() {
        // Disposing stops pending load or show results from reaching LiveData after the screen is
        // gone.
        subscriptions.dispose();
        super.onCleared();
    }

    /**
     * A message and the length of the break it offers.
     */
    public static class RewardInfo {
        private final String message;
        private final long durationMs;

        RewardInfo(String message, long durationMs) {
            this.message = message;
            this.durationMs = durationMs;
        }

        public String getMessage() {
            return message;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }
}
