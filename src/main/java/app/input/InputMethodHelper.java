package app.input;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

/**
 * Reads which keyboard (input method) the user has selected and the language it types in.
 */
public class InputMethodHelper {

    /** The id of the default input method, e.g. "com.example.keyboard/.KeyboardService"; "" when unknown. */
    public String getInputMethod(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return id == null ? "" : id;
    }

    /** The language of the current keyboard subtype, e.g. "en-US"; "" when unknown. */
    public String getInputLanguage(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subtype = manager == null ? null : manager.getCurrentInputMethodSubtype();
        if (subtype == null) {
            return "";
        }
        String language = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? subtype.getLanguageTag() : "";
        if (language == null || language.isEmpty()) {
            language = subtype.getLocale();
        }
        return language == null ? "" : language;
    }
}
