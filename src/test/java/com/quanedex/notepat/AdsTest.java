package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.InMobiAdNetwork;
import app.ads.impl.AdsProvider;
import app.config.CompositeConfigSource;
import app.config.ConfigSource;
import app.core.AppComponents;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.DisableAdsActivity;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.activities.PremiumActivity;
import com.quanedex.notepat.ui.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AdsTest extends ConfigServerTestCase {

    /** The ad networks with SDKs: AdMob (1) and InMobi (2). */
    private static final long[] NETWORKS = {1, 2};

    /**
     * The app's start with two notes and the web config of ads on this network: every ad type, ads from two
     * notes, native rows at positions 0 and 2, the ad break offered, no wait for interstitials within a
     * session, fetched at an earlier start. At this start, the first with ads, an SDK network's consent form
     * shows and the user closes it. Each network starts as a new install.
     */
    private MainActivity startWithAds(long network) throws Exception {
        restartProcess();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
        context().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        webSourceFirst();
        File cachedConfig = new File(context().getFilesDir(), "var/web_conf.json");
        cachedConfig.delete();
        if (notes().getNoteCount() == 0) {
            storeNote("Groceries", "Milk and bread");
            storeNote("Ideas", "A garden shed");
        }
        serve("{\"enableAds\":true,\"adNetwork\":" + network + ",\"showAdTypes\":15,\"minNotesBeforeAds\":2,"
                + "\"noteListNatAdPos\":\"0,2\",\"showDisAdsScreen\":true,\"videoAdBlockTimeMs\":3600000,"
                + "\"adsConfig\":{\"intrSesMs\":0},\"chkFab\":1}");
        // fetched as at an earlier start
        AppComponents.getInstance(context()).getAdConfig().fetch().subscribe();
        waitFor("web_conf.json", cachedConfig::exists);
        MainActivity main = startAgain();
        if (network != 0) {
            waitFor("the consent form", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            closeConsentForm();
        }
        return main;
    }

    /** The start of a new process, once it has read its stored web config (which it does in the background). */
    private MainActivity startAgain() {
        restartProcess();
        ConfigSource web = ((CompositeConfigSource) AppComponents.getInstance(context()).getAdConfig()).getSources()[0];
        waitFor("the stored config", () -> web.hasParam(AppConfigParam.ENABLE_ADS));
        return startMain().get();
    }

    private static void closeConsentForm() {
        assertEquals("Consent form: your consent to ads is given.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView list(MainActivity main) {
        waitFor("the list", () -> main.findViewById(R.id.listViewNotes) != null
                && ((RecyclerView) main.findViewById(R.id.listViewNotes)).getChildCount() > 0);
        return main.findViewById(R.id.listViewNotes);
    }

    /** Opens the note of this title from the list and closes it with back. */
    private static void openAndCloseNote(MainActivity main, String title) {
        row(list(main), title).performClick();
        idle();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        note.onBackPressed();
        waitFor("the note to close", note::isFinishing);
    }

    /** The activity a drawer item starts. */
    private static <T extends Activity> T openFromDrawer(MainActivity main, int item, Class<T> type) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started).setup().get();
        idle();
        return screen;
    }

    @Test
    public void dummyNetworkIsNotAnAdSourceForListBannerNativeRowsOrInterstitials() throws Exception {
        // AdService.canShowAds: the dummy network counts only for a schedule start, so with it
        // configured no banner, native row or interstitial is requested even with ads on
        MainActivity main = startWithAds(0);
        AdService ads = AppComponents.getInstance(context()).getAdService();
        assertTrue(ads.isAdsInitialized());
        assertFalse(ads.shouldShowInterstitial(main));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.fragment_banner_ad_container)).getChildCount());
        RecyclerView notes = list(main);
        assertEquals(AppComponents.getInstance(context()).getNotesController().loadNotesMetadata().getAll().size(),
                notes.getAdapter().getItemCount());
        openAndCloseNote(main, "Groceries");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theBannerShowsTheNetworksAdOnceTheNetworkHasStarted() throws Exception {
        for (long network : NETWORKS) {
            MainActivity main = startWithAds(network);
            ViewGroup container = main.findViewById(R.id.fragment_banner_ad_container);
            waitFor("the banner", () -> container.getChildCount() == 1);
            TextView ad = (TextView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
            assertEquals("Ad", ad.getText().toString());
            // on screen, in place of the text and progress shown while it loaded
            idle();
            assertTrue(ad.getGlobalVisibleRect(new Rect()));
            assertFalse(main.findViewById(R.id.fragment_banner_progress).isShown());
        }
    }

    @Test
    public void closingANoteShowsTheInterstitialThenClosesTheNote() throws Exception {
        for (long network : NETWORKS) {
            MainActivity main = startWithAds(network);
            openAndCloseNote(main, "Groceries");
            long shownAt = PreferenceManager.getDefaultSharedPreferences(context()).getLong("lstIntrSho", 0);
            assertTrue(shownAt > 0);
            // the next one only after the minimum interval (5 minutes by default): the note closes at once
            openAndCloseNote(main, "Ideas");
            assertEquals(shownAt, PreferenceManager.getDefaultSharedPreferences(context()).getLong("lstIntrSho", 0));
        }
    }

    @Test
    public void theListShowsNativeAdRowsAtTheConfiguredPositions() throws Exception {
        for (long network : NETWORKS) {
            startWithAds(network).finish();
            // the next start, with consent given: the list gets its ad rows
            waitForAdRows(list(startAgain()));
        }
    }

    private static void waitForAdRows(RecyclerView notes) {
        waitFor("ad rows at positions 0 and 2, the two notes at 1 and 3", () -> {
            layOut(notes);
            return notes.getChildCount() == 4 && "Placeholder ad".equals(adHeadline(notes, 0))
                    && adHeadline(notes, 1) == null && "Placeholder ad".equals(adHeadline(notes, 2))
                    && adHeadline(notes, 3) == null;
        });
    }

    @Test
    public void aStartThatReadsItsStoredConfigAfterTheMainScreenIsCreatedFollowsIt() throws Exception {
        for (long network : NETWORKS) {
            startWithAds(network).finish();
            // the next process's io work waits until its main screen is created
            restartProcess();
            MainActivity main = startMainOnASlowDisk();
            waitForAdRows(list(main));
            assertEquals(network == 1 ? AdsProvider.class : InMobiAdNetwork.class,
                    AppComponents.getInstance(context()).getAdService().getAdNetwork().getClass());
            assertEquals(View.VISIBLE, main.findViewById(R.id.fab_new_checklist).getVisibility());
            openAndCloseNote(main, "Groceries");
            assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getLong("lstIntrSho", 0) > 0);
        }
    }

    /** The headline of the native ad a row shows; null for a note's row. */
    private static String adHeadline(RecyclerView list, int row) {
        TextView headline = list.getChildAt(row).findViewById(R.id.MaNeAd_title);
        return headline == null ? null : headline.getText().toString();
    }

    @Test
    public void theAdBreakIsEarnedThroughTheNetworksRewardedAd() throws Exception {
        for (long network : NETWORKS) {
            DisableAdsActivity breakScreen = openFromDrawer(startWithAds(network), R.id.nav_ads_settings, DisableAdsActivity.class);
            View watch = breakScreen.findViewById(R.id.watchAdBtn);
            waitFor("the video", watch::isEnabled);

            watch.performClick();
            AdService ads = AppComponents.getInstance(context()).getAdService();
            waitFor("the reward", () -> ads.getPaidBlockTimestamp().isCoolingDown());
            idle();
            assertEquals(breakScreen.getString(R.string.ads_disabled), ShadowToast.getTextOfLatestToast());
            TextView status = breakScreen.findViewById(R.id.status);
            assertEquals(breakScreen.getString(R.string.video_ad_unavailable), status.getText().toString());
            assertEquals(View.VISIBLE, breakScreen.findViewById(R.id.cooldownContainer).getVisibility());
            assertEquals(Activity.RESULT_OK, shadowOf(breakScreen).getResultCode());
            assertTrue(shadowOf(breakScreen).getResultIntent().getBooleanExtra("videoAdWatched", false));
            // during the break no video is offered
            DisableAdsActivity again = Robolectric.buildActivity(DisableAdsActivity.class, breakScreen.getIntent()).setup().get();
            assertFalse(again.findViewById(R.id.watchAdBtn).isEnabled());
        }
    }

    @Test
    public void theConsentFormOpensFromThePrivacySettings() throws Exception {
        for (long network : NETWORKS) {
            SettingsActivity settings = openFromDrawer(startWithAds(network), R.id.nav_settings, SettingsActivity.class);
            for (String key : new String[] {"privacy_screen", settings.getString(R.string.pref_key_update_consent)}) {
                Preference entry = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                        .findFragmentById(R.id.settings_container)).findPreference(key);
                entry.performClick();
                idle();
            }
            waitFor("the consent form", () -> ShadowDialog.getLatestDialog().isShowing());
            closeConsentForm();
        }
    }

    @Test
    public void premiumItemIsRemovedWhilePremiumIsUnavailableAndItsScreenOpens() {
        MainActivity main = startMain().get();
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium));
        assertFalse(Robolectric.buildActivity(PremiumActivity.class).setup().get().isFinishing());
    }
}
