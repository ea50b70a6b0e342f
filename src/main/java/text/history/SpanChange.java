/*
 * A history entry for a formatting change that holds the format positions before and after the
 * change. Applying it removes the style of the first old entry across the range covering all old
 * entries, then adds each new entry's style. copy swaps the two lists, so its result undoes this
 * one. Span changes never merge with other entries.
 */
package text.history;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.quanedex.notepat.notes.SpanStyler;
import com.quanedex.notepat.notes.TextFormat;
import com.quanedex.notepat.notes.TextFormatPosition;
import com.quanedex.notepat.notes.TextFormatSelection;

import java.util.Collections;
import java.util.List;

public class SpanChange implements TextChange {

    /**
     * Both lists hold TextFormatPosition items; they are raw types and are cast on each read.
     */
    private final List prevFormats;
    private final List formats;

    public SpanChange(List prevFormats, List formats) {
        this.prevFormats = prevFormats;
        this.formats = formats;
    }

    private void applyFirstSpan(Spannable spannable, List formats,
                                SpanStyler styler) {
        // Only the first entry's style is removed, but over the union of all entries' ranges; an
        // empty list, a null style or a null range leaves the text unchanged.
        if (formats.size() > 0) {
            TextFormat textFormat = ((TextFormatPosition)formats.get(0)).getStyle();
            if (textFormat != null) {
                Pair unionRange =
                        TextFormatSelection.unionRange(formats);
                if (unionRange != null) {
                    styler.removeStyle(spannable, (Integer) unionRange.first,
                            (Integer) unionRange.second,
                            textFormat);
                }
            }
        }
    }

    private void applySpanList(List formats,
                               SpanStyler styler, Spannable spannable) {
        for (Object obj : formats) {
           TextFormatPosition format = (TextFormatPosition) obj;
           styler.addStyle(spannable, format.getStart(), format.getEnd(), format.getStyle());
        }
    }

    public TextChange copy() {
        return new SpanChange(formats, prevFormats);
    }

    @Override
    public void apply(Editable editable) {
        SpanStyler styler = new SpanStyler();
        applyFirstSpan(editable, prevFormats, styler);
        applySpanList(formats, styler, editable);
    }

    @Override
    public int getCursorPosition() {
        // The cursor ends at the end of the new formats' union range. It falls back to the old
        // formats' range, and then to 0 when both lists are empty or no range is found.
        int result = 0;
        if (formats.size() > 0) {
            Pair unionRange =
                    TextFormatSelection.unionRange(formats);
            if (unionRange != null) {
                result = (Integer) unionRange.second;
            }
        } else if (prevFormats.size() > 0) {
            Pair unionRange =
                    TextFormatSelection.unionRange(prevFormats);
            if (unionRange != null) {
                result = (Integer) unionRange.second;
            }
        }
        return result;
    }

    @Override
    public boolean canMerge(TextChange other) {
        return false;
    }

    @Override
    public TextChange merge(TextChange other) {
        return new SpanChange(Collections.EMPTY_LIST, formats);
    }

    @Override
    public String toString() {
        return "[SpanChange] prevTextFormat=["
                + TextUtils.join(",", prevFormats) + "], textFormat=["
                + TextUtils.join(",", formats) + "]";
    }

}
