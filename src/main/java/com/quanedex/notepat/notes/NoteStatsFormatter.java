/*
 * Fills a caller-supplied format string with statistics about a note's text as currently shown in
 * a TextView. With a checklist, it reports the item count followed by edit time, creation time and
 * timestamp. Without one, it reports words, lines, characters and non-whitespace characters before
 * those same three values. The text is captured once in the constructor, so later edits in the
 * view are not reflected.
 */
package com.quanedex.notepat.notes;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import app.support.AppUtils;

import com.quanedex.notepat.notes.checklist.Checklist;

public class NoteStatsFormatter {
    private final TextNote note;
    private final String text;
    private final String fullStatsRawFormat;
    private final Checklist checklist;
    private final String statsChecklistRawFormat;

    public NoteStatsFormatter(TextNote note, TextView textView, String fullStatsRawFormat, Checklist checklist, String statsChecklistRawFormat) {
        this.note = note;
        this.text = textView.getText().toString();
        this.fullStatsRawFormat = fullStatsRawFormat;
        this.checklist = checklist;
        this.statsChecklistRawFormat = statsChecklistRawFormat;
    }

    private int countCharacters() {
        if (!TextUtils.isEmpty(text)) {
            // Newlines are not counted as characters; for example, "ab\ncd" gives 4.
            return text.replaceAll("\\n", "").length();
        }
        return 0;
    }

    private int countNonWhitespace() {
        if (!TextUtils.isEmpty(text)) {
            return text.replaceAll("\\s", "").length();
        }
        return 0;

    }

    private String formatChecklistStats(Context context) {
        return String.format(statsChecklistRawFormat,
                getChecklistItemCount(),
                AppUtils.formatDateTime(context, note.getLastEditTime()),
                AppUtils.formatDateTime(context, note.getCreationTime()),
                note.getTimestamp());
    }

    private int getChecklistItemCount() {
        return checklist == null ? -1 : checklist.size();
    }

    private int countLines() {
        if (!TextUtils.isEmpty(text)) {
            // Counts newlines and adds one, so "a\nb\n" gives 3 lines and any non-empty text has
            // at least one line.
            return text.replaceAll("[^\\n]", "").length() + 1;
        } else {
            return 0;
        }
    }

    private String formatFullStats(Context context) {
        return String.format(fullStatsRawFormat,
                countWords(),
                countLines(),
                countCharacters(),
                countNonWhitespace(),
                AppUtils.formatDateTime(context, note.getLastEditTime()),
                AppUtils.formatDateTime(context, note.getCreationTime()),
                note.getTimestamp());
    }

    /**
     * Text made only of non-word characters counts as zero words. Otherwise the text is split on
     * runs of non-word characters that lie between word boundaries. For example, "hi, there you"
     * splits into 3 words.
     */
    private int countWords() {
        if (!TextUtils.isEmpty(text) && !text.replaceAll("\\W", "").isEmpty()) {
            String trimmed = text;
            return trimmed.split("\\b\\W+\\b").length;
        } else {
            return 0;
        }
    }

    public String formatStats(Context context) {
        if (checklist != null) {
            return formatChecklistStats(context);
        } else {
            return formatFullStats(context);
        }
    }
}
