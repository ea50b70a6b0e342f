/*
 * Displays a text note and turns touches on its content into gestures: a single tap shows a
 * throttled hint toast, and a double tap reports the character offset under the finger to the
 * inherited offset listener. Once the note has loaded, the content is scrolled either to a pending
 * offset or, unless the device setting says notes open at the start, to the bottom. Each scroll is
 * posted to the UI queue rather than run at once. With wrapped-line numbering on API 23 and up,
 * large scroll jumps trigger a redraw of the content. The note fields it reads (pending offset,
 * listeners, loader, current note, linkify flag) come from the base fragment through the
 * overridden hooks.
 */
package com.quanedex.notepat.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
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

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteOpenRequest;
import com.quanedex.notepat.ui.menu.NoteMenuHelper;
import com.quanedex.notepat.ui.views.CustomizableNoteView;

import util.AppUtils;

public class TextNoteReadFragment extends BaseNoteFragment {

    /**
     * Both views are filled by the generated binding when ButterKnife.bind runs in onCreateView
     * and set back to null by its unbind, so they are only usable between those calls.
     */
    @BindView(R.id.text_note_view_title)
    TextView titleText;

    @BindView(R.id.text_note_view_content)
    TextView contentText;

    /**
     * The request is stored as a nested bundle, and the offset is stored only when non-null, so a
     * missing "txtOffs" key means no offset while 0 still means the start of the text.
     */
    public static TextNoteReadFragment newInstance(final NoteOpenRequest request, final Integer offset) {
        TextNoteReadFragment f = new TextNoteReadFragment();
        Bundle bundle = new Bundle();
        bundle.putBundle("txtNoteOpenReqBundle", request.toBundle(new Bundle()));
        if (null != offset) {
            bundle.putInt("txtOffs", offset);
        }
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(requireActivity(), null);
    }


    /**
     * Scroll position at the last content redraw; it starts at 0 and changes only when a scroll
     * passes the threshold in onContentScrolled.
     */
    private int lastScrollY;
    /**
     * Time in milliseconds of the last tap hint; it starts at 0, so the first single tap always
     * shows the hint.
     */
    private long lastHintTime;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_note_view, container, false);

        // The root is made focusable only when the device utilities do not ask to skip focus.
        if (!AppUtils.DeviceUtils.isFocusSkipped(getContext())) {
            rootView.setFocusable(true);
            rootView.setFocusableInTouchMode(true);
        }

        // Binding must happen before contentText is used below, or the touch listener would be set
        // on a null field.
        ButterKnife.bind(this, rootView);

        // A new detector is created for each view creation and captured by the touch listener, so
        // it lives as long as this view.
        final GestureDetectorCompat gD = createGestureHelper();

        contentText.setOnTouchListener((v, event) -> TextNoteReadFragment.handleTouch(gD, v, event));
        return rootView;
    }

    private static boolean handleTouch(final GestureDetectorCompat gestureHelper, final View v, final MotionEvent event) {
        // The detector's result is returned unchanged, so when it reports false the TextView still
        // handles the event as usual.
        return gestureHelper.onTouchEvent(event);
    }

    /**
     * An inner class, not a static one, because it reads and writes the fragment's hint time,
     * content view and offset listener.
     */
    private class DoubleTapEventListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Hints are throttled to one per 2500 ms; for example, taps at 0, 1000 and 3000 ms
            // after a hint show only the one at 3000, since 1000 is not greater than 2500.
            final long interval = 2500L;
            if (Math.abs(System.currentTimeMillis() - lastHintTime) > interval) {
                Toast.makeText(requireContext(), R.string.double_tap_for_edit_mode, Toast.LENGTH_SHORT).show();
                lastHintTime = System.currentTimeMillis();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (offsetListener != null) {
                // The event coordinates are relative to contentText because the listener is
                // attached to that view, which is what getOffsetForPosition expects; the result is
                // the character index nearest the tap.
                final int txtOffset = contentText.getOffsetForPosition(e.getX(), e.getY());
                offsetListener.onOffsetSelected(txtOffset);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            // Returning false leaves the down, move and up events inside the second tap for the
            // TextView to handle.
            return false;
        }
    }

    private GestureDetectorCompat createGestureHelper() {
        // Every callback of this listener does nothing and reports the event as unhandled, so the
        // detector is used only for the tap and double-tap callbacks set below.
        final GestureDetectorCompat gD = new GestureDetectorCompat(requireContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(final MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                return false;
            }
        });
        gD.setOnDoubleTapListener(new DoubleTapEventListener());


        return gD;
    }

    @Override
    int getMenuResId() {
        return R.menu.note_view;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Menu items are adjusted for the current note after the base class has prepared the menu.
        NoteMenuHelper.prepareMenu(currentNote, menu);
    }

    @Override
    void onNoteLoaded() {
        // scrollToSavedPosition only queues the scroll; it does not wait for it before the loader
        // is marked ready and the pending-scroll flag is cleared.
        scrollToSavedPosition(contentText);
        noteLoader.setReady(true);
        scrollPending = false;
    }

    private void scrollToSavedPosition(final TextView target) {
        // A pending offset takes priority over scrolling to the bottom, and when neither applies
        // the view stays at the top.
        if (pendingOffset != null) {
            target.post(() -> scrollToOffset(target));
        } else if (!AppUtils.DeviceUtils.opensAtStart(requireActivity())) {
            target.post(() -> scrollToBottom(target));
        }
    }

    private void onContentScrolled(final int invalidationScrollThreshold, View scrollContainer, final View v, final int scrollX, int scrollY, final int scrollX2, final int scrollY2) {
        // For example, with a line height of 40 px the threshold is 4000 px, so scrolling from a
        // last position of 0 to 4001 redraws the content and records 4001 as the new last
        // position.
        final boolean reachedScrollThreshold = Math.abs(lastScrollY - scrollY) > invalidationScrollThreshold;
        if (reachedScrollThreshold) {
            lastScrollY = scrollY;
            scrollContainer.post(this::invalidateContent);
        }
    }

    private void scrollToOffset(final TextView target) {
        final Layout targetLayout = target.getLayout();
        if (targetLayout != null) {
            // getLineForOffset maps a character index to its line; for example, an offset of 120
            // in a text whose fourth line spans characters 100 to 149 gives line index 3.
            final int targetLine = targetLayout.getLineForOffset(pendingOffset);

            // The scroll view is looked up in the activity rather than in the fragment's own root
            // view.
            final ScrollView scrollView = requireActivity().findViewById(R.id.text_note_view_scroll);
            scrollView.post(() -> TextNoteReadFragment.scrollToLine(targetLayout, targetLine, scrollView, target));
        }
    }

    private static void scrollToLine(final Layout targetLayout, final int line, final ScrollView scrollView, final TextView target) {
        // The scroll's y coordinate is the baseline of the chosen line in layout coordinates, and
        // the text is invalidated afterwards so it redraws at the new position.
        scrollView.scrollTo(0, targetLayout.getLineBaseline(line));
        target.invalidate();
    }

    private void scrollToBottom(final TextView target) {
        // Without a layout the line metrics are not ready, so nothing is scrolled.
        if (target.getLayout() != null) {
            // The bottom is estimated as line count times line height; for example, 50 lines of 40
            // px give 2000 px.
            final int totalHeight = target.getLineCount() * target.getLineHeight();
            final ScrollView scrollView = requireActivity().findViewById(R.id.text_note_view_scroll);
            scrollView.post(() -> TextNoteReadFragment.scrollToPixel(scrollView, totalHeight, target));
        }
    }

    private static void scrollToPixel(final ScrollView scrollView, final int pixel, final TextView target) {
        scrollView.scrollTo(0, pixel);
        target.invalidate();
    }

    private void invalidateContent() {
        contentText.invalidate();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // View.setOnScrollChangeListener exists only from API 23, so older devices never get the
        // redraw-on-scroll behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View scrollView = view.findViewById(R.id.text_note_view_scroll);
            final CustomizableNoteView.LineNumbering lineNumbering = CustomizableNoteView.getLineNumbering(requireContext());
            if (scrollView != null && lineNumbering == CustomizableNoteView.LineNumbering.COUNT_WRAPPED) {
                // The threshold is 100 lines' worth of pixels, taken from the line height at the
                // time the view is created.
                final int invalidationScrollThreshold = 100 * contentText.getLineHeight();
                scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, scrollX2, scrollY2) ->
                        onContentScrolled(invalidationScrollThreshold, scrollView, v, scrollX, scrollY, scrollX2, scrollY2));
            }
        }
    }

    @Override
    TextView getContentView() {
        return contentText;
    }

    @Override
    TextView getTitleView() {
        return titleText;
    }

    @SuppressWarnings("unused")
    public static Integer getContentLength(final Activity activity) {
        final TextView textView = activity.findViewById(R.id.text_note_view_content);
        // The result is 0 both when the content view is not found and when notes open at the
        // start; otherwise it is the text's character count.
        return (textView != null && !AppUtils.DeviceUtils.opensAtStart(activity.getApplicationContext())) ? textView.length() : 0;
    }

    @Override
    protected void setContentText(final TextView target, final String rawContent) {
        super.setContentText(target, rawContent);
        // Linkify runs after the base class has set the text, because it adds clickable spans only
        // to the web URLs in the text already in the view.
        if (linkifyEnabled) {
            Linkify.addLinks(target, Linkify.WEB_URLS);
        }
    }

    @Override
    boolean isAutoSaveDisabled() {
        // The auto-save preference defaults to true, so auto-save counts as disabled only when the
        // user has turned it off explicitly.
        return !AppUtils.DeviceUtils.getBooleanPref(requireContext(), getString(R.string.pref_auto_save_key), true);
    }
}
