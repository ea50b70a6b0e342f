/*
 * Turns a JSON array action string into an operation on an Activity and runs it. The first element
 * picks the kind. "int" with a second element "vw" opens the third element as a URL through an
 * ACTION_VIEW intent. "hlp" opens the help screen with an optional page id and auto-translate
 * flag. Any other kind or malformed JSON produces no action.
 */
package app.inapp;

import logging.Logger2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quanedex.notepat.ui.activities.HelpActivity;
import com.quanedex.notepat.utils.functional.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageAction {
    private final String targetUrl;

    public MessageAction(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    private Consumer helpAction(String pageId, boolean autoTranslate) {
        return activity -> ((Activity) activity).startActivity(HelpActivity.buildIntent((Activity) activity, pageId, autoTranslate));
    }

    private static Consumer viewUrlAction(String targetUrl) {
        return activity -> ((Activity) activity).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
    }

    public void execute(Activity activity, Logger2 logger) {
        Consumer action;
        try {
            // An empty or unparsable target does nothing. Exceptions from running the action, such
            // as no activity handling the URL, are logged and not rethrown.
            if (!TextUtils.isEmpty(this.targetUrl) && (action = parseAction(this.targetUrl, logger)) != null) {
                action.accept(activity);
            }
        } catch (Exception e) {
            if (logger != null)
                logger.log("[IAMBA] exe, " + e);
        }
    }

    /**
     * Returns null for unknown shapes. Example: ["hlp","faq",true] opens help page "faq"
     * translated, and ["int","x"] returns null.
     */
    protected Consumer parseAction(String actionJson, Logger2 logger) {
        try {
            JSONArray json = new JSONArray(actionJson);
            String rootNode = json.getString(0);
            if (TextUtils.equals("int", rootNode)) {
                if (TextUtils.equals("vw", json.getString(1))) {
                    return viewUrlAction(json.getString(2));
                }
            } else if (TextUtils.equals("hlp", rootNode)) {
                // Missing elements default to an empty page id and no auto-translation, so ["hlp"]
                // alone is accepted.
                return helpAction(json.optString(1, ""), json.optBoolean(2, false));
            }
        } catch (JSONException e) {
            if (logger != null) {
                logger.log("[IAMBA] prepAct, " + e);
            }
        }
        return null;
    }
}
