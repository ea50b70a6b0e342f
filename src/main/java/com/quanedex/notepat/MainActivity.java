/*
 * Sets up the main screen: the toolbar, the drawer, the note list, the new-note buttons and, on
 * large landscape screens, a note pane beside the list. onCreate chooses a navigator for one pane
 * or two, and hands it to the NoteOpener and the drawer. It then waits for the stored web config
 * before it builds the drawer, the banner and the list fragment. Later lifecycle calls, activity
 * results and fragment callbacks are passed on to the opener, the search highlighter, the banner
 * and the view model. bannerAdManager stays null until that config wait has finished.
 */
package com.quanedex.notepat;

import app.config.CompositeConfigSource;
import app.core.AppComponents;
import app.inapp.InAppMessageBinder;
import app.navdrawer.ErrorReporter;
import app.navdrawer.NavDrawerPresenter;
import app.notes.list.NotesViewModel;
import app.notes.open.ActivityNoteNavigator;
import app.notes.open.NoteNavigator;
import app.notes.open.NoteOpener;
import app.notes.open.SavingNoteNavigator;
import app.password.PasswordActivity;
import app.security.AppLockPrefs;
import app.support.ViewUtils;
import search.HighlightColors;

import base.BaseActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.ads.BannerAdManager;
import com.quanedex.notepat.notes.NoteEventLogger;
import com.quanedex.notepat.notes.NoteMetadata;
import com.quanedex.notepat.notes.NoteRepository2;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.notes.WelcomeNote;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.ui.fragments.BaseNoteFragment;
import com.quanedex.notepat.ui.fragments.ChecklistFragment;
import com.quanedex.notepat.ui.fragments.NoteListFragment;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import java.util.Collection;
import java.util.Date;

/**
 * The main screen: the drawer, the note list and, on a large landscape screen, the open note beside
 * the list.
 */
public class MainActivity extends BaseActivity implements NoteListFragment.NoteInteractionListener, BaseNoteFragment.Listener {
    /**
     * Scoped to this activity, so it outlives rotation and recreate(), and the fragments can reach
     * it through the activity.
     */
    private NotesViewModel viewModel;
    private NoteRepository2 notesController;
    private HighlightColors highlightColors;
    private NoteOpener noteOpener;
    private NavDrawerPresenter navDrawer;
    private BannerAdManager bannerAdManager;
    private ErrorReporter errorReporter;
    private View newNoteButton;
    private View newChecklistButton;
    /**
     * Held only so onDestroy can stop the config chain; if the screen closes first, the drawer and
     * banner setup never runs.
     */
    private Disposable startAfterStoredConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity applies the saved theme inside super.onCreate, so this has to come before
        // setContentView for the views to be inflated with that theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final AppComponents components = AppComponents.getInstance(this);
        this.notesController = components.getNotesController();
        this.errorReporter = new ErrorReporter(components.getTracker(), this);
        this.viewModel = new ViewModelProvider(this).get(NotesViewModel.class);
        final TextNoteEditor editor = new ViewModelProvider(this).get(TextNoteEditor.class);
        this.highlightColors = new HighlightColors(R.id.action_search, notesController, viewModel, editor,
                PreferenceManager.getDefaultSharedPreferences(this));

        // The note pane beside the list is shown on large landscape screens only.
        final boolean twoPane = ViewUtils.isLargeLandscape(this);
        findViewById(R.id.note_container).setVisibility(twoPane ? View.VISIBLE : View.GONE);
        // In two-pane mode a SavingNoteNavigator is used with the view model and highlighter;
        // otherwise notes open through ActivityNoteNavigator.
        final NoteNavigator navigator = twoPane
                ? new SavingNoteNavigator(this, viewModel, highlightColors)
                : new ActivityNoteNavigator(this);
        this.noteOpener = new NoteOpener(this, navigator, new NoteEventLogger(components.getTracker()), errorReporter);
        // savedInstanceState is null on a first start; after rotation this brings back the note
        // that was open.
        noteOpener.restoreCurrentNote(savedInstanceState);

        this.navDrawer = new NavDrawerPresenter(this, navigator, noteOpener);
        this.newNoteButton = findViewById(R.id.fab_new_note);
        newNoteButton.setOnClickListener(v -> openNewNote(false));
        this.newChecklistButton = findViewById(R.id.fab_new_checklist);
        newChecklistButton.setOnClickListener(v -> openNewNote(true));
        // the new-note buttons go with the note list, not with the category manager or the trash
        getSupportFragmentManager().addFragmentOnAttachListener((manager, fragment) -> {
            // Only fragments placed in the navigation container change the buttons; fragments for
            // the note pane are ignored.
            if (fragment.getId() == R.id.nav_fragment_container) {
                showNewNoteButtons(fragment instanceof NoteListFragment);
            }
        });
        // What the start picks from the web config (the drawer, the ad network and its banner, the list's ad rows,
        // the new-checklist button) waits for its stored copy, which is read on an io thread; the fetch follows.
        this.startAfterStoredConfig = ((CompositeConfigSource) components.getAdConfig()).storedConfigRead()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    // This runs on the main thread after the stored config has been read. Because
                    // bannerAdManager is set here, code that runs before this point has to allow
                    // for it being null.
                    navDrawer.setupDrawer(toolbar, components.getAdConfig(), components.getAdService());
                    this.bannerAdManager = new BannerAdManager(this, components.getAdService(), components.getDataCache());
                    bannerAdManager.init();
                    if (components.getAdService().areAdsEnabled()) {
                        components.getAdService().showConsent(this); // consent, then the ad network's start
                    }
                    // After a restore the list fragment already exists and is kept. Null means a
                    // first start: the buttons are shown and the list is added once.
                    final Fragment listed = getSupportFragmentManager().findFragmentById(R.id.nav_fragment_container);
                    showNewNoteButtons(listed == null || listed instanceof NoteListFragment);
                    if (listed == null) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.nav_fragment_container, NoteListFragment.class, null)
                                .commitAllowingStateLoss();
                    }
                })
                .andThen(Completable.defer(() -> components.getAdConfig().fetch().ignoreElement()))
                .andThen(components.getInAppMessageManager().refreshMessages())
                .subscribe(() -> {}, error -> components.getDataCache().log("[MainAct] fetchConf, " + error));
        // Binds the in-app message view to the view model; the instance is not kept.
        new InAppMessageBinder(this, viewModel, R.id.inapp_message);

        // A failure to add the welcome note is reported, not shown, and the start continues.
        if (!WelcomeNote.wasAdded(this)) {
            try {
                WelcomeNote.addIfMissing(this, notesController, new Date());
            } catch (StorageException e) {
                errorReporter.report(e);
            }
        }
        noteOpener.handleIntent(getIntent());
        // Only on a fresh start, so a rotation or recreate() does not ask for the password again.
        if (savedInstanceState == null && new AppLockPrefs(this).isLocked()) {
            startActivity(new Intent(this, PasswordActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent() returns the latest one instead of the launch
        // intent.
        setIntent(intent);
        noteOpener.handleIntent(intent);
    }

    private void openNewNote(boolean checklist) {
        try {
            final TextNote note = checklist ? notesController.createChecklistNote() : notesController.createTextNote();
            // If creating the note throws, the error is shown and no note is opened.
            noteOpener.showNote(new NoteRequest(note.getId(), true));
        } catch (StorageException e) {
            errorReporter.showError(e);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared, so the search view is attached again after each
        // menu rebuild.
        highlightColors.attach(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        noteOpener.saveCurrentNote(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the search view exists once the options menu was prepared
        if (highlightColors.getQueryText() != null) {
            highlightColors.saveLastQuery();
        }
        // Null until the stored config has been read.
        if (bannerAdManager != null) bannerAdManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdManager != null) bannerAdManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always set in onCreate; disposing also stops the config fetch and the message refresh if
        // they are still running.
        startAfterStoredConfig.dispose();
        navDrawer.dismissDialog();
        if (bannerAdManager != null) bannerAdManager.onDestroy();
    }

    /**
     * Results of the screens started from here: notes (1001), backup (1002), the ad break (1003),
     * settings (1004) and web pages (1005).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so a cancelled screen triggers the same action. Codes not
        // listed here are left to super.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004) {
            // the theme may have changed
            recreate();
        } else if (requestCode == 1003 && bannerAdManager != null) {
            // Ad break result: the banner resumes only if it has been created.
            bannerAdManager.onResume();
        } else if (requestCode == 1001 || requestCode == 1002) {
            // Notes or backup result: the list is reloaded from storage.
            viewModel.reloadNotes();
        }
    }

    @Override
    public void onNoteClicked(NoteMetadata metadata, int position) {
        noteOpener.openNoteFromList(metadata, highlightColors.getQueryText());
    }

    @Override
    public void onActionModeStarted() {
        // Hidden while the list is in action mode; onSelectionCleared shows them again.
        newNoteButton.setVisibility(View.GONE);
        newChecklistButton.setVisibility(View.GONE);
    }

    private void showNewNoteButtons(boolean show) {
        newNoteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // The checklist button needs both the show flag and ChecklistFragment.shouldShowFab. For
        // example, show=true with shouldShowFab=false leaves only the note button visible.
        newChecklistButton.setVisibility(show && ChecklistFragment.shouldShowFab(this) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSelectionChanged(Collection ids) {
    }

    @Override
    public void onSelectionCleared() {
        // Shown again only if the navigation container still holds the note list.
        showNewNoteButtons(getSupportFragmentManager().findFragmentById(R.id.nav_fragment_container) instanceof NoteListFragment);
    }

    @Override
    public void onTitleChanged(String noteId) {
        // called after the open note was deleted
        noteOpener.closeNote();
        viewModel.reloadNotes();
    }

    @Override
    public void onTextDoubleTap(int offset) {
        // Commits the current note's fragment into the inner container again, passing the tapped
        // text offset.
        NoteOpener.commitNoteFragment(noteOpener.getCurrentNote(), getSupportFragmentManager(),
                R.id.inner_note_fragment_container, true, offset);
    }

    @Override
    public void onNoteSaved(String id) {
        // Every save refreshes the home-screen widgets and the list.
        TextNoteWidget.requestWidgetUpdate(this);
        viewModel.reloadNotes();
    }

    @Override
    public void onError(Exception e) {
        errorReporter.showError(e);
        // The error is shown first, then the note that failed is closed.
        noteOpener.closeNote();
    }
}
