/*
 * Hosts a single note fragment, either a read-only view or an editor, for the NoteRequest carried
 * in the intent or the saved state. The two modes are swapped through NoteOpener, and the editor
 * view model's suppress-undo flag records whether the editor was opened from the read-only view.
 * Back and home go through an optional confirmation dialog, then an interstitial ad when one is
 * ready, then finish. When another activity asks for a result, it returns the note id and can
 * close after the first save. Ads are only prepared when the ad service allows them and the
 * quick-save flow is not in use.
 */
package com.quanedex.notepat.ui.activities;

import app.core.AppComponents;
import app.inapp.InAppMessageBinder;
import app.notes.list.NotesViewModel;
import app.notes.open.NoteOpener;
import app.support.AppUtils;
import search.HighlightColors;

import base.BaseToolbarActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.ads.InterstitialAdManager;
import com.quanedex.notepat.notes.DialogPrompts;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.ui.fragments.BaseNoteFragment;
import com.quanedex.notepat.ui.fragments.TextNoteEditFragment;
import com.quanedex.notepat.ui.fragments.TextNoteFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

/**
 * Manages opening Note fragments and handling user input like accepting
 * back press.
 */
public class NoteActivity extends BaseToolbarActivity implements BaseNoteFragment.Listener {
    /**
     * Read from the intent; when it is set and the device is in landscape, onCreate closes the
     * activity.
     */
    private boolean finishOnLandscapeChange;
    /**
     * The note to show; it stays null when neither the intent nor the saved state holds a readable
     * request, and then showNote and showNoteEditor do nothing.
     */
    private NoteRequest openRequest;
    /**
     * Only read from the intent when a result was requested; each save then closes the activity.
     */
    private boolean finishOnSave = false;
    /**
     * Stays null unless onCreate found ads enabled, so every use is guarded by a null check.
     */
    private InterstitialAdManager interstitialAd;
    /**
     * Activity-scoped view model whose suppress-undo flag is set by showNoteEditor and read by
     * onBackPressed.
     */
    private TextNoteEditor editor;
    private NotesViewModel viewModel;
    private HighlightColors listPresenter;
    private InAppMessageBinder presenter;

    private void loadInitialNote() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The read-only view is chosen only when a request exists, it does not ask for edit mode,
        // and the reading-mode preference is on; every other case, including a null request, goes
        // to the editor path.
        if (openRequest != null && !openRequest.editMode
                && prefs.getBoolean(getString(R.string.pref_key_reading_mode), false)) {
            showNote(null);
        } else {
            showNoteEditor(null);
        }
    }

    /**
     * Whether this was started to pick an item.
     */
    private boolean isCalledForResult() {
        return this.getCallingActivity() != null;
    }

    private void showNoteEditor(@Nullable final Integer offset) {
        if (openRequest != null) {
            // The current fragment is read before the new one is committed, so readOnly says
            // whether the editor is being opened from the read-only view.
            final Fragment fragment = this.getSupportFragmentManager()
                    .findFragmentByTag("noteFragmentTag");
            final boolean readOnly = fragment instanceof TextNoteFragment;
            // onBackPressed uses this flag to go back to the read-only view instead of leaving the
            // activity.
            editor.setSuppressUndo(readOnly);
            NoteOpener.commitNoteFragment(openRequest, getSupportFragmentManager(), R.id.fragment_panel, true, offset);
        }
    }

    /**
     * Show a reading editor for note.
     */
    private void showNote(@Nullable final Integer offset) {
        if (openRequest != null) {
            NoteOpener.commitNoteFragment(openRequest, getSupportFragmentManager(), R.id.fragment_panel, false, offset);
        }
    }

    /**
     * Runs the callback at once when no prompt is needed, or later only if the user confirms; the
     * return value is true when a dialog was shown.
     */
    private boolean confirmBeforeLeaving(final Runnable callback) {
        // show the prompt if needed
        final boolean shouldShowPrompt = DialogPrompts.shouldPrompt(this);

        if (shouldShowPrompt) {
            DialogPrompts.showConfirmDialog(this, confirmed -> {
                if (confirmed) {
                    callback.run();
                }
            });
        } else {
            // accept without prompt
            callback.run();
        }
        return shouldShowPrompt;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        finish();
    }

    @Override
    public void onTextDoubleTap(int offset) {
        showNoteEditor(offset);
    }

    @Override
    public void onError(Exception e) {
        finish();
    }

    @Override
    public void onBackPressed() {
        final NoteActivity activity = this;

        confirmBeforeLeaving(() -> {
            // jump from editor to reading mode if needed
            final boolean readOnly = activity.getSupportFragmentManager()
                    .findFragmentByTag("noteFragmentTag")
                    instanceof TextNoteFragment;

            // The editor was opened from the read-only view, so back returns there at the offset
            // matching the current scroll position instead of leaving.
            if ((!readOnly) && activity.editor.isSuppressUndo()) {
                activity.showNote(TextNoteEditFragment
                        .getCursorOffsetFromScroll(activity));
                return;

            } else {
                // show ad before going back
                if (activity.interstitialAd != null &&
                        activity.interstitialAd.canShow(activity)) {
                    final NoteActivity self = activity;
                    activity.interstitialAd.showAd(activity, () -> {
                        // The ad closes asynchronously, so the activity may already be destroyed
                        // by then; NoteActivity.super::onBackPressed calls the base behaviour
                        // directly, which skips this override and its prompt.
                        if (!self.isDestroyed()) {
                            self.runOnUiThread(NoteActivity.super::onBackPressed);
                        }
                    });
                    return;
                }
            }
            super.onBackPressed();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name_user_notes);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        this.openRequest = null;
        this.editor = new ViewModelProvider(this)
                .get(TextNoteEditor.class);

        // A request is kept only when the bundle exists and NoteRequest.fromBundle can read it.
        if (intent != null && intent.getExtras() != null) {

            final Bundle noteReqBundle = intent.getBundleExtra("txtNoteOpenReqBundle");

            final NoteRequest noteReq = NoteRequest.fromBundle(noteReqBundle);

            if (noteReqBundle != null && noteReq != null) {
                this.openRequest = noteReq;
            }
        }

        // On first creation the fragment is committed here; on recreation the fragment manager
        // restores the fragment itself, and the saved request takes the place of the one from the
        // intent.
        if (savedInstanceState == null) {
            loadInitialNote();
        } else {
            final NoteRequest savedReq = NoteRequest.fromBundle(savedInstanceState);
            if (savedReq != null) {
                this.openRequest = savedReq;
            }
        }

        if (intent != null) {
            this.finishOnLandscapeChange = intent.hasExtra("finishOnLandscapeChange") &&
                    intent.getBooleanExtra("finishOnLandscapeChange", false);

            // finish only schedules closing, so the rest of onCreate still runs for this instance.
            if (finishOnLandscapeChange && AppUtils.isLandscape(this)) {
                finish();
            }
        }

        // The result is set up front with the note id, so the caller receives it however the
        // activity is closed; an empty or null id leaves the result unset.
        if (isCalledForResult() && intent != null && intent.getExtras() != null) {
            final Bundle reqBundle = intent.getBundleExtra("txtNoteOpenReqBundle");

            if (reqBundle != null && this.openRequest != null) {
                final String noteId = this.openRequest.noteId;
                if (noteId != null && !noteId.isEmpty()) {
                    final Intent data = new Intent();
                    data.putExtra("noteId", noteId);
                    setResult(RESULT_OK, data);
                }
            }

            if (intent.hasExtra("finishOnSave")) {
                this.finishOnSave = intent.getBooleanExtra("finishOnSave", finishOnSave);
            }
        }


        this.viewModel = new ViewModelProvider(this).get(NotesViewModel.class);
        this.presenter = new InAppMessageBinder(this, viewModel, null);

        // Built with the editor and notes view models so that a search query can be applied to the
        // open note; it is attached to the menu in onPrepareOptionsMenu.
        this.listPresenter = new HighlightColors(R.id.action_search,
                AppComponents.getInstance(getApplicationContext()).getNotesController(),
                viewModel, editor,
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        // A search query in the request is handed over as pending, because the menu it works
        // through does not exist yet.
        if ((openRequest != null) && !TextUtils.isEmpty(openRequest.searchQuery)) {
            listPresenter.setPendingQuery(openRequest.searchQuery);
        }

        // prepare ads if appropriate
        final AdService adService = AppComponents.getInstance(getApplicationContext())
                .getAdService();

        // All four conditions must hold; in the close-on-save flow no interstitial is ever
        // created.
        final boolean hasEnabledAds = (!finishOnSave &&
                adService.isAdTypeShown(AdService.AdType.INTERSTITIAL_AD) &&
                adService.shouldShowInterstitial(this) &&
                !adService.isAdBlockActive());

        if (hasEnabledAds) {
            this.interstitialAd = new InterstitialAdManager(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notes_activity, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.interstitialAd != null) {
            this.interstitialAd.releaseAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The value from super is overwritten for each item handled below.
        boolean wasHandled = super.onOptionsItemSelected(item);

        // handle back press / home button
        if (item.getItemId() == android.R.id.home) {
            final NoteActivity self = this;
            wasHandled = true;

            confirmBeforeLeaving(() -> {
                // show ad before going back
                if (self.interstitialAd != null &&
                        self.interstitialAd.canShow(self)) {
                    final NoteActivity activity = self;
                    // Same pattern as onBackPressed: the ad callback checks that the activity
                    // still exists and then finishes on the UI thread.
                    self.interstitialAd.showAd(self, () -> {
                        if (!activity.isDestroyed()) {
                            activity.runOnUiThread(self::finish);
                        }
                    });
                    return;
                }

                self.finish();
            });
        }

        // switch to reading mode
        if (item.getItemId() == R.id.action_edit) {

            final NoteActivity activity = this;

            confirmBeforeLeaving(() -> {
                final Integer startOffsetFromScroll = TextNoteEditFragment.getCursorOffsetFromScroll(activity);
                activity.showNote(startOffsetFromScroll);
            });

            wasHandled = true;
        }

        // append action
        if (item.getItemId() == R.id.action_edit_append) {
            // Opens the editor with the cursor at the end of the note and returns at once, so the
            // checks above do not apply to this item.
            final Integer endOfContent = TextNoteFragment.getEndOffset(this);
            showNoteEditor(endOfContent);
            return true;
        }

        return wasHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is prepared, so the presenter is attached to the current Menu
        // instance.
        this.listPresenter.attach(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (interstitialAd != null) {
            // Restarts the ad manager's session timer each time the activity comes to the
            // foreground.
            interstitialAd.resetSessionTimer();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (openRequest != null) {
            // Writing the request here lets onCreate restore it from savedInstanceState after
            // recreation.
            openRequest.writeToBundle(outState);
        }
    }

    @Override
    public void onNoteSaved(String noteId) {
        // update widgets and finish
        // this activity if needed
        TextNoteWidget.requestWidgetUpdate(this);

        if (finishOnSave) {
            finish();
        }
    }
}
