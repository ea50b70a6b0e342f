/*
 * Runs a formatting toolbar for the activity's note editor. Each entry in spanButtons ties a style
 * kind to a button; pressing a plain toggle button flips that style over the current selection
 * through SpanStyler, records the spans before and after as a SpanChange in the activity-scoped
 * TextNoteEditor, and then repaints the buttons. The highlight, text-color and size buttons open
 * child dialogs instead, and their results come back through fragment result listeners registered
 * in onCreate, which follow the same toggle, record and repaint path. Button states are recomputed
 * whenever the editor's selection changes and on resume. A flag observed from the view model
 * enables or dims the whole bar.
 */
package com.quanedex.notepat.notes;

import app.navdrawer.ErrorReporter;

import app.dialogs.FontSizeDialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Selection;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.support.AppUtils;

import app.core.AppComponents;

import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.fragments.ColorPickerFragmentDialog;
import com.quanedex.notepat.ui.views.NoteEditText;

import java.util.List;
import java.util.Map;
import java.util.Set;

import text.history.SpanChange;

public final class FormatBarFragment extends Fragment {
    /**
     * Keys are sample formats that pick a span kind; the code looks them up by TextFormat equality
     * (for example styleValues().get(style) returns every color found), so the black color and
     * size 18 here only select the kind, not a value to apply.
     */
    public static final Map<TextFormat, Integer> spanButtons = AppUtils.toMap(
            Pair.create(new TextFormat(new StyleSpan(Typeface.BOLD)), R.id.btnBold2),
            Pair.create(new TextFormat(new StyleSpan(Typeface.ITALIC)), R.id.btnItalic),
            Pair.create(new TextFormat(new UnderlineSpan()), R.id.btnUnderline),
            Pair.create(new TextFormat(new StrikethroughSpan()), R.id.btnStrike2),
            Pair.create(new TextFormat(new BackgroundColorSpan(Color.BLACK)), R.id.btnHlt),
            Pair.create(new TextFormat(new ForegroundColorSpan(Color.BLACK)), R.id.btnTxtClr),
            Pair.create(new TextFormat(new AbsoluteSizeSpan(18, true)), R.id.btnTxtSize));

    /**
     * Looked up in the host activity rather than in this fragment's layout; while it is null,
     * buttons are not bound and the click and refresh paths do nothing.
     */
    private NoteEditText editor;
    /**
     * Created only when the editor is found, so every path that toggles a style first checks or
     * relies on editor being non-null.
     */
    private SpanStyler spanApplier;
    /**
     * Obtained from the activity's ViewModelProvider, so any other lookup with the same activity
     * receives this same instance and sees the actions recorded here.
     */
    private TextNoteEditor noteEditor;
    private ErrorReporter errorReporter;

    /**
     * Result listeners are registered here, once per fragment instance and before any view exists,
     * so results from the color and size dialogs have a receiver as soon as the fragment starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noteEditor = new ViewModelProvider(requireActivity()).get(TextNoteEditor.class);
        noteEditor.getFlagData().observe(this, (v) -> {
            Boolean enabled = (Boolean) v;
            // A null flag value is ignored, leaving the bar in whatever state it already has.
            if (enabled != null) {
                setFormatBarEnabled(enabled);
            }
        });
        errorReporter = new ErrorReporter(AppComponents.getInstance(getContext()).getTracker(), getContext());

        listenForColorResult();
        listenForSizeResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_frmt_bar, container, false);
    }

    /**
     * The selection may have moved while the fragment was paused, so the button highlights are
     * recomputed from the editor's current selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (editor != null && editor.getText() != null) {
            int selStart = Selection.getSelectionStart(editor.getText());
            int selEnd = Selection.getSelectionEnd(editor.getText());

            refreshButtons(selStart, selEnd);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // If the layout holds no editor, the bar still shows and its close button still works, but
        // no style buttons are wired.
        editor = requireActivity().findViewById(R.id.plain_text_edit);
        if (editor != null) {
            spanApplier = new SpanStyler();

            bindButtons(view);
            // Keeps the highlighted buttons in step with the selection; each change re-reads the
            // spans under the new range.
            editor.setOnSelectionChangedListener(
                (selStart, selEnd) -> refreshButtons(selStart, selEnd));
        }

        bindCloseButton(view);
    }

    /**
     * Used for the plain toggle buttons (bold, italic, underline, strikethrough); the selection is
     * read at click time, not when the listener is made.
     */
    private View.OnClickListener createStyleClickListener(final TextFormat style) {
        return v -> {
            if (editor != null) {
                final int selStart = editor.getSelectionStart();
                final int selEnd = editor.getSelectionEnd();
                try {
                    SpanChange spanChngs = computeStyleChange(style, selStart, selEnd);
                    // A copy of the change is recorded; exceptions from toggling or recording are
                    // sent to the error reporter instead of escaping the click handler.
                    noteEditor.recordAction(spanChngs.copy());
                    refreshButtons(selStart, selEnd);
                }
                catch (Exception ex) {
                    errorReporter.report(ex);
                }
            }
        };
    }

    /**
     * Captures the spans of this kind before the toggle, then re-reads over the union of their
     * ranges rather than just the selection, so pieces split off outside the selection are part of
     * the recorded change. Example: bold over 2..10, selection 5..7; after the toggle the spans in
     * 2..10 are read, catching both 2..5 and 7..10. With no matching spans, rangeOf returns null
     * and the selection itself is used.
     */
    private SpanChange computeStyleChange(final TextFormat style, final int selStart, final int selEnd) {
        final TextFormatSelection sptTo = new TextFormatSelection(editor.getText(), selStart, selEnd);
        final List spansFrom = sptTo.spansOf(style);
        final Pair<Integer, Integer> spansRange = sptTo.rangeOf(style);
        // apply or remove the style
        spanApplier.toggleStyle(editor.getText(), sptTo, style);

        int newStart = (spansRange != null) ? spansRange.first : selStart;
        int newEnd = (spansRange != null) ? spansRange.second : selEnd;

        // ... and collect the spans after the change
        TextFormatSelection chngdSpans = new TextFormatSelection(editor.getText(), newStart, newEnd);
        return new SpanChange(spansFrom, chngdSpans.spansOf(style));
    }

    private void bindButtons(View container) {
        LinearLayoutCompat bar = container.findViewById(R.id.frmtBar);
        if (bar != null) {
            // Highlight, text color and size get dialog openers; every other mapped button gets a
            // direct toggle. The style is also stored as the view's tag.
            for (final TextFormat style : spanButtons.keySet()) {
                final int btnId = spanButtons.get(style);
                View btn = bar.findViewById(btnId);
                if (btn != null) {
                    btn.setTag(style);
                    if (btnId == R.id.btnHlt) {
                        btn.setOnClickListener((v) -> showColorPicker(
                            ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT));
                    }
                    else if (btnId == R.id.btnTxtClr) {
                        btn.setOnClickListener((v) -> showColorPicker(
                            ColorPickerFragmentDialog.ColorTarget.TEXT_COLOR));
                    }
                    else if (btnId == R.id.btnTxtSize) {
                        btn.setOnClickListener((v) -> showSizePicker());
                    }
                    else {
                        btn.setOnClickListener(createStyleClickListener(style));
                    }
                }
            }
        }
    }

    private void bindCloseButton(View container) {
        ImageButton btn = container.findViewById(R.id.frmtClose);
        if (btn != null) {
            btn.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

            // Writing false to the same preference that isFormatBarEnabled reads keeps the bar
            // hidden later; the fragment is only hidden, not removed.
            btn.setOnClickListener((v) -> {
                PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .edit().putBoolean(getString(R.string.shrdPref_showEditorFrmtBar), false)
                        .apply();
                getParentFragmentManager().beginTransaction().hide(this).commit();
            });
        }
    }

    /**
     * A plain toggle button gets a half-transparent (alpha 127 of 255) colorControlActivated
     * background when one continuous range of its style covers the whole selection. The two color
     * buttons show the color in use instead, through applyButtonState.
     */
    private void refreshButtons(final int selStart, final int selEnd) {
        if (editor != null && editor.getText() != null && getView() != null) {
            // use colorControlActivated for highlighting background
            final int defColor = AppUtils.getThemeColor(requireContext(), R.attr.colorControlActivated);
            final int onClrBg = ColorUtils.setAlphaComponent(defColor, 127);

            final TextFormatSelection txtFrmtPos = new TextFormatSelection(editor.getText(),
                    selStart, selEnd);
            for (final TextFormat style : spanButtons.keySet()) {
                Integer btnId = spanButtons.get(style);
                View v = getView().findViewById(btnId);
                if (v != null) {
                    boolean coversAll = txtFrmtPos.coversSelection(style);
                    if (btnId != R.id.btnHlt && btnId != R.id.btnTxtClr) {
                        int color = coversAll ? onClrBg : Color.TRANSPARENT;
                        v.setBackgroundColor(color);
                    }
                    else {
                        // When no span of this kind is under the selection, the map has no entry
                        // and vals is null; applyButtonState then lands in its catch block and
                        // resets the button.
                        Set<String> vals = txtFrmtPos.styleValues().get(style);
                        applyButtonState(Color.TRANSPARENT, coversAll, vals, v);
                    }
                }
            }
        }
    }

    private void applyButtonState(final int defColor, final boolean coversAll,
                                  final Set<String> styleValues, final View v) {
        try {
            // Only a single distinct value yields a color; mixed colors give an empty string,
            // which resets the button to its default look.
            String value = styleValues.size() == 1 ? styleValues.iterator().next() : "";
            if (!coversAll || value.isEmpty() || !(v instanceof ImageButton)) {
                resetButtonColor(defColor, v);
                return;
            }

            // The span's parameter value is parsed as a decimal color int; text that does not
            // parse goes to the catch block and resets the button.
            int clp = Integer.parseInt(value);
            v.setBackgroundColor(clp);

            // if the button's color is too light, then we
            // use a dark icon to make the symbol visible over the bg color
            final int themeColor = AppUtils.getThemeColor(requireContext(), R.attr.colorOnSurface);
            ((ImageButton) v).setImageTintList(ColorStateList.valueOf(themeColor));
            tintForContrast(((ImageButton) v), clp, themeColor);
        }
        catch (Exception ex) {
            resetButtonColor(defColor, v);
        }
    }

    /**
     * Clears any tint list first so that the plain background color set next is the one shown.
     */
    private void resetButtonColor(int defColor, View v) {
        v.setBackgroundTintList(null);
        v.setBackgroundColor(defColor);

        // when resetting the button's state, tint the icon
        // with the theme's color for content on a surface
        final int themeColor = AppUtils.getThemeColor(requireContext(), R.attr.colorOnSurface);
        if (v instanceof ImageButton) {
            ((ImageButton) v).setImageTintList(ColorStateList.valueOf(themeColor));
        }
    }

    /**
     * Below a 3:1 contrast ratio the icon is tinted with the RGB inverse of the background.
     * Example: opaque yellow (255,255,0) behind a white icon gives a ratio of about 1.07, so the
     * tint becomes (0,0,255) with alpha 255.
     */
    private void tintForContrast(final ImageButton btn, final int btnBgColor, final int contrastColor) {
        if (Color.alpha(btnBgColor) == 255) {     // contrast is only computed against an opaque background
            final int currentTint = btn.getImageTintList().getDefaultColor();
            if (ColorUtils.calculateContrast(currentTint, btnBgColor) < 3) {
                int tbb = Color.blue(btnBgColor);
                int tbg = Color.green(btnBgColor);
                int tbr = Color.red(btnBgColor);

                // tint the button's icon with the inverse of the background color
                btn.setImageTintList(ColorStateList.valueOf(Color.argb(Color.alpha(btnBgColor), 255 - tbr,
                                255 - tbg, 255 - tbb)));
            }
        }
    }

    /**
     * Preselects the current size only when one range of size spans covers the selection and
     * exactly one size value occurs; otherwise -1 goes to the dialog. The chosen size comes back
     * through the "txtSize" result handled in listenForSizeResult.
     */
    private void showSizePicker() {
        if (getView() != null && editor != null && editor.getText() != null) {
            final int selS = editor.getSelectionStart();
            final int selE = editor.getSelectionEnd();

            final TextFormatSelection tfs = new TextFormatSelection(editor.getText(), selS, selE);
            // Only the kind matters for the lookups below; the size given here is never read.
            final TextFormat sizeSpanInfo = new TextFormat(new AbsoluteSizeSpan(18));
            final Set<String> curSizes = tfs.valuesOf(sizeSpanInfo);

            int selectedSize = -1;
            if (tfs.coversSelection(sizeSpanInfo) && curSizes.size() == 1) {   // >1 == varies
                try {
                    selectedSize = Integer.parseInt(curSizes.iterator().next());
                }
                catch (NumberFormatException ignore) {
                    selectedSize = -1;
                }
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // Falls back to 18 when no default editor text size has been saved.
            final int dfltSize = prefs.getInt(getString(R.string.shrdPref_defEditTxtSize), 18);

            FontSizeDialog dlg = FontSizeDialog.newInstance(selectedSize, dfltSize);
            dlg.show(getChildFragmentManager(), null);
        }
    }

    /**
     * Opens the color dialog seeded with the button's current color. A ColorDrawable background is
     * set by applyButtonState; transparent there means no single color is shown, so
     * Integer.MIN_VALUE is passed as the no-color sentinel. Otherwise the default color of the
     * background tint is used, if there is one.
     */
    private void showColorPicker(final ColorPickerFragmentDialog.ColorTarget clrTrgt) {
        if (getView() != null) {
            final int btnId = (clrTrgt == ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT) ?
                    R.id.btnHlt : R.id.btnTxtClr;
            ImageButton btn = getView().findViewById(btnId);
            if (btn != null) {
                // used when the button carries no color of its own
                int defClr = Integer.MIN_VALUE;

                Drawable drw = btn.getBackground();
                if (drw instanceof ColorDrawable) {
                    defClr = ((ColorDrawable) drw).getColor();
                    if (defClr == Color.TRANSPARENT) {
                        defClr = Integer.MIN_VALUE;
                    }
                }
                else {
                    ColorStateList clrStt = btn.getBackgroundTintList();
                    if (clrStt != null) {
                        defClr = clrStt.getDefaultColor();
                    }
                }

                ColorPickerFragmentDialog dialog = ColorPickerFragmentDialog.newInstance(
                        defClr, clrTrgt);
                dialog.show(getChildFragmentManager(), null);
            }
        }
    }

    /**
     * The picked color and the ColorTarget ordinal come back in the "clrRslt" bundle; a missing
     * target defaults to ordinal 0. A highlight becomes a background span and any other target a
     * foreground span, and it is then toggled over the current selection like a button press.
     */
    private void listenForColorResult() {
        getChildFragmentManager().setFragmentResultListener(
            "clrRslt", this, (requestKey, result) -> {
                final int color = result.getInt("clrRslt");
                final int target = result.getInt("clrTrgt", 0);
                final ColorPickerFragmentDialog.ColorTarget clrTrgt = ColorPickerFragmentDialog.ColorTarget.values()[target];

                int selS = editor.getSelectionStart();
                int selE = editor.getSelectionEnd();

                CharacterStyle span = (clrTrgt == ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT) ?
                        new BackgroundColorSpan(color) : new ForegroundColorSpan(color);
                TextFormat style = new TextFormat(span);

                try {
                    SpanChange spanChngs = computeStyleChange(style, selS, selE);
                    noteEditor.recordAction(spanChngs.copy());
                    refreshButtons(selS, selE);
                }
                catch (Exception ex) {
                    errorReporter.report(ex);
                }
            });
    }

    /**
     * A missing size arrives as -1 and is still passed to AbsoluteSizeSpan; the change is then
     * computed, recorded and shown the same way as for the other styles.
     */
    private void listenForSizeResult() {
        getChildFragmentManager().setFragmentResultListener(
            "txtSize", this, (requestKey, result) -> {
                final int size = result.getInt("txtSize", -1);
                final int selS = editor.getSelectionStart();
                final int selE = editor.getSelectionEnd();

                CharacterStyle span = new AbsoluteSizeSpan(size, true);
                TextFormat style = new TextFormat(span);

                try {
                    SpanChange spanChngs = computeStyleChange(style, selS, selE);
                    noteEditor.recordAction(spanChngs.copy());
                    refreshButtons(selS, selE);
                }
                catch (Exception ex) {
                    errorReporter.report(ex);
                }
            });
    }

    /**
     * A stored preference always wins, including the false written by the close button; only when
     * the key has never been written does the remote config default decide.
     */
    public static boolean isFormatBarEnabled(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(context.getString(R.string.shrdPref_showEditorFrmtBar))) {
            return prefs.getBoolean(context.getString(R.string.shrdPref_showEditorFrmtBar), false);
        }
        else {
            return AppComponents.getInstance(context).getAdConfig()
                    .getBoolean(AppConfigParam.SHOW_FORMAT_BAR_DEFAULT);
        }
    }

    /**
     * Dims the whole bar to half opacity and switches every mapped style button on or off; the
     * close button is not in spanButtons, so it stays clickable.
     */
    private void setFormatBarEnabled(boolean enabled) {
        View view = getView();
        if (view != null) {
            view.setAlpha(enabled ? 1f : 0.5f);
            for (final int btnId : spanButtons.values()) {
                View button = view.findViewById(btnId);
                if (button != null) {
                    button.setEnabled(enabled);
                }
            }
        }
    }
    
}
