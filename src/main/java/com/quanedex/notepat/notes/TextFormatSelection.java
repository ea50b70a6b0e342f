/*
 * Snapshots the character-style spans over a text range once, in the constructor, and answers
 * questions about them: which spans share a style kind, the merged ranges they cover, whether one
 * range covers the whole selection, and which parameter values occur. Range math goes through
 * toRanges and mergeOverlapping, so adjacent or overlapping spans of one kind count as a single
 * range. With an empty range (a cursor), only spans that would grow over text typed at the cursor
 * are kept. Later edits to the text are not reflected in a built instance.
 */
package com.quanedex.notepat.notes;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds information about formatting spans in given text range.
 * This data structure depends on {@link TextFormat}
 */
public class TextFormatSelection {
    private final int start;
    private final int end;
    private final List<TextFormatPosition> spans;

    public TextFormatSelection(Spanned text, int start, int end) {
        this.start = start;
        this.end = end;
        this.spans = collectSpans(text, start, end);
    }

    /**
     * Returns null for an empty list; otherwise the smallest start and largest end, with any gaps
     * included. Example: spans 2..5 and 8..10 give (2,10).
     */
    public static Pair<Integer, Integer> unionRange(List<TextFormatPosition> spans) {
        int minStart = Integer.MAX_VALUE;
        int maxEnd = Integer.MIN_VALUE;
        if (spans.size() > 0)  {
            for (Pair<Integer, Integer> range : toRanges(spans)) {
                minStart = Math.min(minStart, range.first);
                maxEnd = Math.max(maxEnd, range.second);
            }
            return Pair.create(minStart, maxEnd);
        }
        return null;
    }

    /**
     * True only when every bit of flag is set in value, so a multi-bit mode such as
     * SPAN_INCLUSIVE_INCLUSIVE must match all of its bits.
     */
    public static boolean hasFlag(int flag, int value) {
        return (flag & value) == flag;
    }

    /**
     * Sorts the given list in place by start, then sweeps it, growing dst while the next range
     * overlaps or touches it. Example: (7,9),(1,3),(3,5) sorts to (1,3),(3,5),(7,9) and merges to
     * (1,5),(7,9). The first pass compares dst with itself and leaves it as it is.
     */
    static List<Pair<Integer, Integer>> mergeOverlapping(List<Pair<Integer, Integer>> ranges) {
        List<Pair<Integer, Integer>> merged = new ArrayList<>();
        if (ranges != null && ranges.size() > 0) {
            Collections.sort(ranges, (o1, o2) ->
                    (int) Math.signum(o1.first - o2.first));
            Pair<Integer, Integer> dst = ranges.iterator().next();
            for (Pair<Integer, Integer> src : ranges) {
                final boolean aIBTB = (dst.first <= src.first && src.first <= dst.second);
                final boolean bIBTB = (dst.first <= src.second && src.second <= dst.second);
                final boolean ABTB = (src.first < dst.first && dst.second < src.second);
                if (aIBTB || bIBTB || ABTB) {
                    dst = Pair.create(Math.min(dst.first, src.first), Math.max(dst.second, src.second));
                }
                else {
                    merged.add(dst);
                    dst = src;
                }
            }

            merged.add(dst);
        }
        return merged;
    }

    static List<Pair<Integer, Integer>> toRanges(List<TextFormatPosition> spans) {
        List<Pair<Integer, Integer>> rangesList = new ArrayList<>();
        for (TextFormatPosition txt : spans) {
            int spanStart = txt.getStart();
            int spanEnd = txt.getEnd();
            Pair<Integer, Integer> p = Pair.create(spanStart, spanEnd);
            rangesList.add(p);
        }
        List<Pair<Integer, Integer>> merged = mergeOverlapping(rangesList);
        return merged;
    }

    public List<TextFormatPosition> spansOf(final TextFormat style) {
        List<TextFormatPosition> matches = new ArrayList<>();
        for (TextFormatPosition txtPos : this.spans) {
            if (txtPos.getStyle() != null &&
                    txtPos.getStyle().equals(style)) {
                matches.add(txtPos);
            }
        }
        return matches;
    }

    /**
     * Composing spans are skipped, and spans that are not CharacterStyle are dropped. With a
     * non-empty range, every span returned by getSpans is kept. At a cursor, for example at 5, a
     * bold 2..5 span flagged EXCLUSIVE_INCLUSIVE is kept because it would extend over typed text,
     * while the same span flagged EXCLUSIVE_EXCLUSIVE is dropped.
     */
    List<TextFormatPosition> collectSpans(final Spanned text, int start, int end) {
        int span_flag, span_end, span_start;
        List<TextFormatPosition> result = new ArrayList<>();
        for (Object span : text.getSpans(start, end, Object.class)) {
            span_flag = text.getSpanFlags(span);
            if (hasFlag(Spanned.SPAN_COMPOSING, span_flag)) {
                // span_composing == 256
                continue;
            }
            span_end = text.getSpanEnd(span);
            span_start = text.getSpanStart(span);
            boolean include_e = (hasFlag(Spanned.SPAN_EXCLUSIVE_INCLUSIVE, span_flag) || hasFlag(Spanned.SPAN_INCLUSIVE_INCLUSIVE, span_flag));
            boolean include_s = (hasFlag(Spanned.SPAN_INCLUSIVE_EXCLUSIVE, span_flag) || hasFlag(Spanned.SPAN_INCLUSIVE_INCLUSIVE, span_flag));

            // with an empty selection, only the styles which would extend over
            // text typed at the cursor position are delivered
            boolean insrtS = (start != end) ||
                    (include_e && span_end == start ||    // span ends at the cursor and grows at its end
                            include_s && span_start == end || // span starts at the cursor and grows at its start
                            (span_start < start && end < span_end));

            if (insrtS) {
                if (span instanceof CharacterStyle) {
                    TextFormat textFormat = new TextFormat((CharacterStyle) span);
                    TextFormatPosition formatPosition = new TextFormatPosition(span_start, span_end, textFormat);
                    formatPosition.setFlags(span_flag);
                    result.add(formatPosition);
                }
            }
        }

        return result;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * Groups parameter values by style kind. Example: red and blue foreground spans give one key
     * whose set holds both values, which callers treat as mixed.
     */
    public Map<TextFormat, Set<String>> styleValues() {
        Map<TextFormat, Set<String>> styles = new HashMap<>();

        for (TextFormatPosition style : this.spans) {
            final TextFormat baseStyle = style.getStyle();
            if (baseStyle != null) {
                Set<String> vals = styles.get(baseStyle);
                if (vals == null) {
                    vals = new HashSet<>();
                }
                vals.add(baseStyle.getParamValue());
                styles.put(baseStyle, vals);
            }
        }

        return styles;
    }

    public Pair<Integer, Integer> rangeOf(TextFormat style) {
        return unionRange(spansOf(style));
    }

    public int getStart() {
        return this.start;
    }

    public Set<String> valuesOf(final TextFormat style) {
        Set<String> values = new HashSet<>();
        for (TextFormatPosition knownStyle : spansOf(style)) {
            if (knownStyle.getStyle() != null) {
                values.add(knownStyle.getStyle().getParamValue());
            }
        }
        return values;
    }

    public List<TextFormatPosition> getSpans() {
        return this.spans;
    }

    /**
     * True only when the spans of this kind merge into exactly one range containing start..end.
     * Example: bold 0..4 and 4..9 merge to 0..9 and cover 2..6, while 0..3 and 5..9 stay two
     * ranges and return false.
     */
    public boolean coversSelection(final TextFormat style) {
        List<Pair<Integer, Integer>> ranges = rangesOf(style);
        if (ranges.size() == 1) {
            Pair<Integer, Integer> rng0 = ranges.get(0);
            if (rng0.first <= start && end <= rng0.second) {
                return true;
            }
        }
        return false;
    }

    public List<Pair<Integer, Integer>> rangesOf(final TextFormat style) {
        List<TextFormatPosition> alike = spansOf(style);
        return toRanges(alike);
    }

    /**
     * Like rangesOf, but keeps only spans whose parameter value equals valDef before merging.
     */
    public List<Pair<Integer, Integer>> rangesWithValue(final TextFormat style, final String valDef) {
        List<Pair<Integer, Integer>> rangeList = new ArrayList<>();
        TextFormat otherStyle;
        String otherStyleVal;

        for (TextFormatPosition existingStyle : this.spans) {
            otherStyle = existingStyle.getStyle();
            if (otherStyle.equals(style)) {
                otherStyleVal = existingStyle.getStyle().getParamValue();
                if (otherStyleVal.equals(valDef)) {
                    int spanStart = existingStyle.getStart();
                    int spanEnd = existingStyle.getEnd();
                    rangeList.add(Pair.create(spanStart, spanEnd));
                }
            }
        }

        return mergeOverlapping(rangeList);
    }

    /**
     * When the kind has a default format, the result is true if any span of the kind exists and
     * the given style's value equals the default's value (for size spans, "18" also counts as
     * equal). When there is no default, one range must cover the selection and exactly one value
     * must occur.
     */
    public boolean matchesStyle(final TextFormat style) {
        TextFormat dfltTxtFrmt = TextFormat.createDefault(style);
        Set<String> curStyles = valuesOf(style);

        if (dfltTxtFrmt != null) {
            boolean eq = TextUtils.equals(style.getParamValue(),
                                          dfltTxtFrmt.getParamValue());

            if (style.getUnderlyingStyle() instanceof AbsoluteSizeSpan) {
                eq |= style.getParamValue().equals(String.valueOf(18));
            }
            return curStyles.size() > 0 && eq;
        }
        else {
            boolean eq = curStyles.size() == 1;
            return coversSelection(style) && eq;
        }
    }

    @Override
    public String toString() {
        return String.format("[TextFormatSelection] st=%d en=%d txtFrmtPos=[%s]", this.start, this.end, TextUtils.join(",", this.spans));
    }
}
