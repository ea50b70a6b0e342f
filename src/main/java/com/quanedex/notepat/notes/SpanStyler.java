/*
 * Adds, removes and toggles one text format over a range of a Spannable. toggleStyle checks which
 * spans of the format the selection already holds: none means apply, an exact match means remove,
 * and a different value means remove and then reapply. removeStyle cuts matching spans out of the
 * range and restores the parts outside it as new spans.
 */
package com.quanedex.notepat.notes;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.util.Collection;

public class SpanStyler {

    /**
     * True when the format's value equals the default value for its style; in that case
     * toggleStyle skips applying it.
     */
    private boolean isSameStyle(TextFormat format) {
        TextFormat copy = TextFormat.createDefault(format);
        return (copy != null && TextUtils.equals(format.getParamValue(), copy.getParamValue()));
    }

    public void removeStyle(Spannable text, int start, int end, TextFormat format) {
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (span instanceof CharacterStyle && new TextFormat((CharacterStyle) span).equals(format)) {
                int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
                int spanFlags = text.getSpanFlags(span);
                CharacterStyle previousSpan = (CharacterStyle) span;
                TextFormat previousFormat = new TextFormat(previousSpan);
                text.removeSpan(span);

                // The piece before the range keeps its old flags, except when the range is empty.
                // Then exclusive edges are forced, so the leftover piece does not extend over text
                // inserted at that point.
                if (spanStart < start) {
                    if (start == end) {
                        spanFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                    }
                    applySpan(text, spanStart, start, previousFormat, spanFlags);
                }

                // The piece after the range always gets exclusive-start, inclusive-end edges.
                if (end < spanEnd) {
                    applySpan(text, end, spanEnd, previousFormat, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
    }

    void applySpan(Spannable text, int start, int end, TextFormat format, int spanFlags) {
        // Ranges outside the text are ignored instead of being passed to setSpan.
        if (start < 0 || end > text.length()) {
            return;
        }
        Object newSpan = format.getUnderlyingStyle();
        if (format.getUnderlyingStyle() instanceof CharacterStyle) {
            // Wrapping gives each use a distinct span object, so one style instance can be
            // attached to several ranges.
            newSpan = CharacterStyle.wrap((CharacterStyle) newSpan);
        }
        text.setSpan(newSpan, start, end, spanFlags);
    }

    public void addStyle(Spannable text, int start, int end, TextFormat format) {
        TextFormatSelection selection = new TextFormatSelection(text, start, end);
        toggleStyle(text, selection, format);
    }

    public void toggleStyle(Spannable text, TextFormatSelection selection, TextFormat format) {
        int start = selection.getStart(), end = selection.getEnd();
        Collection<?> spans = selection.spansOf(format);
        if (spans.isEmpty()) {
            //apply style
            if (!isSameStyle(format)) {
                applySpan(text, start, end, format, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } else {
            //this style is already applied to selection
            if (selection.matchesStyle(format)) {
                //turn off style
                removeStyle(text, start, end, format);
            } else {
                //overwrite style to this segment, needs first to cleanall segments
                //and apply new style
                removeStyle(text, start, end, format);
                applySpan(text, start, end, format, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
    }
}
