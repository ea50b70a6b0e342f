/*
 * Decodes span markup the same way as its parent, but when the raw markup reaches a length
 * threshold it rebuilds the spans as merged ranges. For every style and value found across the
 * decoded text, it applies one span per range onto a fresh copy of the plain text. Any exception
 * during the rebuild falls back to the parent's decoded result.
 */
package com.quanedex.notepat.notes;

import logging.Logger;

import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchSpanSerializer extends SpanJsonCodec {
    /**
     * Threshold is measured in characters of raw markup; setting it to null turns the rebuild off.
     */
    public static final Long DEFAULT_THRESHOLD = 5000L;
    SpanStyler spanStyler = new SpanStyler();
    private Logger logger;
    private Long threshold = DEFAULT_THRESHOLD;

    @Override
    public Spanned fromMarkup(String spansRaw, String text) {
        Spanned base = super.fromMarkup(spansRaw, text);
        try {
            // With the default of 5000, markup of 4999 characters is returned as decoded, while
            // 5000 or more is rebuilt.
            if (threshold != null && (spansRaw != null) && spansRaw.length() >= threshold) {
                TextFormatSelection textSelection = new TextFormatSelection(base, 0, base.length());
                Map<TextFormat, Set<String>> styleValues = textSelection.styleValues();
                SpannableString normalized = new SpannableString(text);
                for (TextFormat style : styleValues.keySet()) {
                    Set<String> values = styleValues.get(style);
                    if (values == null || values.isEmpty()) {
                        continue;
                    }
                    for (String value : values) {
                        List<Pair<Integer, Integer>> ranges = textSelection.rangesWithValue(style, value);
                        // Each value becomes its own TextFormat, so ranges of the same style with
                        // different values get separate spans.
                        TextFormat normalizedStyle = new TextFormat(style, value);
                        for (Pair<Integer, Integer> range : ranges) {
                            spanStyler.addStyle(
                                    normalized,
                                    range.first,
                                    range.second, normalizedStyle);
                        }
                    }
                }
                if (logger != null) {
                    logger.log("[JsMeRaSpSe] deserialize, " +
                            spansRaw.length() +
                            " -> mrgd rngs");
                }
                return normalized;
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log("[JsMeRaSpSe] deserialize, " + e);
            }
        }
        return base;
    }

    void setLogger(Logger logger) {
        this.logger = logger;
    }

    void setThreshold(Long threshold) {
        this.threshold = threshold;
    }
}
