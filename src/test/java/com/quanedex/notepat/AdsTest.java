package com.quanedex.notepat;

import static com.quanedex.notepat.SettingsTest.dialogText;
import static com.quanedex.notepat.SettingsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.config.TestConfig;
import app.core.AppComponents;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.DisableAdsActivity;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.activities.PremiumActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends AppTestCase {

    @After
    public void resetDummyNetwork() {
        DummyAds.reset();
    }

    /** Config with every ad type on, ads from the first note, consent skipped; network 0 dummy, 1 AdMob, 2 InMobi. */
    private void adsOn(long network) {
        TestConfig.set(context(), AppConfigParam.ENABLE_ADS, true);
        TestConfig.set(context(), AppConfigParam.AD_NETWORK, network);
        TestConfig.set(context(), AppConfigParam.SHOW_AD_TYPES, 15L);
        TestConfig.set(context(), AppConfigParam.MIN_NOTES_BEFORE_ADS, 0L);
        TestConfig.set(context(), AppConfigParam.SKIP_CONSENT, true);
        TestConfig.set(context(), AppConfigParam.HIDE_BANNER_ON_ERROR, true);
        TestConfig.set(context(), AppConfigParam.BANNER_AD_AFTER_ERROR_WAIT_MS, 60_000L);
        TestConfig.set(context(), AppConfigParam.NOTE_LIST_NATIVE_AD_POSITIONS, "0,2");
    }

    private static RecyclerView list(MainActivity main) {
        RecyclerView notes = main.findViewById(R.id.listViewNotes);
        waitFor("the list", () -> notes.getChildCount() > 0);
        return notes;
    }

    /** Opens the first note of the list and closes it with back. */
    private static NoteActivity openAndCloseFirstNote(MainActivity main) {
        list(main).getChildAt(0).performClick();
        idle();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        note.getOnBackPressedDispatcher().onBackPressed();
        waitFor("the note to close", note::isFinishing);
        return note;
    }

    @Test
    public void dummyNetworkIsNotAnAdSourceForListBannerNativeRowsOrInterstitials() throws Exception {
        // AdService.canShowAds: the dummy network counts only for a schedule start, so with it
        // configured no banner, native row or interstitial is requested even with ads on
        adsOn(0);
        MainActivity main = startMain().get();
        AdService ads = AppComponents.getInstance(context()).getAdService();
        assertTrue(ads.isAdsInitialized());
        assertFalse(ads.shouldShowInterstitial(main));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.fragment_banner_ad_container)).getChildCount());
        RecyclerView notes = list(main);
        assertEquals(AppComponents.getInstance(context()).getNotesController().loadNotesMetadata().getAll().size(),
                notes.getAdapter().getItemCount());
        openAndCloseFirstNote(main);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withAdMobOrInMobiTheAppStartsAndListsWithoutAds() {
        for (long network : new long[] {1, 2}) {
            adsOn(network);
            MainActivity main = startMain().get();
            AdService ads = AppComponents.getInstance(context()).getAdService();
            // ads are asked for; the SDK stand-ins serve none
            waitFor("the banner request to fail", ads::isAdBlockActive);
            assertEquals(View.GONE, main.findViewById(R.id.fragment_banner_layout).getVisibility());
            assertEquals(0, ((ViewGroup) main.findViewById(R.id.fragment_banner_ad_container)).getChildCount());
            // native ad slots at AdService's positions 0 and 2, around the note rows; none gets an ad
            RecyclerView notes = list(main);
            assertEquals(0, notes.getAdapter().getItemViewType(0));
            assertEquals(1, notes.getAdapter().getItemViewType(1));
            assertEquals(0, notes.getAdapter().getItemViewType(2));
            idle();
            boolean noteShown = false;
            for (int i = 0; i < notes.getChildCount(); i++) {
                View row = notes.getChildAt(i);
                TextView adTitle = row.findViewById(R.id.MaNeAd_title);
                TextView noteTitle = row.findViewById(R.id.note_titleView);
                if (adTitle != null) {
                    assertEquals("", adTitle.getText().toString());
                } else {
                    noteShown |= noteTitle.getText().length() > 0;
                }
            }
            assertTrue(noteShown);
            main.finish();
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
            restartProcess();
        }
    }

    @Test
    public void adBreakFromTheDrawerWatchingGrantsTheBreakWithItsCooldown() {
        adsOn(0);
        TestConfig.set(context(), AppConfigParam.SHOW_DISABLE_ADS_SCREEN, true);
        TestConfig.set(context(), AppConfigParam.VIDEO_AD_BLOCK_TIME_MS, 3_600_000L);
        MainActivity main = startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ads_settings, 0);
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DisableAdsActivity.class.getName(), started.getComponent().getClassName());
        DisableAdsActivity breakScreen = Robolectric.buildActivity(DisableAdsActivity.class, started).setup().get();
        TextView status = breakScreen.findViewById(R.id.status);
        assertEquals(breakScreen.getString(R.string.loading_video_ad), status.getText().toString());
        View watch = breakScreen.findViewById(R.id.watchAdBtn);
        waitFor("the video", watch::isEnabled);

        watch.performClick();
        idle();
        assertEquals("Dummy video ad shown", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        AdService ads = AppComponents.getInstance(context()).getAdService();
        assertTrue(ads.getPaidBlockTimestamp().isCoolingDown());
        assertEquals(breakScreen.getString(R.string.ads_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(breakScreen.getString(R.string.video_ad_unavailable), status.getText().toString());
        assertEquals(View.VISIBLE, breakScreen.findViewById(R.id.cooldownContainer).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(breakScreen).getResultCode());
        assertTrue(shadowOf(breakScreen).getResultIntent().getBooleanExtra("videoAdWatched", false));

        // during the break no video is offered
        DisableAdsActivity again = Robolectric.buildActivity(DisableAdsActivity.class, started).setup().get();
        assertEquals(again.getString(R.string.video_ad_unavailable), ((TextView) again.findViewById(R.id.status)).getText().toString());
        assertFalse(again.findViewById(R.id.watchAdBtn).isEnabled());
    }

    @Test
    public void premiumItemIsRemovedWhilePremiumIsUnavailableAndItsScreenOpens() {
        MainActivity main = startMain().get();
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium));
        assertFalse(Robolectric.buildActivity(PremiumActivity.class).setup().get().isFinishing());
    }
}
