/*
 * Uses a remote config number and the active keyboard to decide whether text fields need extra IME
 * settings, then applies them. needsFix decides whether the work is needed, and applyToView reads
 * the same config number to choose which settings to set.
 */
package com.quanedex.notepat.customfixes;

import app.input.InputMethodHelper;

import app.config.ConfigSource;
import app.core.AppComponents;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quanedex.notepat.settings.AppConfigParam;

public class DisableGrammarlyFix {

    public enum FixFlag {
        NO_FIX,
        IME_OPTIONS,
        PRIVATE_IME_OPTIONS
    }

    private final ConfigSource appConfig;
    private final InputMethodHelper inputMethodInfo;
    private final Context context;

    public DisableGrammarlyFix(Context context) {
        this.appConfig = AppComponents.getInstance(context).getAdConfig();
        this.inputMethodInfo = AppComponents.getInstance(context).getInputMethodHelper();
        this.context = context;
    }

    public void applyToView(TextView textView) {
        // The personalized-learning flag exists from API 26 (O), hence the version check; it is
        // OR-ed in so the view's existing IME options are kept.
        if (isFlagSet(FixFlag.IME_OPTIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textView.setImeOptions(textView.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
        if (isFlagSet(FixFlag.PRIVATE_IME_OPTIONS)) {
            textView.setPrivateImeOptions("disableSpellCheck=true");
        }
    }

    public boolean isHoneyboardEnglish() {
        String language = inputMethodInfo.getInputLanguage(context);
        // The prefix match accepts any English variant, such as en or en_US, and a null or empty
        // language yields false.
        boolean isEnglish = !TextUtils.isEmpty(language) && language.startsWith("en");
        String keyboardName = inputMethodInfo.getInputMethod(context);
        return !TextUtils.isEmpty(keyboardName) &&
                keyboardName.toLowerCase().contains("honeyboard") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                isEnglish;
    }

    public boolean isFlagSet(FixFlag flag) {
        // Each constant's ordinal is used as a bit mask. Config 3 sets IME_OPTIONS (1) and
        // PRIVATE_IME_OPTIONS (2), config 2 sets only the latter, and NO_FIX (0) never tests true.
        // Reordering the constants changes the bits.
        return (appConfig.getLong(AppConfigParam.FIX_GRAMMARLY) & flag.ordinal()) > 0;
    }

    public boolean needsFix() {
        // Any nonzero config value counts as enabled, but only for Honeyboard with English input
        // on API 31 (S) and up.
        return appConfig.getLong(AppConfigParam.FIX_GRAMMARLY) != FixFlag.NO_FIX.ordinal() &&
                isHoneyboardEnglish();
    }
}
