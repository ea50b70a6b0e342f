/*
 * Converts styled text to a JSON array with one object per span, and back. Each object holds a
 * type code under "c", start "s", end "e" and flags "f". Where needed, it also holds a color "co",
 * style "sl" or size "sz". Supported types are background and foreground color, strikethrough,
 * underline, style and absolute size, and wrapped CharacterStyles are resolved to the span they
 * wrap. Decoding starts from the plain text and replays each object as a span. Exceptions in
 * either direction are rethrown unchecked.
 */
package com.quanedex.notepat.notes;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpanJsonCodec implements FormatCodec {

    /**
     * Only the first matching type writes an attribute, and strikethrough and underline carry
     * none. Wrappers recurse into their underlying style. The check against the span itself stops
     * a style that returns itself from recursing forever.
     */
    private void writeAttributes(JSONObject json, Object span) throws JSONException {
        if (span instanceof StyleSpan) {
            json.put("sl", ((StyleSpan) span).getStyle());
        } else if (span instanceof BackgroundColorSpan) {
            json.put("co", ((BackgroundColorSpan) span).getBackgroundColor());
        } else if (span instanceof ForegroundColorSpan) {
            json.put("co", ((ForegroundColorSpan) span).getForegroundColor());
        } else if (span instanceof AbsoluteSizeSpan) {
            json.put("sz", ((AbsoluteSizeSpan) span).getSize());
        } else if (span instanceof CharacterStyle) {
            CharacterStyle underlying = ((CharacterStyle) span).getUnderlying();
            if (underlying != null && span != underlying) {
                writeAttributes(json, underlying);
            }
        }
    }

    /**
     * An unknown or empty code, or a code missing its attribute, yields null.
     */
    private Object spanFromJson(JSONObject json) throws JSONException {
        Object span = null;
        String name = json.optString("c", "");
        if (!TextUtils.isEmpty(name)) {
            switch (name) {
                case "bc":
                    if (json.has("co")) {
                        span = new BackgroundColorSpan(json.getInt("co"));
                    }
                    break;
                case "st":
                    span = new StrikethroughSpan();
                    break;
                case "u":
                    span = new UnderlineSpan();
                    break;
                case "ss":
                    if (json.has("sl")) {
                        span = new StyleSpan(json.getInt("sl"));
                    }
                    break;
                case "fc":
                    if (json.has("co")) {
                        span = new ForegroundColorSpan(json.getInt("co"));
                    }
                    break;
                case "as":
                    if (json.has("sz")) {
                        // The true argument makes the size be read back as device-independent
                        // pixels.
                        span = new AbsoluteSizeSpan(json.getInt("sz"), true);
                    }
                    break;
            }
        }
        return span;
    }

    /**
     * Uses the same codes as spanFromJson; for example, a wrapped UnderlineSpan maps to "u". Other
     * span types yield null and are left out of the markup.
     */
    private String spanTypeCode(Object span) {
        String code = null;
        if (span instanceof BackgroundColorSpan) {
            code = "bc";
        } else if (span instanceof StrikethroughSpan) {
            code = "st";
        } else if (span instanceof UnderlineSpan) {
            code = "u";
        } else if (span instanceof StyleSpan) {
            code = "ss";
        } else if (span instanceof ForegroundColorSpan) {
            code = "fc";
        } else if (span instanceof AbsoluteSizeSpan) {
            code = "as";
        } else if (span instanceof CharacterStyle) {
            CharacterStyle wrapped = ((CharacterStyle) span);
            CharacterStyle underlying = wrapped.getUnderlying();
            if (underlying != null && underlying != span) {
                return spanTypeCode(underlying);
            }
        }
        return code;
    }

    /**
     * Returns null for spans that are not stored or have no type code, so toMarkup skips them. For
     * example, an underline over characters 2 to 5 with flags 33 becomes an object with c "u", s
     * 2, e 5, f 33.
     */
    private JSONObject spanToJson(Object span, Spanned src) {
        try {
            final int flags = src.getSpanFlags(span);
            // spans carrying these flags are not stored
            if (TextFormatSelection.hasFlag(Spanned.SPAN_COMPOSING, flags)) {
                return null;
            }
            if (TextFormatSelection.hasFlag(16777216, flags)) {
                return null;
            }
            final String code = spanTypeCode(span);
            if (TextUtils.isEmpty(code)) {
                return null;
            }
            JSONObject json = new JSONObject();
            final int start = src.getSpanStart(span), end = src.getSpanEnd(span);
            json.put("c", code);
            json.put("s", start);
            json.put("e", end);
            json.put("f", flags);
            writeAttributes(json, span);
            return json;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Flags are replayed as stored, so each span keeps its original inclusive or exclusive edges.
     */
    private void applySpanFromJson(JSONObject json, SpannableString dst) throws JSONException {
        final Object span = spanFromJson(json);
        dst.setSpan(span, json.getInt("s"), json.getInt("e"), json.getInt("f"));
    }

    /**
     * An empty JSON array, used as the markup whenever none is given.
     */
    @Override
    public String getPlainText() {
        return "[]";
    }

    @Override
    public String toMarkup(Spanned src) {
        JSONArray json = new JSONArray();
        if (src != null) {
            // Every span attached to the text is visited, not just styling ones; unsupported kinds
            // drop out in spanToJson.
            for (Object span : src.getSpans(0, src.length(), Object.class)) {
                JSONObject spanJson = spanToJson(span, src);
                if (spanJson != null) {
                    json.put(spanJson);
                }
            }
        }
        return json.toString();
    }

    @Override
    public Spanned fromMarkup(String markup, String plainText) {
        try {
            // Null text becomes empty and empty markup becomes "[]", so a missing value decodes to
            // unstyled text rather than failing to parse.
            if (plainText == null) {
                plainText = "";
            }
            if (TextUtils.isEmpty(markup)) {
                markup = getPlainText();
            }
            SpannableString ss = new SpannableString(plainText);
            JSONArray json = new JSONArray(markup);
            for (int i = 0; i < json.length(); i++) {
                applySpanFromJson(json.getJSONObject(i), ss);
            }
            return ss;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isSupported(String markup) {
        // True only for null, an empty string or exactly "[]", that is, markup carrying no spans.
        return TextUtils.isEmpty(markup) || markup.equals(getPlainText());
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
