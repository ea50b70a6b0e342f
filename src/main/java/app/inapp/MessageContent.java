/*
 * One content item of a message: an optional action, null until set, and a map of translated text
 * resolved per locale through AppUtils.localizedValue.
 */
package app.inapp;

import app.support.AppUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageContent {
    private MessageAction action;
    private Map translations;

    public MessageContent() {
        this.translations = new HashMap();
    }

    public MessageAction getAction() {
        return this.action;
    }

    public String getLocalizedText(Locale locale) {
        return AppUtils.localizedValue(locale, this.translations);
    }

    public void setAction(MessageAction action) {
        this.action = action;
    }

    public void setTranslations(Map translations) {
        this.translations = translations;
    }
}
