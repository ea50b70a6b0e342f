/*
 * Holds a note's formatting as one serialized markup string and converts between that string and
 * Android Spanned text through a lazily created FormatCodec. Equality and hashing depend only on
 * the serialized string. The codec is transient, so after deserialization it is rebuilt on first
 * use.
 */
package com.quanedex.notepat.notes;

import logging.Logger2;

import android.text.Editable;
import android.text.Spanned;

import org.json.JSONException;

import java.io.Serializable;
import java.util.Objects;

/**
 * Encapsulated format data for the {@link TextNote} allowing transformation between plain text
 * and text containing markup.
 */
public class TextFormatInfo implements Serializable {
    private static final long serialVersionUID = 12341234;

    /**
     * Serialized formatting of the text.
     */
    private final String formatsSerialized;

    /**
     * Transient, so it is null after deserialization; always reach it through getFormatter or
     * prepareFormatter.
     */
    private transient FormatCodec formatter;

    public TextFormatInfo(Spanned spanned) throws JSONException {
        formatsSerialized = getFormatter().toMarkup(spanned);
    }

    /**
     * Builds a default plain text {@link TextFormatInfo} object.
     */
    public TextFormatInfo() {
        formatsSerialized = getFormatter().getPlainText();
    }

    private FormatCodec getFormatter() {
        return prepareFormatter(null, null);
    }

    /**
     * Creates a SearchSpanSerializer when none exists. It then passes the logger and the threshold
     * to it only when each is non-null, so a null argument leaves the earlier setting in place.
     */
    private FormatCodec prepareFormatter(Logger2 logger, Long threshold) {
        if (formatter == null) {
            formatter = new SearchSpanSerializer();
        }
        if (formatter instanceof SearchSpanSerializer) {
            if (logger != null) {
                ((SearchSpanSerializer) formatter).setLogger(logger);
            }
            if (threshold != null) {
                ((SearchSpanSerializer) formatter).setThreshold(threshold);
            }
        }
        return formatter;
    }

    /**
     * Returns text in a markup representation suitable for persistence.
     */
    protected String getSerialized() {
        return formatsSerialized;
    }

    public boolean isPlainText() {
        // Reports plain text when the codec's isSupported check accepts the stored string.
        return getFormatter().isSupported(formatsSerialized);
    }

    protected boolean isUnchanged(Editable textInput) {
        // Serializes the live editor text with the same codec and compares the strings, so any
        // difference in the produced markup counts as a change.
        String textInputTransformed = getFormatter().toMarkup(textInput);
        return textInputTransformed.equals(formatsSerialized);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextFormatInfo that = (TextFormatInfo) o;
        return Objects.equals(formatsSerialized, that.formatsSerialized);
    }

    public Spanned toSpanned(String text, Logger2 logger, Long threshold) throws JSONException {
        // Configures the shared codec with the logger and threshold, then applies the stored
        // markup to the given plain text.
        return prepareFormatter(logger, threshold).fromMarkup(formatsSerialized, text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formatsSerialized);
    }
}
