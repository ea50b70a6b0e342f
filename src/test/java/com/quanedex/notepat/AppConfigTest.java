/*
 * Checks how the app builds its config and what it does with it: one CompositeConfigSource per app
 * holding only Firebase Remote Config by default, or a WebConfigSource first when the web source
 * is enabled. The web source fetches from the inherited test server, caches the result in
 * var/web_conf.json and reads that cache back in the background after a restart. In-app messages
 * arrive as one config value, are shown as dialogs, and keep their read and hidden states across
 * restarts. Most steps poll with waitFor because fetching, storing and reading happen off the main
 * thread.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.CompositeConfigSource;
import app.config.ConfigSource;
import app.config.RemoteConfigSource;
import app.config.StoredWebConfig;
import app.config.WebConfigSource;
import app.core.AppComponents;
import app.inapp.InAppDialogFragment;
import app.inapp.MessageState;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.activities.HelpActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class AppConfigTest extends ConfigServerTestCase {

    /**
     * Tests check a drawer entry by whether findItem returns null, since the app removes the
     * entries whose config is missing.
     */
    static Menu drawerMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void theConfigIsBuiltOnceAndCallersFallBackToTheirDefaults() {
        MainActivity main = startMain().get();
        ConfigSource config = AppComponents.getInstance(main).getAdConfig();
        assertTrue(config instanceof CompositeConfigSource);
        // The activity and the application context give the same components object, so the config
        // is built once per process.
        assertSame(config, AppComponents.getInstance(context()).getAdConfig());
        // the default order: Firebase Remote Config only, serving its in-app defaults (none)
        ConfigSource[] sources = ((CompositeConfigSource) config).getSources();
        assertEquals(1, sources.length);
        assertTrue(sources[0] instanceof RemoteConfigSource);
        // no source has these: the drawer drops the entries they show, other callers take 0 / ""
        assertNull(drawerMenu(main).findItem(R.id.nav_rate));
        assertNull(drawerMenu(main).findItem(R.id.nav_feedback));
        assertNull(drawerMenu(main).findItem(R.id.nav_priv));
        assertEquals("", config.getString(AppConfigParam.SUPPORT_EMAIL));
        assertEquals(0L, config.getLong(AppConfigParam.MAX_TXT_SIZE));
        // The web source was never enabled here, so no query reaches the inherited server.
        assertTrue(server.queries().isEmpty());
    }

    @Test
    public void theWebConfigIsFetchedAtTheStartCachedAndReusedAfterARestart() throws Exception {
        // Three values, each checked differently: mxTxSz 5000 in this session, and showRateButton
        // and suprtEml only after a restart from the cache.
        serve("{\"showRateButton\":true,\"suprtEml\":\"help@config.test\",\"mxTxSz\":5000}");
        webSourceFirst();
        MainActivity main = startMain().get();
        File cache = new File(context().getFilesDir(), "var/web_conf.json");
        // Both conditions are needed: one recorded query shows the fetch happened, and the value
        // 5000 shows the composite already answers from it.
        waitFor("the fetched config stored", () -> server.queries().size() == 1
                && AppComponents.getInstance(main).getAdConfig().getLong(AppConfigParam.MAX_TXT_SIZE) == 5000L);
        ConfigSource[] sources = ((CompositeConfigSource) AppComponents.getInstance(main).getAdConfig()).getSources();
        assertTrue(sources[0] instanceof WebConfigSource);
        assertTrue(sources[1] instanceof RemoteConfigSource);
        String query = server.queries().get(0);
        assertTrue(query, query.contains("pkg=" + context().getPackageName()));
        assertTrue(query, query.contains("cid=" + ((CompositeConfigSource) AppComponents.getInstance(main).getAdConfig()).getClientId()));
        // The cache file is written asynchronously, so the test waits for it before closing the
        // server; closing earlier could leave the restart with no cached values.
        waitFor("web_conf.json", cache::exists);

        // after a restart, with the server gone, the cached values are used
        server.close();
        restartProcess();
        MainActivity again = startMain().get();
        ConfigSource config = AppComponents.getInstance(again).getAdConfig();
        // The new process reads its stored config in the background, so the value may still be
        // empty just after startMain.
        waitFor("the cached values", () -> "help@config.test".equals(config.getString(AppConfigParam.SUPPORT_EMAIL)));
        assertTrue(config.getBoolean(AppConfigParam.SHOW_RATE_BUTTON));
        // The count stays at 1, so the restart took its values from the cache and not from a new
        // query.
        assertEquals(1, server.queries().size());
    }

    /**
     * The stored entry's lstUpd is 86_400_000 ms, 24 hours, back, so it is due for a new fetch,
     * and its cfgId is client7.
     */
    @Test
    public void aStoredWebConfigIsReadBeforeTheDrawerIsBuiltAndTheConfigFetched() throws Exception {
        // a config fetched a day ago, so due again, kept with its client id
        WebConfigSource.createStorage(context()).add(StoredWebConfig.jsonConverter().convert(new JSONObject()
                .put("lstUpd", System.currentTimeMillis() - 86_400_000L)
                .put("cfg", new JSONObject().put("showRateButton", true)).put("cfgId", "client7")));
        webSourceFirst();
        // this start, reading it takes a while: io work waits until the main screen is up
        MainActivity main = startMainOnASlowDisk();
        // The Rate item can only appear once the stored showRateButton has been read, even though
        // reading was delayed until after the main screen was created.
        waitFor("the config's Rate item in the drawer", () -> drawerMenu(main).findItem(R.id.nav_rate) != null);
        waitFor("the config request", () -> !server.queries().isEmpty());
        // The request carries the stored client id client7, so a stored config's id is reused and
        // not replaced by a new one.
        assertTrue(server.queries().get(0), server.queries().get(0).contains("cid=client7"));
    }

    /**
     * The msgs value is itself a JSON string, hence the double escaping: message news with maxrd 2
     * and two buttons (a link and a help action), then message tip with maxrd 5, blkbl set and one
     * empty button.
     */
    static final String MESSAGES = "{\"msgs\":\"{\\\"fv\\\":\\\"2.1\\\",\\\"iams\\\":["
            + "{\\\"id\\\":\\\"news\\\",\\\"titles\\\":{\\\"en\\\":\\\"News\\\"},\\\"texts\\\":{\\\"en\\\":\\\"Lists got categories.\\\"},"
            + "\\\"maxrd\\\":2,\\\"btns\\\":[{\\\"texts\\\":{\\\"en\\\":\\\"Read more\\\"},\\\"act\\\":[\\\"int\\\",\\\"vw\\\",\\\"https://example.org/news\\\"]},"
            + "{\\\"texts\\\":{\\\"en\\\":\\\"Help\\\"},\\\"act\\\":[\\\"hlp\\\",\\\"q7\\\"]}]},"
            + "{\\\"id\\\":\\\"tip\\\",\\\"titles\\\":{\\\"en\\\":\\\"Tip\\\"},\\\"texts\\\":{\\\"en\\\":\\\"Long-press a note.\\\"},"
            + "\\\"maxrd\\\":5,\\\"blkbl\\\":true,\\\"btns\\\":[{}]}]}\"}";

    /**
     * The helper polls the fragments for an InAppDialogFragment whose showing dialog has this
     * title. It then returns the latest dialog, not the fragment's own, so it relies on the
     * matched message being the most recently shown dialog.
     */
    AlertDialog messageDialog(MainActivity main, String title) {
        waitFor("the message " + title, () -> {
            for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof InAppDialogFragment && ((InAppDialogFragment) f).getDialog() != null
                        && ((InAppDialogFragment) f).getDialog().isShowing()
                        && title.equals(((TextView) ((InAppDialogFragment) f).getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aMessageFromTheConfigShowsWhileDueAndItsButtonsAct() throws Exception {
        serve(MESSAGES);
        webSourceFirst();
        MainActivity main = startMain().get();
        // An effectively final copy for the lambda below, since main is reassigned after the
        // restart.
        MainActivity first = main;

        AlertDialog news = messageDialog(main, "News");
        assertEquals("Lists got categories.", ((TextView) news.findViewById(android.R.id.message)).getText().toString());
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the getNextStartedActivity
        // call below can still read its URL.
        waitFor("the link opened", () -> {
            Intent started = shadowOf(first).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        assertEquals("https://example.org/news", shadowOf(main).getNextStartedActivity().getDataString());

        // read once of twice: shown again at the next start; its second button opens the help page
        restartProcess();
        main = startMain().get();
        AlertDialog again = messageDialog(main, "News");
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The same kind of final copy, for the lambdas that follow.
        MainActivity second = main;
        waitFor("the help page", () -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(HelpActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // read its maximum times: the next message, which can be hidden
        AlertDialog tip = messageDialog(main, "Tip");
        assertEquals(main.getString(R.string.dialog_inapp_hide), tip.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Hiding Tip empties the cached messages, since News was already answered here.
        waitFor("the tip hidden", () -> AppComponents.getInstance(second).getInAppMessageManager().getCachedMessages().isEmpty());

        // the states are in the database: after a restart neither message shows
        restartProcess();
        MainActivity later = startMain().get();
        ConfigSource config = AppComponents.getInstance(later).getAdConfig();
        // The test waits until the cached messages string is read before refreshing. Otherwise
        // refreshMessages would find no messages, and the empty-cache check below would pass for
        // the wrong reason.
        waitFor("the config's messages", () -> !config.getString(AppConfigParam.MESSAGES).isEmpty());
        AppComponents.getInstance(later).getInAppMessageManager().refreshMessages().blockingAwait();
        idle();
        assertTrue(AppComponents.getInstance(later).getInAppMessageManager().getCachedMessages().isEmpty());
        MessageState newsState = (MessageState) AppComponents.getInstance(later).getInAppMessageManager().findById("news").blockingGet();
        MessageState tipState = (MessageState) AppComponents.getInstance(later).getInAppMessageManager().findById("tip").blockingGet();
        // News was shown at two starts, which matches its maxrd of 2. Tip is kept out because the
        // user hid it.
        assertEquals(2, newsState.getReadCount());
        assertTrue(tipState.isBlockedByUser());
        idle();
        // No message dialog fragment exists at all in this later session.
        for (androidx.fragment.app.Fragment f : later.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof InAppDialogFragment);
        }
    }
}
