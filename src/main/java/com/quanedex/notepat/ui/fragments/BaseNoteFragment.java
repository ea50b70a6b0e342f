/*
 * Binds a note editing screen to a shared note editor and drives its menu actions. During creation
 * it reads the note request and an optional text offset from the fragment arguments. It then takes
 * the editor view model from the host activity's scope and loads the note into it. Once the view
 * exists, it observes the editor's title, text, search matches, highlight colour and checklist,
 * and pushes each change into views, the toolbar and child fragments. Subclasses supply the text
 * and title views, the menu resource, whether to start empty, and a hook that runs after content
 * loads. The host activity must implement Listener and receives title, save and error callbacks.
 */
package com.quanedex.notepat.ui.fragments;

import search.HighlightColors;

import search.MatchList;

import app.core.AppComponents;

import app.navdrawer.ErrorReporter;

import app.dialogs.DeleteNoteDialog;

import app.palette.DarkPaletteView;

import app.support.AppUtils;

import app.support.PrintHelper;

import app.support.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;

import io.reactivex.Single;

import io.reactivex.disposables.Disposable;

import com.quanedex.notepat.utils.functional.Consumer;

import app.analytics.logging.LoggingTracker;

import app.categories.CategoryPickerDialog;

import app.categories.NoteCategoryLink;

import app.categories.CategoryViewModel;

import checklist.ChecklistText;

import logging.Logger2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.TransactionTooLargeException;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.MainActivity;
import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.ImportExportActivity;
import com.quanedex.notepat.notes.ClickableMovementMethod;
import com.quanedex.notepat.notes.FormatBarFragment;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.NoteStatsFormatter;
import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import com.quanedex.notepat.ui.Themes;
import com.quanedex.notepat.ui.activities.NoteActivity;
import com.quanedex.notepat.ui.menu.AppBarMenuLoader;
import com.quanedex.notepat.ui.menu.MenuItemApplier;
import com.quanedex.notepat.ui.widgets.TextNoteWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses implement the package-private abstract methods, so they must live in this package;
 * isStandalone treats only the exact TextNoteFragment class as the standalone layout.
 */
public abstract class BaseNoteFragment extends Fragment
{
    /**
     * Callbacks to the host activity, which onAttach binds and onDetach clears, so code that may
     * run after detach checks listener for null first.
     */
    public interface Listener {
        void onTitleChanged(final String title);

        void onTextDoubleTap(final int offset);

        void onNoteSaved(final String id);

        void onError(final Exception e);
    }

    protected Listener listener;
    protected ErrorReporter errorReporter;
    /**
     * Parsed from the "txtNoteOpenReqBundle" argument and stays null when the fragment has no
     * arguments; loading, saving, deleting, exporting and category changes all key on its noteId.
     */
    protected NoteRequest noteLocator;
    /**
     * Menu entries built once in onCreate and applied again every time the menu is created or
     * prepared.
     */
    protected Collection menuCategories;
    protected TextNoteEditor noteEditor;
    protected Logger2 logger;
    /**
     * When true, each text update from the editor calls onContentLoaded; onCreate also passes its
     * negation to the editor as the undo setting.
     */
    protected boolean scrollOnLoad = true;
    /**
     * Set only when the arguments contain "txtOffs", otherwise null.
     */
    protected Integer textOffset;
    /**
     * When true, saveNote stores the cursor's selection end with the note.
     */
    protected boolean cursorOffsetEnabled = false;
    protected CategoryViewModel categoryViewModel;
    protected boolean linksEnabled;
    protected LoggingTracker tracker;
    protected Collection pendingItems = new ArrayList();
    /**
     * Read once in onCreate, so onDetach clears the window flag only when onCreate added it.
     */
    private boolean keepScreenOn;
    /**
     * Only the latest subscription from the info and category menu actions is held here; onDestroy
     * disposes it.
     */
    private Disposable infoDisposable;
    private Disposable categoryDisposable;

    /**
     * Fails fast with a RuntimeException when the host context does not implement Listener,
     * because later code calls listener methods directly.
     */
    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTextNoteFragmentInteractionListener");
        }
    }

    /**
     * The order of steps matters: preferences load first, so linksEnabled is known before any text
     * is set, and the editor must exist before the note loads into it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loadPreferences();

        this.tracker = AppComponents
                .getInstance(getActivity())
                .getTracker();
        this.errorReporter = new ErrorReporter(tracker,
                getActivity()
                        .getApplicationContext());
        this.logger = AppComponents
                .getInstance(getActivity())
                .getDataCache();

        this.menuCategories = AppBarMenuLoader
                .getMenuItems(getContext()
                                .getApplicationContext(),
                        AppComponents
                                .getInstance(getActivity())
                                .getAdConfig(),
                        PreferenceManager.getDefaultSharedPreferences(getContext()
                                .getApplicationContext()));

        final Bundle args = getArguments();
        if (args != null) {
            // Reads the nested request bundle and the optional text offset; neither is touched
            // when getArguments() returns null.
            final Bundle noteBundle = args.getBundle("txtNoteOpenReqBundle");
            noteLocator = NoteRequest.fromBundle(noteBundle);
            if (args.containsKey("txtOffs")) {
                textOffset = args.getInt("txtOffs");
            }
        }
        // Scoped to the activity, so the same editor instance is shared with other fragments of
        // the same activity and survives configuration changes.
        noteEditor = (TextNoteEditor) new ViewModelProvider(requireActivity())
                .get(TextNoteEditor.class);
        // With the default scrollOnLoad of true this disables undo.
        noteEditor.setUndoEnabled(!scrollOnLoad);
        // Scoped to this fragment, unlike the editor.
        categoryViewModel = (CategoryViewModel) new ViewModelProvider(this)
                .get(CategoryViewModel.class);

        // Clears the shared editor before loading, so content left by an earlier note does not
        // show.
        if (shouldStartEmpty()) {
            noteEditor.clearNotes(true);
        }

        // load editor content
        loadNote(noteLocator);

        // The screen stays on only while this fragment is attached; onDetach removes the flag
        // again.
        keepScreenOn = AppUtils.PrefUtils.getPrefBoolean(requireContext(), getString(R.string.pref_key_keep_screen_on), false);
        if (keepScreenOn) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The search action is dropped when the host is MainActivity; the same menu categories are
     * then applied as in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater)
    {
        inflater.inflate(getMenuResId(), menu);
        if (requireActivity() instanceof MainActivity) {
            menu.removeItem(R.id.action_search);
        }
        MenuItemApplier.applyMenuItems(menuCategories, menu);
    }

    /**
     * Disposing stops the info dialog or category flow from calling back into a destroyed
     * fragment.
     */
    @Override
    public void onDestroy()
    {
        if (infoDisposable != null) {
            infoDisposable.dispose();
        }
        if (categoryDisposable != null) {
            categoryDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Because the editor outlives this fragment, its search matches are reset to an empty list, so
     * they do not carry over to the next fragment that observes it.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
        noteEditor.setActionEvent(new MatchList(new ArrayList()));

        if (keepScreenOn) {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Compares the views against the editor's saved note. It returns true when there is no editor
     * or no saved note. The title counts as changed whenever the saved text or title is null. Text
     * and span format are compared only when the saved text exists. The checklist is compared only
     * when nothing else differs. Example: saved title "A", text "x", views showing "A" and "x",
     * same format, and both checklists null gives false.
     */
    public boolean hasUnsavedChanges()
    {
        if ((noteEditor == null) || (noteEditor.getSavedNote() == null)) {
            return true;
        }

        TextNote note = noteEditor.getSavedNote();
        boolean result;
        if ((note.getText() != null) && (note.getTitle() != null)) {
            String currTitle = getTitleView().getText()
                    .toString();
            String storedTitle = note.getTitle();
            // The length check is a cheap difference test before the full equals.
            result = (currTitle.length() != storedTitle.length()) || (!currTitle.equals(storedTitle));
        } else {
            result = true;
        }
        if (note.getText() != null) {
            String storedText = note.getText();
            String currText = getEditText().getText()
                    .toString();
            boolean formatUnchanged;
            // A failing format comparison is reported as a JSON storage error and counted as a
            // change, so the note is never wrongly treated as saved.
            try {
                formatUnchanged = note.isFormatUnchanged(getEditText().getEditableText());
            } catch (Exception e) {
                errorReporter.report(new StorageException(StorageExceptionType.JsonException, e));
                formatUnchanged = false;
            }
            result |= (currText.length() != storedText.length()) || (!currText.equals(storedText))
                    || (!formatUnchanged);
        }
        // When both checklists are non-null they are compared with equals; otherwise identity is
        // compared, so null against null counts as unchanged and null against a list counts as
        // changed.
        if (!result) {
            if ((note.getChecklist() != null) && (noteEditor.getChecklistData()
                    .getValue() != null)) {
                result = !note.getChecklist()
                        .equals(noteEditor.getChecklistData()
                                .getValue());
            } else {
                result = !(note.getChecklist() == noteEditor.getChecklistData()
                        .getValue());
            }
        }

        return result;
    }

    /**
     * Removes the format bar child fragment by its tag and does nothing when it is absent.
     */
    protected void hideFormatBar()
    {
        final Fragment frag = getChildFragmentManager().findFragmentByTag("frmtBarTag");
        if (frag != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(frag)
                    .commit();
        }
    }

    /**
     * Each branch is a separate if with no early return, so the result always comes from
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.menu_share_text) {
            // The chooser has no title.
            final Intent sendIntent = Intent.createChooser(buildShareIntent(), null);
            try {
                startActivity(sendIntent);
            } catch (RuntimeException e) {
                // A share payload too large for the binder transaction shows a toast; any other
                // start failure is reported.
                if (e.getCause() instanceof TransactionTooLargeException) {
                    Toast.makeText(requireContext(), getString(R.string.text_too_large_to_share),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    errorReporter.report(e);
                }
            }
        }

        // delete note
        if (item.getItemId() == R.id.menu_delete_note) {
            // The dialog callback receives a Boolean, and on confirmation the note id is passed to
            // listener.onTitleChanged.
            DeleteNoteDialog.show(requireActivity(), noteLocator.noteId, confirmed -> {
                if ((Boolean) confirmed) {
                    listener.onTitleChanged(noteLocator.noteId);
                }
            });
        }

        if (item.getItemId() == R.id.print_note) {
            // A checklist note prints as checkbox spans and a text note prints as the edit text
            // without composing spans; any failure is only logged.
            PrintHelper printHelper = new PrintHelper(getActivity(), tracker.getLogger());

            try {
                final Spanned textCopy;
                if (noteEditor.getChecklistData()
                        .getValue() != null) {
                    textCopy = ChecklistText.toCheckboxSpanned((Checklist) noteEditor.getChecklistData()
                            .getValue());
                } else {
                    textCopy = getPlainText();
                }
                printHelper.printHtml(getContext(), getTitleView().getText()
                        .toString(), textCopy);
            } catch (Exception e) {
                logger.log("[TeNoFr] onOptItSel, print, " + e);
            }
        }

        if (item.getItemId() == R.id.menu_export_note) {
            // Export starts only for a note that has a non-empty id.
            if ((noteLocator != null) && !TextUtils.isEmpty(noteLocator.noteId)) {
                String[] noteIds = new String[] { noteLocator.noteId };
                Intent intent = ImportExportActivity.createExportIntent(getContext(), noteIds);
                startActivity(intent);
            }
        }

        if (item.getItemId() == R.id.note_apply_category) {
            // The count result is handled on the main thread. Zero categories opens a dialog to
            // create one; otherwise the picker opens through saveCategory. Errors are only logged.
            categoryDisposable = categoryViewModel.countCategories()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(count -> {
                        if (((Integer) count).intValue() == 0) {
                            // no categories - show create category dialog
                            return Completable.fromAction(() -> CategoryPickerDialog
                                    .showOkDialog((AppCompatActivity) requireActivity()));
                        } else {
                            // show category picker
                            return Completable.fromAction(() -> saveCategory(noteLocator.noteId));
                        }
                    })
                    .subscribe(() -> {}, error -> {
                        logger.log("[TeNoFr] err while cat " + error);
                    });
        }

        if (item.getItemId() == R.id.text_note_info) {
            if ((noteEditor != null) && (noteEditor.getSavedNote() != null)) {
                // The stats text is built and formatted on the io scheduler and then shown in an
                // OK dialog on the main thread; it needs a saved note.
                infoDisposable = Single.just(noteEditor.getSavedNote())
                        .subscribeOn(Schedulers.io())
                        .map(note -> new NoteStatsFormatter((TextNote) note, getEditText(), getString(R.string.note_stats_format),
                                (Checklist) noteEditor.getChecklistData()
                                        .getValue(), getString(R.string.note_stats_checklist_format)))
                        .map(stats -> ((NoteStatsFormatter) stats).formatStats(requireContext()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(title -> CustomDialogFragment.showMessageWithDefaults(
                                (AppCompatActivity) requireActivity(), (String) title,
                                CustomDialogFragment.ButtonConfig.OK, confirmed -> { }), err -> {
                            logger.log("[TeNoFr] err show info, " + err);
                        });
            }
        }

        if (item.getItemId() == R.id.text_color_highlight) {
            // A missing colour is carried as Integer.MIN_VALUE, the same sentinel the picker
            // result uses for no colour.
            final int colorBefore = noteEditor.getColorData()
                    .getValue() == null ? Integer.MIN_VALUE : ((Integer) noteEditor.getColorData()
                    .getValue()).intValue();
            final ColorPickerSettings settings = new ColorPickerSettings();
            settings.selectedColor = colorBefore;
            settings.target = ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT;
            settings.paletteSet = ColorPickerFragment.PaletteColorsSet.PASTEL;
            settings.showPalette = false;
            ColorPickerFragmentDialog.newInstance(settings)
                    .show(getChildFragmentManager(), null);
            // The result listener is registered after the dialog is shown and cleared after the
            // first result, so each menu tap applies at most one colour.
            getChildFragmentManager().setFragmentResultListener("clrRslt", this, (requestKey, result) -> {
                int colorAfter = result.getInt("clrRslt");
                final boolean isStandalone = isStandalone();

                // MIN_VALUE maps back to null, which removes the note colour; the home screen
                // widget is then asked to refresh.
                noteEditor.setNoteColor(colorAfter == Integer.MIN_VALUE ? null : Integer.valueOf(colorAfter),
                        noteLocator, isStandalone);
                TextNoteWidget.requestWidgetUpdate(requireActivity());
                getChildFragmentManager().clearFragmentResultListener("clrRslt");
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Link settings are applied before setText, so the auto-link mask takes effect on the new
     * text; SPANNABLE keeps the passed spans attached.
     */
    protected void setSpannedText(@NonNull final TextView textView, @NonNull final Spanned text)
    {
        enableLinks(textView);
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    protected void setPlainText(@NonNull final TextView textView, @NonNull final String text)
    {
        enableLinks(textView);
        textView.setText(text);
    }

    /**
     * Reports the error and then tells the host, if one is still attached.
     */
    protected void reportError(final Exception e)
    {
        errorReporter.report(e);
        if (listener != null) {
            listener.onError(e);
        }
    }

    /**
     * Saves the current title and span text through the editor. A true result from the editor
     * shows a toast, while the listener is told about the save even when the editor returns false.
     * Only a StorageException is caught and reported.
     */
    protected void saveNote(final boolean future)
    {
        try {
            final Spanned spanned = getPlainText();
            // when saving or storing a note, send the cursor position to be stored as well
            final int endPos = getEditText().getSelectionEnd();
            // A selection end of -1 means no selection; for example, a cursor at 42 stores 42, and
            // with cursorOffsetEnabled false null is stored.
            Integer selectionStart = (cursorOffsetEnabled && endPos != -1) ? Integer.valueOf(endPos) : null;

            // check save result
            if (noteEditor.saveNote(noteLocator, getTitleView().getText()
                            .toString(), spanned, future, true,
                    selectionStart)) {
                Toast.makeText(getActivity(), getString(R.string.note_saved),
                        Toast.LENGTH_SHORT)
                        .show();
            }
            if (listener != null) {
                listener.onNoteSaved(noteLocator.noteId);
            }
        } catch (StorageException e) {
            errorReporter.report(e);
        }
    }

    /**
     * When true, onCreate clears the shared editor before loading the note.
     */
    abstract boolean shouldStartEmpty();

    /**
     * The body view that saving, sharing, highlighting, scrolling and change detection all read.
     */
    abstract TextView getEditText();

    abstract TextView getTitleView();

    /**
     * Resource inflated in onCreateOptionsMenu.
     */
    abstract int getMenuResId();

    /**
     * Called after each text update from the editor, but only while scrollOnLoad is true.
     */
    abstract void onContentLoaded();

    /**
     * Runs each time the menu is prepared, so the category items are reapplied on top of any state
     * super sets.
     */
    @CallSuper
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItemApplier.applyMenuItems(menuCategories, menu);
    }

    /**
     * Two posts are used: the first waits until the edit text has a layout for the new text, and
     * the second waits for the scroll view. A null layout skips the scroll. The scroll view is
     * looked up first as scroll_container and then as txtnote_container_scrollable. Example:
     * baseline 640 and line height 40 scroll to y 600, bringing the line's top to the top of the
     * view.
     */
    protected void scrollToOffset(final int offset)
    {
        final TextView textView = getEditText();
        textView.post(() -> {
            Layout layout = textView.getLayout();
            if (layout != null) {
                final int line = layout.getLineForOffset(offset);
                ScrollView tmp = requireActivity().findViewById(R.id.scroll_container);

                if (tmp == null) {
                    tmp = requireActivity().findViewById(R.id.txtnote_container_scrollable);
                }

                final ScrollView scrollView = tmp;

                scrollView.post(() -> {
                    int topLine = layout.getLineBaseline(line) - textView.getLineHeight();
                    scrollView.scrollTo(0, topLine);
                    textView.invalidate();
                });
            }
        });
    }

    /**
     * Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
     * registered again by onViewCreated for the next view.
     */
    protected void observeEditor(final TextNoteEditor editor)
    {
        editor.getTitleData()
                .observe(this.getViewLifecycleOwner(), t -> setPlainText(getTitleView(), (String) t));
        editor.getTextData()
                .observe(this.getViewLifecycleOwner(), t -> {
                    setSpannedText(getEditText(), (Spanned) t);
                    if (scrollOnLoad) {
                        onContentLoaded();
                    }
                });
        editor.getActionData()
                .observe(this.getViewLifecycleOwner(), (o) -> {
                    // Highlights are skipped for checklist notes, but the navigation bar is still
                    // updated. When a current match index exists, the view scrolls to that match's
                    // start. Any failure is only logged.
                    final MatchList matches = (MatchList) o;
                    try {
                        if (editor.getChecklistData()
                                .getValue() == null) {
                            // don't highlight search results for checklist note
                            applySearchHighlights(matches);
                        }
                        updateNavigation(matches);
                        boolean navToFirst = matches.getCurrentIndex() != null;
                        if (navToFirst) {
                            final int offset = ((MatchList.MatchSpan) matches.getMatches()
                                    .get(matches.getCurrentIndex())).start;
                            scrollToOffset(offset);
                        }
                    } catch (Exception e) {
                        logger.log("[TeNoFr] seEdOb, " + e);
                    }
                });
        // Null or MIN_VALUE colours reset the themed background in applyHighlightColor.
        editor.getColorData()
                .observe(this.getViewLifecycleOwner(), color -> applyHighlightColor((Integer) color));
        editor.getChecklistData()
                .observe(this.getViewLifecycleOwner(), checklist -> showChecklist((Checklist) checklist));
    }

    /**
     * Preferences are reloaded because the links setting may have changed while the fragment was
     * paused. A null result from isSameAsStored leaves the editor as it is; false clears the
     * editor and reloads the stored note.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        loadPreferences();
        try {
            // reload when the stored note differs from the current one
            Boolean noteSynced = noteEditor.isSameAsStored(noteLocator);
            if ((noteSynced != null) && (!noteSynced)) {
                noteEditor.clearNotes(false);
                noteEditor.loadNote(noteLocator);
            }
        } catch (StorageException e) {
            errorReporter.report(e);
        } catch (Exception e2) {
            errorReporter.report(e2);
        }
    }

    /**
     * Adds the format bar only when no fragment with its tag exists, so repeated calls do not
     * stack bars.
     */
    protected void showFormatBar()
    {
        Fragment frag = getChildFragmentManager().findFragmentByTag("frmtBarTag");
        if (frag == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.formatbar_container, FormatBarFragment.class, null, "frmtBarTag")
                    .commit();
        }
    }

    /**
     * Links stay off unless the preference is set.
     */
    protected void loadPreferences()
    {
        linksEnabled = AppUtils.PrefUtils.getPrefBoolean(getContext(), getString(R.string.pref_key_links_clickable), false);
    }

    /**
     * The text size preference is applied only when it exists, so the layout's own size is kept
     * otherwise; the 18 default is never reached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        observeEditor(noteEditor);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (prefs.contains(getString(R.string.pref_text_size_key))) {
            final int textSize = prefs.getInt(getString(R.string.pref_text_size_key), 18);
            getEditText()
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * The view background must be a GradientDrawable for the cast to work. It gets the theme's top
     * and bottom colours. On layouts that are not large landscape, the toolbar and app bar are
     * also reset to their themed colours.
     */
    private void applyThemeBackground(View view)
    {
        ((GradientDrawable) view
                .getBackground()).setColors(new int[] { AppUtils.getThemeColor(requireActivity(),
                R.attr.noteBackgroundTop),
                AppUtils.getThemeColor(requireActivity(), R.attr.noteBackgroundBottom) });

        Activity activity = requireActivity();
        if (activity instanceof AppCompatActivity) {

            if (!ViewUtils.isLargeLandscape(activity)) {
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                if (toolbar != null)
                    toolbar.setBackgroundColor(AppUtils.getThemeColor(activity, R.attr.colorPrimary));

                View contentContainer = activity.findViewById(R.id.app_bar_layout);
                if (contentContainer != null)
                    contentContainer.setBackgroundColor(AppUtils.getThemeColor(activity, R.attr.toolbarContainerColor));
            }

        }

    }

    /**
     * A real colour tints the background, and on layouts that are not large landscape it also
     * tints the toolbar and app bar. In the dark theme the colour is darkened first, and the
     * toolbar colour is always one darkening step beyond the background colour.
     */
    private void applyHighlightColor(final Integer color)
    {
        final View view = getView();
        if ((view != null) && (color != null) && (color != Integer.MIN_VALUE)) {
            final boolean dark = Themes.isDarkThemeActive(requireContext());
            int highlightColor = dark ? DarkPaletteView.darken(color) : color;
            int toolbarColor = DarkPaletteView.darken(highlightColor);
            tintBackground(view, highlightColor);
            final FragmentActivity activity = requireActivity();
            if (activity instanceof AppCompatActivity && !ViewUtils.isLargeLandscape(requireActivity())) {
                tintToolbar(dark, toolbarColor, activity);
                View toolbarLayout = activity.findViewById(R.id.app_bar_layout);
                if (toolbarLayout != null)
                    toolbarLayout.setBackgroundColor(toolbarColor);
            }
        } else if (view != null) {
            // reset to themed color
            applyThemeBackground(view);
        }
    }

    /**
     * Builds a two-stop gradient from one colour. The top stop is the colour after an HSL round
     * trip and the bottom stop has its lightness scaled by 1.05; for example, lightness 0.80
     * becomes 0.84.
     */
    private void tintBackground(final View view, final int highlightColor)
    {
        GradientDrawable background = (GradientDrawable) view
                .getBackground();
        int[] gradientColors = new int[2];
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(highlightColor, hsl);
        gradientColors[0] = ColorUtils.HSLToColor(hsl);
        // raise lightness of the bottom shade by 5%
        hsl[2] *= 1.05f;
        gradientColors[1] = ColorUtils.HSLToColor(hsl);
        // mutate keeps the change from affecting other views that share this drawable's state.
        background.mutate();
        background.setColors(gradientColors);
    }

    /**
     * In the dark theme the toolbar is never tinted. In the light theme it is tinted only when the
     * theme's colorOnPrimary has a contrast ratio of at least 3 against the colour. Otherwise the
     * toolbar keeps whatever colour it already had.
     */
    private void tintToolbar(final boolean isDark, final int highlightColor,
                             final FragmentActivity activity)
    {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            boolean applyColor = false;
            if (isDark) {
                applyColor = false;
            } else {
                // check color contrast
                double contrast = ColorUtils.calculateContrast(AppUtils.getThemeColor(requireActivity(), R.attr.colorOnPrimary),
                        highlightColor);
                if (contrast >= 3) {
                    applyColor = true;
                }
            }
            if (applyColor) {
                toolbar.setBackgroundColor(highlightColor);
            }
        }
    }

    /**
     * Opens the category picker preselected with the note's current categories, then stores the
     * picked set for this note id alone; success shows a toast and failure is reported.
     */
    private void saveCategory(final String noteId)
    {
        // show category picker
        loadCategories(noteId, categoryResult -> {
            Map<String, Set<Long>> mmap =
                    Collections.singletonMap(noteId, (Set<Long>) categoryResult);
            categoryViewModel.setCategories(mmap)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> Toast.makeText(getActivity(),
                            R.string.categories_set_success, Toast.LENGTH_SHORT)
                            .show(), err -> {
                        errorReporter.report(new Exception((Throwable) err));
                    });
        });
    }

    /**
     * A checklist note is shared as markdown and a text note as the edit text. If building the
     * body throws, the intent goes out with only the subject and type.
     */
    private Intent buildShareIntent()
    {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        try {
            sendIntent.putExtra(Intent.EXTRA_TEXT, noteEditor
                    .getChecklistData()
                    .getValue() != null ? ChecklistText.toMarkdown((Checklist) noteEditor
                    .getChecklistData()
                    .getValue()) : getEditText()
                    .getText()
                    .toString());
        } catch (Exception e) {
            logger.log("[TeNoFr] crShaInt, " + e);
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getTitleView().getText()
                .toString());
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Copies the edit text so the view's own text is not modified, then drops the input method's
     * composing spans; formatting spans stay in the copy.
     */
    private Spanned getPlainText()
    {
        SpannableString spannable = new SpannableString(getEditText().getText());
        // drop composing spans left by the input method
        BaseInputConnection.removeComposingSpans(spannable);
        return spannable;
    }

    /**
     * Compares exact class names, so a subclass of TextNoteFragment returns false.
     */
    private boolean isStandalone()
    {
        return getClass().getName()
                .equals(TextNoteFragment.class.getName());
    }

    /**
     * A null request, an empty id or a load exception all end in an IllegalStateException passed
     * to reportError, which also notifies the listener.
     */
    private void loadNote(final NoteRequest locator)
    {
        if ((locator != null) && (!TextUtils.isEmpty(locator.noteId))) {
            try {
                noteEditor.loadNote(locator);
                return;
            } catch (Exception e) {
                logger.log("[TeNoFr] loNo, id=" + locator + " err=" + e);
            }
        }
        // no valid note request or loading failed
        reportError(new IllegalStateException("[TeNoFr] loading note " + locator));
    }

    /**
     * A non-null checklist shows its container and adds the checklist fragment once, then hides
     * the text scroll view and the format bar. A null checklist shows the scroll view again and
     * removes the fragment. It then restores the format bar only in the tabbed layout when the bar
     * is enabled. Container ids depend on isStandalone, and getView() must be non-null, which
     * holds while the observers are active.
     */
    private void showChecklist(final Checklist checklist)
    {
        if (checklist != null) {
            final boolean isAdded = getChildFragmentManager().findFragmentByTag("checklistFragment") != null;
            final int container = isStandalone()
                    ? R.id.checklist_container
                    : R.id.checklist_container_tabbed;
            View checklistContainer = getView().findViewById(container);
            if (checklistContainer != null)
                checklistContainer.setVisibility(View.VISIBLE);
            if (!isAdded)
                getChildFragmentManager().beginTransaction()
                        .add(container, ChecklistFragment.class, null, "checklistFragment")
                        .commit();

            ScrollView scrollView = requireActivity().findViewById(isStandalone()
                    ? R.id.txtnote_container_scrollable
                    : R.id.scroll_container);
            scrollView.setVisibility(View.GONE);
            hideFormatBar();
        } else {
            ScrollView scrollView = requireActivity().findViewById(isStandalone()
                    ? R.id.txtnote_container_scrollable
                    : R.id.scroll_container);
            scrollView.setVisibility(View.VISIBLE);

            // note no longer has checklist
            Fragment frag = getChildFragmentManager().findFragmentByTag("checklistFragment");
            if (frag != null) {
                getChildFragmentManager().beginTransaction()
                        .remove(frag)
                        .commit();
            }
            if (!isStandalone()) {
                if (FormatBarFragment.isFormatBarEnabled(requireContext())) {
                    showFormatBar();
                }
            }
        }
    }

    /**
     * Undo tracking is detached while highlight spans are painted, so the spans are not recorded
     * as edits, and it is attached again afterwards.
     */
    private void applySearchHighlights(final MatchList matchList)
    {
        final TextView text = getEditText();
        // detach undo tracking while applying spans
        text.removeTextChangedListener(noteEditor.getUndoManager());
        HighlightColors.paintHighlights(text, matchList, 0);
        text.addTextChangedListener(noteEditor.getUndoManager());
    }

    /**
     * Turns the note's category rows into a list of category ids on the main thread and opens the
     * picker with them as a set, so duplicate ids collapse; resultCallback receives the user's
     * selection.
     */
    private void loadCategories(final String noteId, final Consumer resultCallback)
    {
        categoryViewModel
                .getCategoriesFor(noteId)
                .flattenAsObservable(rows -> (List) rows)
                .map(row -> ((NoteCategoryLink) row).categoryId)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(categories -> {
                    final CategoryPickerDialog dialog =
                            new CategoryPickerDialog(new HashSet((List) categories), resultCallback);
                    dialog.show(getActivity()
                            .getSupportFragmentManager(), "categorySelection");
                }, err -> {
                    logger.log("[TeNoFr] err getting categories, " + err);
                });
    }

    /**
     * Does nothing when the links preference is off. When it is on, web URLs are auto-linked, and
     * ClickableMovementMethod handles clicks in place of the TextView's own link clicks.
     */
    private void enableLinks(final TextView textView)
    {
        if (linksEnabled) {
            textView.setLinksClickable(false);
            textView.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
            textView.setMovementMethod(ClickableMovementMethod.getInstance());
        }
    }

    /**
     * Shows a one-based position, for example index 2 of 5 matches reads "3/5"; with no current
     * index it reads "0/0".
     */
    private void updateMatchCount(final MatchList matchList, final FragmentActivity activity)
    {
        TextView matchCount = (TextView) activity.findViewById(R.id.search_matches);
        if (matchCount != null) {
            matchCount.setText(matchList.getCurrentIndex() != null ? "" + (matchList.getCurrentIndex() + 1) +
                    "/" + matchList.getMatches()
                    .size() : "0/0");
        }
    }

    /**
     * The bar is visible only in NoteActivity or in MainActivity on a large landscape screen;
     * elsewhere it is INVISIBLE and keeps its space. With no matches it is dimmed to half alpha
     * and its buttons are disabled. The click listeners are replaced on every update and step
     * through matches in the shared editor.
     */
    private void updateNavigation(final MatchList matchList)
    {
        final FragmentActivity activity = requireActivity();
        View searchNavigation = activity.findViewById(R.id.search_navbar);
        if (searchNavigation != null) {
            // widescreen - display search navigation
            if ((activity instanceof MainActivity && ViewUtils.isLargeLandscape(activity)) ||
                    activity instanceof NoteActivity) {

                searchNavigation.setVisibility(View.VISIBLE);

                boolean hasMatches = !matchList.getMatches()
                        .isEmpty();
                searchNavigation.setAlpha(hasMatches ? 1.0f : 0.5f);
                // update buttons
                View prevButton = activity.findViewById(R.id.search_prev);
                View nextButton = activity.findViewById(R.id.search_next);

                if (prevButton != null && nextButton != null) {
                    prevButton.setEnabled(hasMatches);
                    nextButton.setEnabled(hasMatches);
                    prevButton.setOnClickListener(v -> HighlightColors.previousMatch(noteEditor));
                    nextButton.setOnClickListener(v -> HighlightColors.nextMatch(noteEditor));
                }

                updateMatchCount(matchList, activity);
            } else {
                searchNavigation.setVisibility(View.INVISIBLE);
            }
        }
    }
}
