/*
 * Converts between styled Spanned text and a markup string, and reports which formats are
 * supported.
 */
package com.quanedex.notepat.notes;

import android.text.Spanned;

public interface FormatCodec {

    String getPlainText();

    String toMarkup(Spanned spannedContent);

    Spanned fromMarkup(String text, String markup);

    boolean isSupported(String format);
}
