/*
 * Robolectric tests of the settings screens, each opened from the main screen's navigation drawer.
 * They cover sub-screen navigation and titles, the usage-statistics box, the theme, the note-list
 * options for categories and the checklist button, the editing options as the note editor then
 * applies them, and the privacy screen. openSettings keeps the started controller in
 * settingsScreen so a test can read the activity after it recreates itself. backToMain finishes
 * settings and delivers a cancelled result to MainActivity before the effects are checked. The
 * privacy test runs a local NotesBackendServer held in backend, which the @After method stops, and
 * that method resets DummyAds after every test.
 */
package com.quanedex.notepat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.quanedex.notepat.ui.activities.SettingsActivity;

import android.appwidget.AppWidgetManager;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.config.TestConfig;

import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.Themes;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import android.text.InputType;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.views.CustomizableNoteView;

import android.app.Dialog;
import android.webkit.WebView;

import androidx.preference.TwoStatePreference;

import app.analytics.AnalyticsHelper;
import app.core.AppComponents;
import app.support.AppUtils;

import com.quanedex.notepat.ui.activities.WebViewActivity;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import server.NotesBackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestCase {

    /** The drawer's settings item, as the user taps it; returns the settings screen it starts. */
    private ActivityController<SettingsActivity> settingsScreen;

    /**
     * The drawer item is triggered through its menu instead of a tap; Robolectric records the
     * resulting intent, which is checked to target SettingsActivity and then built with setup().
     * Each call replaces settingsScreen.
     */
    private SettingsActivity openSettings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Keeping the controller lets the theme test read the current activity through
        // settingsScreen.get() after the screen has been recreated.
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        idle();
        return settingsScreen.get();
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        // Whatever fragment fills settings_container counts as the shown screen; the cast throws
        // ClassCastException if that fragment is not a preference screen.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Clicks a preference of the screen shown, as a tap on its row does. */
    private static void click(SettingsActivity settings, String key) {
        Preference pref = shown(settings).findPreference(key);
        // The key doubles as the failure message, so a preference absent from the shown screen
        // names itself.
        assertNotNull(key, pref);
        pref.performClick();
        idle();
    }

    @Test
    public void eachSubScreenOpensWithItsTitleAndBackReturns() {
        MainActivity main = startMain().get();
        SettingsActivity settings = openSettings(main);
        assertEquals(settings.getString(R.string.title_settings), settings.getSupportActionBar().getTitle().toString());
        // Each pair is a preference key on the top screen and the simple class name of the
        // fragment it opens; the title is read before the click because the top screen is no
        // longer shown afterwards.
        String[][] screens = {
                {"note_list_screen", "NoteListSettingsFragment"},
                {"note_editing_screen", "NoteEditingSettingsFragment"},
                {"password_screen", "PasswordSettingsFragment"},
                {"backup_screen", "BackupSettingsFragment"},
                {"privacy_screen", "PrivacySettingsFragment"}};
        for (String[] screen : screens) {
            String title = shown(settings).findPreference(screen[0]).getTitle().toString();
            click(settings, screen[0]);
            assertEquals(screen[1], shown(settings).getClass().getSimpleName());
            assertEquals(title, settings.getSupportActionBar().getTitle().toString());
            // Back goes through the dispatcher, as the system back key does, and must pop only the
            // sub-screen, leaving SettingsFragment shown with the original title.
            settings.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertEquals("SettingsFragment", shown(settings).getClass().getSimpleName());
            assertEquals(settings.getString(R.string.title_settings), settings.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void usageStatisticsBoxIsTickedAndStored() {
        SettingsActivity settings = openSettings(startMain().get());
        String key = settings.getString(R.string.pref_key_analytics_opt_in);
        // One click leaves the box ticked, so it starts unticked; the second assert checks the
        // stored preference as well as the widget.
        click(settings, key);
        assertTrue(((TwoStatePreference) shown(settings).findPreference(key)).isChecked());
        assertTrue(AppUtils.PrefUtils.isAnalyticsOptIn(context()));
    }

    /** Back from settings to the main screen, as the system delivers the result of request 1004. */
    private static MainActivity backToMain(ActivityController<MainActivity> main, SettingsActivity settings) {
        // The result is RESULT_CANCELED with no data, so the checks that follow depend only on
        // MainActivity resuming after settings changed.
        settings.finish();
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class), android.app.Activity.RESULT_CANCELED, null);
        idle();
        return main.get();
    }

    @Test
    public void chosenThemeAppliesAtOnceReachesTheWidgetsAndIsKept() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get());
        ListPreference theme = shown(settings).findPreference(settings.getString(R.string.prefKeyTheme));
        theme.setValue("solarized_dark"); // what the list dialog stores on a choice
        idle();
        // the settings screen was recreated with the new theme
        assertEquals(R.style.SolarizedDarkAppTheme, (int) shadowOf(settingsScreen.get()).callGetThemeResId());
        boolean widgetsTold = false;
        // Any broadcast with the widget-update action addressed to TextNoteWidget counts, and the
        // |= keeps the flag set once one is found.
        for (Intent sent : shadowOf(settings.getApplication()).getBroadcastIntents()) {
            widgetsTold |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && TextNoteWidget.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetsTold);

        // After a restart only stored values survive, so the theme must come back from preferences
        // and be applied to the new MainActivity.
        restartProcess();
        MainActivity next = startMain().get();
        assertEquals(Themes.AppTheme.SOLARIZED_DARK, Themes.getSavedTheme(next));
        assertEquals(R.style.SolarizedDarkAppTheme, (int) shadowOf(next).callGetThemeResId());
    }

    @Test
    public void categoriesInRowsFollowTheNoteListSetting() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // the welcome note in a category (set up as the category screens would)
        AppComponents components = AppComponents.getInstance(context());
        // The first stored note's metadata supplies the id to tag; the test blocks on
        // createCategory for the new category id and on setCategories, which maps that note to a
        // one-element set.
        String noteId = ((com.quanedex.notepat.notes.NoteMetadata) components.getNotesController().loadNotesMetadata().getAll().iterator().next()).getId();
        Long category = (Long) components.getCategoryRepository().createCategory("Work").blockingGet();
        components.getCategoryRepository().setCategories(java.util.Collections.singletonMap(noteId,
                java.util.Collections.singleton(category))).blockingAwait();
        // MainActivity is started again so its list is built after the category exists.
        main = startMain();
        RecyclerView notes = main.get().findViewById(R.id.listViewNotes);
        idle();
        waitFor("the category in the row", () -> notes.getChildCount() > 0
                && ((TextView) notes.getChildAt(0).findViewById(R.id.note_categoriesView)).getText().toString().equals("Work"));
        assertEquals(View.VISIBLE, notes.getChildAt(0).findViewById(R.id.note_categoriesView).getVisibility());

        SettingsActivity settings = openSettings(main.get());
        click(settings, "note_list_screen");
        // The categories view was visible above, so one click on the option turns it off; back on
        // the list the view must be GONE, not just empty.
        click(settings, settings.getString(R.string.preference_letShowCategoriesInList));
        MainActivity list = backToMain(main, settings);
        RecyclerView rows = list.findViewById(R.id.listViewNotes);
        waitFor("the list", () -> rows.getChildCount() > 0);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.note_categoriesView).getVisibility());
    }

    @Test
    public void checklistButtonOptionIsOfferedWhereTheConfigAllowsItAndSwitchesTheButton() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get());
        click(settings, "note_list_screen");
        String fabKey = settings.getString(R.string.pref_key_checklist_fab);
        // default config: the button is not offered as an option
        assertEquals(null, shown(settings).findPreference(fabKey));
        settings.finish();

        // The config changes before main and settings start again, so both read the new value.
        TestConfig.set(context(), AppConfigParam.CHECKLIST_FAB, 3L); // option, on by default
        main = startMain();
        // The new-checklist button already shows on the main screen before settings are touched.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fab_new_checklist).getVisibility());
        settings = openSettings(main.get());
        click(settings, "note_list_screen");
        SwitchPreferenceCompat fab = shown(settings).findPreference(fabKey);
        assertTrue(fab.isChecked());
        // Switching the option off must hide the button once the user is back on the list, not
        // only change the preference.
        click(settings, fabKey);
        MainActivity list = backToMain(main, settings);
        assertEquals(View.GONE, list.findViewById(R.id.fab_new_checklist).getVisibility());
    }

    @Test
    public void noteEditingSettingsAreFollowedByTheEditor() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get());
        click(settings, "note_editing_screen");
        PreferenceFragmentCompat screen = shown(settings);
        // autocorrect is offered only with the focus option; capitalization unless that is turned off
        String autocorrectKey = settings.getString(R.string.pref_key_autocorrect);
        String capitalizationKey = settings.getString(R.string.pref_key_capitalization);
        // Autocorrect starts disabled; writing the focus flag straight into preferences and idling
        // must enable it on the screen already shown, so that screen reacts to preference changes.
        assertTrue(!screen.findPreference(autocorrectKey).isEnabled());
        assertTrue(screen.findPreference(capitalizationKey).isEnabled());
        AppUtils.PrefUtils.putPrefBoolean(settings, settings.getString(R.string.flag_focus_text), true);
        idle();
        assertTrue(screen.findPreference(autocorrectKey).isEnabled());
        click(settings, autocorrectKey);
        click(settings, capitalizationKey);

        String sizeKey = settings.getString(R.string.pref_text_size_key);
        click(settings, sizeKey);
        // The size preference opens its dialog as a DialogFragment child of the preference screen,
        // taken as the first child fragment, so no other child may be present.
        DialogFragment sizeDialog = (DialogFragment) screen.getChildFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) sizeDialog.getDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSizeSeekBar)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("30", screen.findPreference(sizeKey).getSummary().toString());

        ((ListPreference) screen.findPreference(settings.getString(R.string.settings_key_line_numbering_type))).setValue("2");
        click(settings, settings.getString(R.string.pref_key_reading_mode));
        assertEquals(CustomizableNoteView.LineNumbering.COUNT_ON_SCREEN, CustomizableNoteView.readLineNumbering(settings));

        // the welcome note, opened from the list, shows in reading mode at the chosen size
        MainActivity list = backToMain(main, settings);
        RecyclerView notes = list.findViewById(R.id.listViewNotes);
        waitFor("the list", () -> notes.getChildCount() > 0);
        notes.getChildAt(0).performClick();
        idle();
        Intent open = shadowOf(list).getNextStartedActivity();
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        idle();
        // With reading mode on, the note from the list opens in TextNoteFragment, and its text is
        // read from plain_text_view.
        Fragment shownNote = note.getSupportFragmentManager().findFragmentById(R.id.fragment_panel);
        assertEquals("TextNoteFragment", shownNote.getClass().getSimpleName());
        TextView text = shownNote.getView().findViewById(R.id.plain_text_view);
        // 30 sp is converted to pixels with the note activity's display metrics; the 0.01
        // tolerance absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, note.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01);

        // a new note opens in the editor, without suggestions and capitals as turned off above
        list.findViewById(R.id.fab_new_note).performClick();
        idle();
        NoteActivity blank = Robolectric.buildActivity(NoteActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // Each flag is checked by masking, so other input-type bits do not matter: NO_SUGGESTIONS
        // must be set and CAP_SENTENCES clear.
        int inputType = ((TextView) blank.findViewById(R.id.plain_text_edit)).getInputType();
        assertEquals(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        assertEquals(0, inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    private NotesBackendServer backend;

    @After
    public void stopBackend() {
        // Only the privacy test creates backend, so the other tests skip the stop; DummyAds is
        // reset after every test so its settings do not carry into the next one.
        if (backend != null) {
            backend.stop();
        }
        DummyAds.reset();
    }

    /** The text of the dialog on screen, or null when none is showing. */
    static String shownDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but is no longer showing counts as none, and a showing dialog
        // without the standard message view also yields null.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private WebViewActivity openPage(SettingsActivity settings, String key) {
        click(settings, key);
        // The page opens through a recorded intent that is then built into a WebViewActivity, like
        // the other screens.
        Intent page = shadowOf(settings).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        idle();
        return web;
    }

    @Test
    public void privacySettingsAnalyticsPagesConsentAndDataDeletion() throws Exception {
        // The server is kept in the field so the @After method stops it even when an assertion
        // fails.
        backend = new NotesBackendServer();
        TestConfig.set(context(), AppConfigParam.SHOW_ANALYTICS_PREFERENCES, true);
        TestConfig.set(context(), AppConfigParam.SHOW_DO_NOT_SELL_MY_INFO_CCPA, true);
        DummyAds.config().consentKnown = true; // the dummy network's consent information has loaded
        SettingsActivity settings = openSettings(startMain().get());
        click(settings, "privacy_screen");

        // analytics switch
        assertTrue(AnalyticsHelper.isEnabled(context()));
        click(settings, settings.getString(R.string.pref_key_enable_analytics));
        assertTrue(!((TwoStatePreference) shown(settings).findPreference(settings.getString(R.string.pref_key_enable_analytics))).isChecked());
        assertTrue(!AnalyticsHelper.isEnabled(context()));

        // the pages
        WebViewActivity policy = openPage(settings, settings.getString(R.string.pref_key_privacy_policy));
        assertEquals(settings.getString(R.string.privacy_policy_title), policy.getSupportActionBar().getTitle().toString());
        // Only the URL prefix is compared, so anything appended to the configured policy address
        // still passes.
        assertTrue(shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(settings.getString(R.string.privacy_policy_url)));
        WebViewActivity doNotSell = openPage(settings, settings.getString(R.string.pref_key_do_not_sell));
        assertEquals(settings.getString(R.string.do_not_sell_title), doNotSell.getSupportActionBar().getTitle().toString());

        // the ads consent form of the dummy network
        assertTrue(!AppComponents.getInstance(context()).getAdService().isNetworkReady());
        click(settings, settings.getString(R.string.pref_key_update_consent));
        assertEquals("Use Ok for personalized ads, Cancel otherwise.", dialogMessage());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppComponents.getInstance(context()).getAdService().isNetworkReady());

        // data deletion: nothing sent yet, so the request is offered and sent
        String status = settings.getString(R.string.pref_key_data_deletion_status);
        click(settings, status);
        // The explanation is HTML, so it is rendered with Html.fromHtml, and only its first ten
        // characters are looked for in the dialog message.
        waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogMessage().contains(android.text.Html.fromHtml(settings.getString(R.string.data_deletion_explanation)).toString().substring(0, 10)));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming sends one request to the local backend; the waits cover the network call and
        // then the dialog switching to the processing text.
        waitFor("the request", () -> backend.getDeletionRequests().size() == 1);
        String processing = android.text.Html.fromHtml(settings.getString(R.string.data_deletion_processing)).toString();
        waitFor("the processing message", () -> dialogMessage().equals(processing));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The single recorded request key holds two parts separated by "/", which are passed to
        // completeDeletion in that order.
        String request = backend.getDeletionRequests().keySet().iterator().next();
        backend.completeDeletion(request.split("/")[0], request.split("/")[1]);
        // Checking the status again must show the completion text and send no new request, so the
        // backend still holds exactly one.
        click(settings, status);
        String complete = android.text.Html.fromHtml(settings.getString(R.string.data_deletion_complete)).toString();
        waitFor("the completion message", () -> dialogMessage().equals(complete));
        assertEquals(1, backend.getDeletionRequests().size());
    }
}
