/*
 * Lets the user watch a rewarded video ad to pause ads, and reports a watch back to the calling
 * activity as its result. onCreate obtains the DisableAdsViewModel and bindViewModel wires its
 * LiveData streams and one Rx stream to the render methods. updateUi fans each VideoAdState out to
 * the button, the status text and the spinner. The Rx subscription is the only state the activity
 * must clean up itself, which onDestroy does.
 */
package com.quanedex.notepat.ui.activities;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.quanedex.notepat.R;

import io.reactivex.disposables.Disposable;
import app.support.AppUtils;

import java.util.ArrayList;
import java.util.Collection;

import viewmodels.DisableAdsViewModel;

/**
 * Activity that lets the user watch a rewarded video ad to get a break from ads.
 */
public class DisableAdsActivity extends BaseActivity {
    /**
     * Each state is rendered by updateUi; BLOCKED has no case of its own in updateWatchAdButton
     * and so falls to the disabled default there, while updateStatusText shows it like ERROR.
     */
    public enum VideoAdState {
        LOADING, LOADED, INTERRUPTED, ERROR, BLOCKED;
    }

    private DisableAdsViewModel viewModel;
    /**
     * Holds the Rx subscriptions, which, unlike the LiveData observers, are not tied to the
     * lifecycle and are disposed in onDestroy.
     */
    private Collection<Disposable> subscriptions = new ArrayList<>();

    /**
     * LiveData observers registered with this activity as owner stop on their own when it is
     * destroyed; getRewardGranted is an Rx stream, so its Disposable is kept for onDestroy.
     */
    private void bindViewModel(DisableAdsViewModel viewModel) {
        viewModel.getCooldownRemaining().observe(this, this::showCooldown);
        subscriptions.add(viewModel.getRewardGranted().subscribe(this::onRewardGranted));
        viewModel.getAdPrompt().observe(this, this::showAdPrompt);
        viewModel.getRewardDetails().observe(this, this::showReward);
        viewModel.getVideoAdState().observe(this, this::updateUi);
    }

    private void showAdPrompt(@Nullable DisableAdsViewModel.RewardInfo info) {
        View promptContainer = this.findViewById(R.id.promptContainer);
        // A null RewardInfo hides the whole prompt container, so the view model can close the
        // prompt by emitting null.
        if (info != null) {
            promptContainer.setVisibility(View.VISIBLE);
            TextView promptTv = (TextView) this.findViewById(R.id.adPrompt);
            promptTv.setText(info.getMessage());

            Button gotItBtn = (Button) this.findViewById(R.id.gotItBtn);
            // The listener only tells the view model; hiding the prompt happens when the view
            // model emits a new value to showAdPrompt.
            gotItBtn.setOnClickListener(v -> {
                this.viewModel.dismissAdPrompt();
            });

        } else {
            promptContainer.setVisibility(View.GONE);
        }
    }

    private void onRewardGranted(Long disabledAdDurationMs) {
        // A zero duration grants nothing, so no result is set and no toast appears; the caller
        // then keeps the activity's default result.
        if (disabledAdDurationMs == 0) {
            // Do nothing if duration is zero.
            return;
        }

        setWatchedResult();
        Toast.makeText(getApplicationContext(), R.string.ads_disabled, Toast.LENGTH_SHORT).show();
    }

    private void updateLoadingIndicator(VideoAdState state) {
        ProgressBar loadingProgress = (ProgressBar) this.findViewById(R.id.progress);

        if (state == VideoAdState.LOADING) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgress.setIndeterminate(true);
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Any value above zero shows the formatted remaining time; zero or a negative value hides the
     * cooldown block.
     */
    private void showCooldown(long cooldownMs) {
        View cooldownContainer = this.findViewById(R.id.cooldownContainer);
        if (cooldownMs > 0) {
            cooldownContainer.setVisibility(View.VISIBLE);
            String formatted = AppUtils.formatDuration(getApplicationContext(), cooldownMs);
            TextView tv = (TextView) this.findViewById(R.id.cooldownRemaining);
            tv.setText(formatted);
        } else {
            cooldownContainer.setVisibility(View.GONE);
        }
    }

    private void updateWatchAdButton(VideoAdState state) {
        Button watchAdBtn = (Button) this.findViewById(R.id.watchAdBtn);

        // Only LOADED enables the button and attaches the play action; every other state leaves it
        // visible but disabled at half opacity.
        switch (state) {
            case LOADED:
                watchAdBtn.setVisibility(View.VISIBLE);
                watchAdBtn.setEnabled(true);
                watchAdBtn.setAlpha(1.0f);
                watchAdBtn.setOnClickListener(v -> {
                    viewModel.watchVideoAd(this);
                });
                break;

            case LOADING:
            case INTERRUPTED:
            case ERROR:
            default:
                watchAdBtn.setVisibility(View.VISIBLE);
                watchAdBtn.setEnabled(false);
                watchAdBtn.setAlpha(0.5f);
                // Clearing the listener keeps a listener attached while the ad was LOADED from
                // starting playback after the state has moved on.
                watchAdBtn.setOnClickListener(null);
                break;
        }
    }

    private void updateStatusText(VideoAdState state) {
        TextView status = (TextView) this.findViewById(R.id.status);

        switch (state) {
            case LOADING:
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.loading_video_ad);
                break;

            case INTERRUPTED:
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.ad_interrupted);
                break;

            case ERROR:
            case BLOCKED:
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.video_ad_unavailable);
                break;

            // LOADED reaches this branch, so no status text is shown while the ad is ready to
            // play.
            default:
                status.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Called for every VideoAdState emission; the three helpers read no shared state, so their
     * order does not matter.
     */
    private void updateUi(VideoAdState state) {
        updateWatchAdButton(state);
        updateStatusText(state);
        updateLoadingIndicator(state);
    }

    private void showReward(DisableAdsViewModel.RewardInfo rewardDetails) {
        TextView tv = (TextView) this.findViewById(R.id.defaultReward);
        String durationFmt = AppUtils.formatDuration(this, rewardDetails.getDurationMs());
        // The format string from resources takes the formatted duration as its argument, and the
        // result is appended directly after the reward message.
        String minutesMsg = String.format(
                getString(R.string.ad_break_duration), durationFmt);

        tv.setText(rewardDetails.getMessage() + minutesMsg);
    }

    /* Return data containing info that video ad was watched */
    private void setWatchedResult() {
        final Intent intent = new Intent();
        final boolean hasWatchedVideoAd = true;
        intent.putExtra("videoAdWatched", hasWatchedVideoAd);
        // The caller receives RESULT_OK with the videoAdWatched extra set to true.
        this.setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ad_break_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ViewModelProvider returns the same view model after a configuration change, so a pending
        // ad state survives rotation.
        this.viewModel = new ViewModelProvider(this).get(DisableAdsViewModel.class);
        bindViewModel(viewModel);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.ad_break_title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null entry or an already disposed one is skipped.
        for (Disposable subscription : subscriptions) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }
}
