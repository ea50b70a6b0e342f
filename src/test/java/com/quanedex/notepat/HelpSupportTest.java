/*
 * Robolectric tests of the help, web-page, feedback, diagnostics, note-repair, rate and
 * event-logging paths reached from the main screen's drawer. Most tests have the config server
 * serve a JSON config, start the main screen so it fetches that config, and recreate the screen so
 * the drawer reflects it. Each drawer click is followed by reading the next started intent, often
 * building the started activity from it to inspect its WebView. Network state is switched through
 * the shadowed connectivity manager to reach the offline fallbacks. Attachments are read back
 * through the registered CachedFileProvider.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.core.AppComponents;

import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.ui.activities.HelpActivity;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.activities.WebViewActivity;
import com.quanedex.notepat.utils.CachedFileProvider;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;


public class HelpSupportTest extends ConfigServerTestCase {

    /**
     * The main screen with this web config: fetched at the first start (the web source first, as a
     * config with {"atoCfg":{"tp":"wf"}} leaves it), then shown anew so the drawer is built with it.
     */
    MainActivity startWithConfig(String json) throws Exception {
        // The JSON is posted before the first start, and the stored source preference makes that
        // start fetch its config from the server.
        serve(json);
        webSourceFirst();
        // CONFIG has four top-level keys. The wait therefore ends once the server has been queried
        // and the ad config holds at least four entries.
        int keys = new org.json.JSONObject(json).length();
        ActivityController<MainActivity> main = startMain();
        waitFor("the fetched config", () -> !server.queries().isEmpty()
                && AppComponents.getInstance(context()).getAdConfig().getAll().size() >= keys);
        main.recreate();
        idle();
        return main.get();
    }

    static final String CONFIG = "{\"showRateButton\":true,\"showTechSupBut\":true,\"showPrivPol\":true,"
            + "\"suprtEml\":\"help@config.test\"}";

    /**
     * Takes the next unread started intent and checks that it targets the expected class. It then
     * builds and sets up that activity from the intent, and fails if nothing was started.
     */
    static <T extends android.app.Activity> T startNext(MainActivity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a started screen", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static WebView webView(android.app.Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Changes the connection state of the active network info on the application's connectivity
     * manager. The change stays in force for the rest of the test.
     */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(online
                ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
    }

    /** A bundled asset, or the file a content Uri of CachedFileProvider serves (its name and size as the provider tells them). */
    static String read(android.content.Context context, String assetOrUri) throws Exception {
        if (!assetOrUri.startsWith("content:")) {
            try (InputStream in = context.getAssets().open(assetOrUri)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The provider's row gives the file's display name, which is looked up in the cache
        // directory. It also gives the file's size, which must equal that file's length.
        try (android.database.Cursor cursor = context.getContentResolver().query(Uri.parse(assetOrUri), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(context.getCacheDir(), cursor.getString(cursor.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)));
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void helpOpensOnlineFallsBackToTheBundledPageAndItsMailLinkStartsSupport() throws Exception {
        MainActivity main = startMain().get();
        CategoriesTest.drawer(main, R.id.nav_help);
        HelpActivity help = startNext(main, HelpActivity.class);
        String online = shadowOf(webView(help)).getLastLoadedUrl();
        // The online help URL carries query parameters with the app version and an in-app flag.
        assertTrue(online, online.startsWith("https://vendor.example/notepad/help?"));
        assertTrue(online, online.contains("ver=1.42.0") && online.contains("inApp=true"));

        // the online page fails: the bundled copy is loaded instead
        WebViewClient client = shadowOf(webView(help)).getWebViewClient();
        // Reporting a main-frame host-lookup error for the online URL makes the screen load the
        // bundled help.html instead.
        client.onReceivedError(webView(help), failedRequest(online), failure());
        String offline = shadowOf(webView(help)).getLastLoadedUrl();
        assertTrue(offline, offline.startsWith("file:///android_asset/help.html?"));

        // without a network the bundled copy is loaded at once, at the anchor asked for
        setOnline(false);
        // This screen is built directly with the anchor "#q34" while offline. The bundled URL
        // keeps its query and ends with that anchor.
        Intent faq = HelpActivity.buildIntent(main, "#q34", false);
        HelpActivity atAnchor = Robolectric.buildActivity(HelpActivity.class, faq).setup().get();
        String anchored = shadowOf(webView(atAnchor)).getLastLoadedUrl();
        assertTrue(anchored, anchored.startsWith("file:///android_asset/help.html?") && anchored.endsWith("#q34"));
        // The bundled page must contain an element with each of these ids, so each anchor has a
        // target.
        String page = read(main, "help.html");
        for (String anchor : new String[] {"q7", "q34", "q41", "q42"}) {
            assertTrue(anchor, page.contains("id=\"" + anchor + "\""));
        }

        // a mailto link starts the support e-mail
        assertTrue(shadowOf(webView(help)).getWebViewClient().shouldOverrideUrlLoading(webView(help), "mailto:someone@example.org"));
        // shouldOverrideUrlLoading returned true for the mailto link, so the WebView does not load
        // it. Instead the screen started a SENDTO to the support address from the app's resources,
        // not to the address in the link.
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:" + main.getString(R.string.support_email)));
    }

    /**
     * Describes a main-frame GET of the given URL that is not a redirect and has no gesture or
     * headers, as the error callback would receive it.
     */
    static WebResourceRequest failedRequest(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Describes a host-lookup failure, the error produced by a name that cannot be resolved.
     */
    static WebResourceError failure() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void webPagesOpenTheirUrlFallBackOfflineAndTheCloseLinkClosesThem() throws Exception {
        MainActivity main = startWithConfig(CONFIG);
        CategoriesTest.drawer(main, R.id.nav_priv);
        WebViewActivity policy = startNext(main, WebViewActivity.class);
        String url = shadowOf(webView(policy)).getLastLoadedUrl();
        // The policy screen loads the privacy_policy_url resource as it is.
        assertEquals(main.getString(R.string.privacy_policy_url), url);
        assertTrue(url, url.startsWith("http"));
        // a link on the page stays in the page; the close link closes the screen
        WebViewClient client = shadowOf(webView(policy)).getWebViewClient();
        // Returning false lets the WebView follow a same-page link itself, and the screen keeps
        // running. The close link, by contrast, finishes the screen.
        assertFalse(client.shouldOverrideUrlLoading(webView(policy), url + "#more"));
        assertFalse(policy.isFinishing());
        client.shouldOverrideUrlLoading(webView(policy), "https://vendor.example/close?a=k0k0sP0k0");
        assertTrue(policy.isFinishing());

        // offline: the bundled page
        setOnline(false);
        CategoriesTest.drawer(main, R.id.nav_priv);
        WebViewActivity offline = startNext(main, WebViewActivity.class);
        // Offline, the same drawer entry loads the bundled policy file instead.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView(offline)).getLastLoadedUrl());
    }

    @Test
    public void feedbackMailGoesToTheConfiguredAddressWithTheSubjectAndTheReportAfterConsentOnce() throws Exception {
        // Registers the provider under its authority, so the attachment's content Uri can be
        // queried and read.
        Robolectric.setupContentProvider(CachedFileProvider.class, "com.quanedex.notepat.CachedFileProvider");
        MainActivity main = startWithConfig(CONFIG);
        CategoriesTest.drawer(main, R.id.nav_feedback);
        Intent plain = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, plain.getAction());
        // The subject is the app name and version, then the device model and the Android release,
        // separated and ended by slashes. In the mailto data it appears URI-encoded.
        String subject = main.getString(R.string.app_name) + " 1.42.0(86)/" + android.os.Build.MODEL + "/"
                + android.os.Build.VERSION.RELEASE + "/";
        // Without diagnostics the mail is a plain SENDTO to the address from the served config.
        // Its body is the support intro followed by a blank line.
        assertTrue(plain.getDataString(), plain.getDataString().startsWith("mailto:help@config.test?subject=" + Uri.encode(subject)));
        assertTrue(plain.getDataString(), plain.getDataString().contains("&body=" + Uri.encode(main.getString(R.string.app_support_intro) + "\r\n\r\n")));

        // with diagnostics: the consent dialog first ("don't show again"), then the mail with the report
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_disabled_activity_tracking), true).commit();
        // With this preference set, the drawer entry shows the consent dialog first and starts
        // nothing until the dialog is answered.
        CategoriesTest.drawer(main, R.id.nav_feedback);
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(CategoriesTest.dialogText().contains(main.getString(R.string.support_intro_privacy_policy)));
        // Pressing the negative button still sends the mail, and afterwards the third round
        // expects no dialog.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent withReport = shadowOf(main).getNextStartedActivity();
        // This mail is a SEND with the address in EXTRA_EMAIL and the diagnostics file attached
        // through the provider.
        assertEquals(Intent.ACTION_SEND, withReport.getAction());
        assertEquals("help@config.test", withReport.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(withReport.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(subject));
        Uri attachment = withReport.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.quanedex.notepat.CachedFileProvider/diagAttchmtFile.txt", attachment.toString());
        assertTrue(read(main, attachment.toString()).contains("Phone: "));

        // the second time, no dialog
        ShadowDialog.reset();
        CategoriesTest.drawer(main, R.id.nav_feedback);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDiagnosticsReportRendersEverySectionFromTheAppsStateMaskingNoteText() throws Exception {
        Robolectric.setupContentProvider(CachedFileProvider.class, "com.quanedex.notepat.CachedFileProvider");
        MainActivity main = startWithConfig(CONFIG);
        NoteRepository2 notes = AppComponents.getInstance(main).getNotesController();
        // The title and text of this note must not appear in the report.
        TextNote note = storeNote("Secret plans", "The combination is 1234");
        app.categories.CategoryRepository categories = AppComponents.getInstance(main).getCategoryRepository();
        long work = (Long) categories.createCategory("Work").blockingGet();
        // Puts the note in the new category, so the report's metadata maps category ids to names
        // and note ids to id lists. If the category id were 5, the report would hold "5":"Work"
        // and the note's id would map to [5].
        categories.setCategories(java.util.Collections.singletonMap(note.getId(), new java.util.HashSet<>(java.util.Arrays.asList(work)))).blockingAwait();
        // With both preferences set, the drawer entry is expected to start the mail straight away,
        // with no dialog step.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.pref_disabled_activity_tracking), true)
                .putBoolean("dntShwEmInf", true).commit();

        android.content.pm.PackageInfo webViewPackage = new android.content.pm.PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Installs a fake current WebView package whose version the report must show.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        CategoriesTest.drawer(main, R.id.nav_feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        String report = read(main, ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        assertTrue(report, report.contains("App: "));
        assertTrue(report, report.contains("Phone: " + android.os.Build.MANUFACTURER));
        assertTrue(report, report.contains("Internal space (free/usable/total)"));
        // The expected count comes from the notes controller, so it matches however many notes
        // exist.
        assertTrue(report, report.contains("TextNotes: total:" + notes.countNotes()));
        assertTrue(report, report.contains("id:" + note.getId()));
        assertTrue(report, report.contains("Notes meta:"));
        assertTrue(report, report.contains("\"" + work + "\":\"Work\""));
        assertTrue(report, report.contains("\"" + note.getId() + "\":[" + work + "]"));
        assertTrue(report, report.contains("isTablet:false") && report.contains("webViVe:120.0.6099.230"));
        assertTrue(report, report.contains("intBl:"));
        assertTrue(report, report.contains("appConfig(2):"));
        assertFalse(report, report.contains("help@config.test"));  // the config is encrypted
        // Neither the title nor the body text of the stored note may appear in the report.
        assertFalse(report, report.contains("Secret plans"));
        assertFalse(report, report.contains("combination"));
    }

    @Test
    public void aCorruptedNoteIsRepairedFromItsCopyAndAFailedRepairOffersSupport() throws Exception {
        MainActivity main = startMain().get();
        TextNote note = storeNote("Recipes", "Flour, water, salt");
        // being edited when the process ended: the editor's working copy stays
        CategoriesTest.tapNote(main, "Recipes");
        // The note screen is built from the intent the tap started. Its append action puts the
        // note into editing, which writes a working copy under the files directory's wrkcp folder.
        ActivityController<NoteActivity> editing = Robolectric.buildActivity(NoteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        shadowOf(editing.get()).clickMenuItem(R.id.action_edit_append);
        idle();
        waitFor("the working copy", () -> new File(main.getFilesDir(), "wrkcp").list() != null
                && new File(main.getFilesDir(), "wrkcp").list().length > 0);
        // After the process restart, the stored note file is overwritten with unreadable bytes.
        // That file is named by the note id under app_TextNotes.
        restartProcess();
        File file = new File(main.getFilesDir().getParentFile(), "app_TextNotes/" + note.getId());
        assertTrue(file.exists());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("garbage".getBytes(StandardCharsets.UTF_8));
        }

        MainActivity again = startMain().get();
        CategoriesTest.tapNote(again, "Recipes");
        // Opening the damaged note offers a repair. Accepting it restores the text from the
        // working copy, "Flour, water, salt".
        waitFor("the repair offer", () -> CategoriesTest.dialogText().contains(again.getString(R.string.want_to_repair_note)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the repaired note", () -> CategoriesTest.dialogText().contains(again.getString(R.string.note_fixed)));
        assertEquals("Flour, water, salt", AppComponents.getInstance(again).getNotesController().getTextNote(note.getId()).getText());

        // no copy to repair from: the failure offers support
        NoteRepository2 notesNow = AppComponents.getInstance(again).getNotesController();
        // This note is saved without ever being edited, so it has no working copy and its
        // corrupted file cannot be repaired.
        TextNote other = notesNow.createTextNote();
        other.setTitle("Lost");
        notesNow.saveNoteAndNotify(other);
        try (FileOutputStream out = new FileOutputStream(new File(again.getFilesDir().getParentFile(), "app_TextNotes/" + other.getId()))) {
            out.write("garbage".getBytes(StandardCharsets.UTF_8));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click just before this closes the "fixed" dialog that is still showing, and only
        // then is the second note tapped.
        CategoriesTest.tapNote(again, "Lost");
        waitFor("the repair offer", () -> CategoriesTest.dialogText().contains(again.getString(R.string.want_to_repair_note)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> CategoriesTest.dialogText().contains(again.getString(R.string.failed_to_fix)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the failure dialog starts a SENDTO support mail.
        idle();
        Intent mail = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        editing.pause().stop().destroy();  // the screen of the ended process goes
    }

    @Test
    public void rateOpensTheMarketElseTheWebPage() throws Exception {
        MainActivity main = startWithConfig(CONFIG);
        CategoriesTest.drawer(main, R.id.nav_rate);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // By default the rate entry starts a VIEW of a market: URI.
        assertEquals("market", market.getData().getScheme());

        // no store app: the web page (a browser is there)
        shadowOf(main.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric's startActivity throws for any intent nothing
        // resolves. Only this web intent gets a resolver, so the market intent fails and the app
        // is expected to start the web page instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.notepat"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        CategoriesTest.drawer(main, R.id.nav_rate);
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(web.getData(), fallback.getData());
    }

    @Test
    public void eventsReachTheAnalyticsStandInAndTheAppLog() throws Exception {
        MainActivity main = startWithConfig(CONFIG);
        // Clearing the log leaves only what the rate click writes.
        ShadowLog.clear();
        CategoriesTest.drawer(main, R.id.nav_rate);
        // The app's own log, kept in the data cache, records the menu click and the line
        // "[MainAct] rateApp scs".
        String log = AppComponents.getInstance(main).getDataCache().getContent();
        assertTrue(log, log.contains("MainMenu") && log.contains("ClickOn"));
        assertTrue(log, log.contains("[MainAct] rateApp scs"));
        boolean logged = false;
        // At least one line under the analytics tag must start with the rate_app event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("event rate_app");
        }
        assertTrue(logged);
    }
}
