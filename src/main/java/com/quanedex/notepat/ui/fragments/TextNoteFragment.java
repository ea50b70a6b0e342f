/*
 * Shows a text note's title and body inside a scroll view and feeds touches on the body to a
 * gesture detector. A confirmed single tap shows a throttled hint toast, and a double tap reports
 * the tapped character offset to the inherited listener. After content loads, it scrolls either to
 * the inherited textOffset or, when the cursor-position preference is END, to the bottom, and then
 * turns on undo. With wrapped line numbering, the body is redrawn after large scrolls. newInstance
 * packs the note request and an optional offset into the arguments.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Layout;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteRequest;
import com.quanedex.notepat.notes.TextNoteEditor;
import com.quanedex.notepat.ui.menu.MenuItemApplier;
import com.quanedex.notepat.ui.views.CustomizableNoteView;

public class TextNoteFragment extends BaseNoteFragment implements ChecklistHostFragment {
    TextView titleView;
    TextView noteView;
    /**
     * Scroll position at the last forced redraw; it starts at 0.
     */
    private int lastScrollY;
    /**
     * Time of the last hint toast in milliseconds; since it starts at 0, the first tap always
     * shows the toast.
     */
    private long lastToastTime;

    /**
     * Both branches post to the view because its Layout is null until the text is laid out; if it
     * is still null when the runnable runs, no scroll happens. The inner post lets the scroll view
     * measure the new content before scrollTo.
     */
    private void scrollToCursor(TextView contentView) {
        TextNoteEditor.CursorPositionPref cursorPositionPref = TextNoteEditor.CursorPositionPref.fromPreferences(getContext());
        if (textOffset != null) {
            contentView.post(() -> {
                final Layout l = contentView.getLayout();
                if (l != null) {
                    // Scrolls so that the baseline of the line holding textOffset sits at the top
                    // of the scroll view.
                    int line = l.getLineForOffset(textOffset);
                    final ScrollView scrollView = requireActivity().findViewById(R.id.txtnote_container_scrollable);
                    scrollView.post(() -> {
                        int bottomY = l.getLineBaseline(line);
                        scrollView.scrollTo(0, bottomY);
                        contentView.invalidate();
                    });
                }
            });
        } else if (cursorPositionPref == TextNoteEditor.CursorPositionPref.END) {
            contentView.post(() -> {
                final Layout l = contentView.getLayout();
                if (l != null) {
                    // Estimates content height from the line count, e.g. 40 lines at 50 px each
                    // gives 2000 px; ScrollView.scrollTo clamps this to its real scroll range.
                    int bottomY = contentView.getLineCount() * contentView.getLineHeight();
                    final ScrollView scrollView = requireActivity().findViewById(R.id.txtnote_container_scrollable);
                    scrollView.post(() -> {
                        scrollView.scrollTo(0, bottomY);
                        contentView.invalidate();
                    });
                }
            });
        }
    }

    private GestureDetectorCompat createGestureDetector() {
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(requireContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Show the hint at most once every 2.5 seconds
                if (Math.abs(System.currentTimeMillis() - lastToastTime) > 2500) {
                    // Math.abs keeps the throttle working even if the system clock moves
                    // backwards.
                    Toast.makeText(requireContext(), R.string.tap_for_options, Toast.LENGTH_SHORT).show();
                    lastToastTime = System.currentTimeMillis();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    // Maps the tap coordinates to the index of the character under the finger in
                    // the body text.
                    int offset = noteView.getOffsetForPosition(e.getX(), e.getY());
                    listener.onTextDoubleTap(offset);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        return gestureDetector;
    }

    /**
     * Returns the body length when the preference is END and the view is present, and 0 otherwise;
     * the boxed result is never null.
     */
    public static Integer getEndOffset(Activity activity) {
        TextView txtView = activity.findViewById(R.id.plain_text_view);
        int offs = 0;
        TextNoteEditor.CursorPositionPref pref = TextNoteEditor.CursorPositionPref.fromPreferences(activity.getApplicationContext());
        if (txtView != null && pref == TextNoteEditor.CursorPositionPref.END) {
            offs = txtView.length();
        }
        return offs;
    }

    public static TextNoteFragment newInstance(NoteRequest noteRequest, Integer charOffset) {
        final TextNoteFragment textNoteFragment = new TextNoteFragment();
        final Bundle bundle = new Bundle();
        bundle.putBundle("txtNoteOpenReqBundle",
                noteRequest.writeToBundle(new Bundle()));
        // The offset key is written only for a non-null offset, so a reader can tell "no offset"
        // apart from offset 0.
        if (charOffset != null) {
            bundle.putInt("txtOffs", charOffset);
        }
        textNoteFragment.setArguments(bundle);
        return textNoteFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.hideKeyboard(requireActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.txt_note_content, parent, false);

        // When the focus-text preference is off, the root view is made able to take focus itself.
        if (!AppUtils.PrefUtils.isFocusTextEnabled(getActivity())) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }

        titleView = view.findViewById(R.id.txt_title);
        noteView = view.findViewById(R.id.plain_text_view);

        GestureDetectorCompat gestureDetector = createGestureDetector();

        // The listener returns the detector's result, so touches the detector does not consume
        // still reach the text view for its own handling.
        noteView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        return view;
    }

    @Override
    TextView getEditText() {
        return noteView;
    }

    @Override
    int getMenuResId() {
        return R.menu.text_note_menu;
    }

    @Override
    TextView getTitleView() {
        return titleView;
    }

    @Override
    void onContentLoaded() {
        scrollToCursor(noteView);
        noteEditor.setUndoEnabled(true);
        scrollOnLoad = false;
    }

    @Override
    protected void setPlainText(TextView textView, String text) {
        super.setPlainText(textView, text);
        // Linkify runs after the base class has set the text, because it marks links in whatever
        // text the view currently holds.
        if (linksEnabled) {
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItemApplier.applyMenuItems(this.menuCategories, menu);
    }

    @Override
    boolean shouldStartEmpty() {
        // The note starts empty only when save-on-pause is turned off; that preference defaults to
        // true, so by default this returns false.
        return !AppUtils.PrefUtils.getPrefBoolean(requireContext(), getString(R.string.pref_save_on_pause),
                true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View contentView = view.findViewById(R.id.txtnote_container_scrollable);
        final CustomizableNoteView.LineNumbering lineNumbering = CustomizableNoteView.readLineNumbering(requireContext());

        if (contentView != null && lineNumbering == CustomizableNoteView.LineNumbering.COUNT_WRAPPED) {
            // The threshold is 100 line heights, e.g. 45 px lines give 4500 px of scrolling
            // between redraws.
            final int yPxThreshold = noteView.getLineHeight() * 100;

            // Redraw the wrapped line numbers after scrolling by about 100 lines
            contentView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (Math.abs(lastScrollY - scrollY) > yPxThreshold) {
                    lastScrollY = scrollY;
                    // The redraw is posted, so it runs after the scroll event instead of inside
                    // the scroll callback.
                    contentView.post(() -> noteView.invalidate());
                }
            });
        }
    }
}
