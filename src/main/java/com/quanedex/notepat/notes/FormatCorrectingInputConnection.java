/*
 * Wraps the keyboard's input connection so that every commit and every composing update runs
 * through a ComposingFormatFixer built on the editor's text. Each override passes the parent call
 * to the fixer as a callback, together with the length of the inserted text. The override then
 * returns the fixer's result as its boolean answer. A static check reads a config value to decide
 * whether this wrapping should be used at all.
 */
package com.quanedex.notepat.notes;

import app.config.ConfigSource;
import app.core.AppComponents;
import logging.Logger;
import callbacks.SelectionListener;

import android.content.Context;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.views.NoteEditText;

/**
 * Wraps an {@link InputConnection} so that committed and composing text
 * pass through a {@link ComposingFormatFixer}.
 */
public class FormatCorrectingInputConnection extends InputConnectionWrapper {

    private final Logger logger;
    private ComposingFormatFixer corrector;

    public FormatCorrectingInputConnection(InputConnection target, NoteEditText editText,
                                           SelectionListener editRunner, Logger logger) {
        // Passing true lets the wrapped target be replaced later through setTarget.
        super(target, true);
        this.logger = logger;
        // One fixer is built per connection, from the editor's text at construction time, the
        // selection listener and the logger.
        corrector = new ComposingFormatFixer(editText.getText(), editRunner, logger);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // The parent commit runs inside the fixer's callback; the cast requires fixComposing to
        // return a Boolean.
        return (Boolean) corrector.fixComposing(editable -> {
            return super.commitText(text, newCursorPosition);
        }, text.length());
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // The same pattern as commitText, applied to composing updates, with the composing text's
        // length passed along.
        return (Boolean) corrector.fixComposing(editable -> {
            return super.setComposingText(text, newCursorPosition);
        }, text.length());
    }

    public static boolean shouldFixComposition(ConfigSource appConfig, Context context) {
        int intVal = (int) appConfig.getLong(AppConfigParam.FIX_COMPOSITION_SPANS);
        // The value is read as a FixFlag ordinal: 0 gives false, 1 gives true, and 2 depends on
        // the format bar; negatives and values of 3 or more also give false.
        if (intVal >= 0) {
            try {
                if (intVal < FixFlag.values().length) {
                    FixFlag flag = FixFlag.values()[intVal];
                    if (flag == FixFlag.ONLY_WHEN_FORMAT_BAR_ENABLED) {
                        return FormatBarFragment.isFormatBarEnabled(context.getApplicationContext());
                    }
                    if (flag == FixFlag.USE_ALWAYS) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any failure, for example in the format bar check, is only logged to the data
                // cache, and the method falls through to false.
                AppComponents.getInstance(context).getDataCache().log("[FoCoInCo] shFixBeUsed, " + e);
            }
        }
        return false;
    }

    /**
     * The order of these constants matters because the config value indexes them by position.
     */
    public static enum FixFlag { NO_FIX, USE_ALWAYS, ONLY_WHEN_FORMAT_BAR_ENABLED }
}
