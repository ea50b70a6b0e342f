/*
 * Masks note content in log strings with the text xxx. stripTitle and stripPreview rewrite the
 * quoted JSON value of the title or preview key, and stripHtml replaces every &<...>& span that
 * wrapHtml produces.
 */
package app.analytics.logging;

import com.quanedex.notepat.notes.NoteMetadata;

public abstract class NoteTextSanitizer {

    static String mask = "xxx";
    static String htmlPattern = "&<.*?>&";

    public static String stripPreview(String input) {
        return replaceAll(input,
                String.format("\"%s\":\".*?\"", NoteMetadata.JsonKey.TEXT_PREVIEW.getJsonKey()),
                String.format("\"%s\":\"%s\"", NoteMetadata.JsonKey.TEXT_PREVIEW.getJsonKey(), mask));
    }

    public static String stripHtml(String input) {
        return replacePattern(input, htmlPattern);
    }

    public static String stripTitle(String input) {
        return replaceAll(input,
                String.format("\"%s\":\".*?\"", NoteMetadata.JsonKey.TITLE.getJsonKey()),
                String.format("\"%s\":\"%s\"", NoteMetadata.JsonKey.TITLE.getJsonKey(), mask));
    }

    static String replacePattern(String input, String pattern) {
        return replaceAll(input, pattern, mask);
    }

    static String replaceAll(String input, String replacePattern, String replaceMask) {
        // The pattern is a regular expression, and a null input throws NullPointerException here.
        return input.replaceAll(replacePattern, replaceMask);
    }

    public static String wrapHtml(String input) {
        return String.format("&<%s>&", input);
    }
}
