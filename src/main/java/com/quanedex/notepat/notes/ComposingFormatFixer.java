package com.quanedex.notepat.notes;

import logging.Logger;

import android.text.Spannable;
import android.text.Spanned;
import android.view.inputmethod.BaseInputConnection;

import callbacks.SelectionListener;
import com.quanedex.notepat.utils.functional.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Composition seems to play tricks with formatting spans -
 * they seem to get adjusted by text commit insertion.
 * This class adjusts the spans after a text change, so that
 * the composing words don't get the spans reapplied to them by default.
 */
public class ComposingFormatFixer {

    private final Spannable text;
    private final SelectionListener listener;
    private final Logger logger;
    private final SpanStyler spanFormatter;

    public ComposingFormatFixer(Spannable text, SelectionListener listener, Logger logger) {
        this.text = text;
        this.listener = listener;
        this.logger = logger;
        this.spanFormatter = new SpanStyler();
    }

    /**
     * The new start is the current composing start; the end is the old start plus the change
     * length. Example: old range 5..9 and offset 3 give end 8. With no composing span (-1), the
     * old start is kept.
     */
    private TextRange shiftComposingRange(final int txtOffset, TextRange from) {
        TextRange shifted = new TextRange(BaseInputConnection.getComposingSpanStart(text), from.start + txtOffset);
        if (shifted.isUnset()) {
            shifted.start = from.start;      // just take that from before change
        }
        return shifted;
    }

    private List getSpansInRange(TextRange from, TextRange composing) {
        // spans from the new composing start to the end of the composing range before the change
        TextFormatSelection sel = new TextFormatSelection(text, composing.start, from.end);
        List spans = sel.getSpans();
        return spans;
    }

    /**
     * Returns an empty list when either bound is negative, so callers need no null check.
     */
    private List collectFormats(final TextRange from) {
        List frmts = new ArrayList();
        if (from.start >= 0 && from.end >= 0) {
            TextFormatSelection sel = new TextFormatSelection(text, from.start, from.end);
            frmts = sel.getSpans();
        }
        return frmts;
    }

    /**
     * Strips each listed style from the whole composing range. Returns true if the list was
     * non-empty.
     */
    private boolean applyFormats(final TextRange composing, List spans) {
        boolean applied = false;
        for (TextFormatPosition fmt : (List<TextFormatPosition>) spans) {
            spanFormatter.removeStyle(text, composing.start, composing.end, fmt.getStyle());
            applied = true;
        }
        return applied;
    }

    /**
     * Reapplies fmt from max(fmt start, composing start). The end moves to the composing end only
     * when the span ended exactly at the old composing end, and either grows at its end or the
     * composing range now ends before the old end.
     */
    private void fixFormat(TextFormatPosition fmt, final TextRange sl, final Spannable text,
                           final TextRange composing) {
        // spans with an inclusive end grow with text inserted at their end
        boolean includeE = TextFormatSelection.hasFlag(
                Spanned.SPAN_INCLUSIVE_INCLUSIVE, fmt.getFlags()) ||
                TextFormatSelection.hasFlag(
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE, fmt.getFlags());

        boolean eqDataR = (fmt.getEnd() == sl.end);

        if (fmt.getStart() <= composing.end) {     // to exclude processing fmt with st >= current composing end
            // 1 when the new composing end lies before the old one.
            int stOff = composing.end < sl.end ? 1 : 0;
            int end = (!eqDataR || !includeE && stOff == 0) ? fmt.getEnd() : composing.end;
            int regStart = Math.max(fmt.getStart(), composing.start);
            spanFormatter.addStyle(text, regStart, end, fmt.getStyle());
        }
    }

    /**
     * Runs {@code fn} on the text and reapplies the formats that were set over
     * the composing range before the change.
     *
     * @param composing composing range of the text prior to running {@code fn}
     * @param fn text update action
     * @param txtOffset length of the change, used to find the new composing range
     * @return the result of {@code fn}
     */
    public Object fixFormats(TextRange composing, Function fn, final int txtOffset) {
        List frmts = new ArrayList();
        try {
            frmts = collectFormats(composing);
        }
        catch (Exception e) {
            logger.log("[TeFoFi] fixFrmts(1), " + e);
        }
        // fn runs outside the try, so its exceptions reach the caller; formatting failures before
        // and after it are only logged.
        final Object fnRslt = fn.apply(text);

        try {
            // composing range after the change
            TextRange cmpsOld = composing;
            composing = shiftComposingRange(txtOffset, cmpsOld);
            // Skips a range with a negative bound other than -1, and skips when no formats were
            // collected.
            if ((composing.isUnset() || composing.isSet()) &&
                    frmts.size() > 0) {
                // by default don't apply any styles in area of characters currently
                // being commited as they might be a part of a composing word
                List deleted = getSpansInRange(cmpsOld, composing);
                // Removal must come before reapplying, or it would erase the reapplied spans.
                boolean changed = applyFormats(composing, deleted);

                for (TextFormatPosition fmt : (List<TextFormatPosition>) frmts) {
                    fixFormat(fmt, cmpsOld, text, composing);
                }

                // The listener fires only after something was removed, with the new composing
                // start and the old composing end.
                if (changed && listener != null) {
                    listener.onSelectionChanged(composing.start, cmpsOld.end);
                }
            }
        }
        catch (Exception e) {
            logger.log("[TeFoFi] fixFrmts(2), " + e);
        }

        return fnRslt;
    }

    /**
     * The current composing span serves as the range before the change.
     */
    public Object fixComposing(Function fn, int txtOffset) {
        final TextRange composing = new TextRange(BaseInputConnection.getComposingSpanStart(text),
                BaseInputConnection.getComposingSpanEnd(text));
        return fixFormats(composing, fn, txtOffset);
    }

    public static class TextRange {
        int start;
        int end;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * -1 is what getComposingSpanStart/End return when there is no composing span.
         */
        boolean isUnset() {
            return (this.start == -1 || this.end == -1);
        }

        boolean isSet() {
            return (this.start >= 0 && this.end >= 0);
        }
    }

}
