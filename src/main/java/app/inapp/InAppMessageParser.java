/*
 * Parses in-app message JSON with org.json. parseFormVersion and parseInAppArray read the
 * top-level "fv" and "iams" from a string. parseMessage turns one element of that array into a
 * MessageConfig, using parseButtons and parseAction for its "btns" entries. Malformed input makes
 * the public methods return null instead of throwing.
 */
package app.inapp;

import app.support.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InAppMessageParser {
    public static String parseFormVersion(String jsonString) {
        try {
            var root = new JSONObject(jsonString);
            return root.getString("fv");
        } catch (Exception ex) {
            return null;
        }
    }

    public static JSONArray parseInAppArray(String metadataJsonString) {
        try {
            var metadata = new JSONObject(metadataJsonString);
            var messagesArray = metadata.getJSONArray("iams");
            return messagesArray;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The keys id, titles, texts and maxrd are required: a missing one throws, and the whole
     * message becomes null. The keys blkbl, tlbr, url, btns and wait are optional.
     */
    public static MessageConfig parseMessage(JSONObject json) {
        try {
            var id = json.getString("id");
            var titles = AppUtils.parseLocalizedStrings(json.getJSONObject("titles"));
            var bodies = AppUtils.parseLocalizedStrings(json.getJSONObject("texts"));
            var maxReadCount = json.getInt("maxrd");
            var isDisabled = json.optBoolean("blkbl", false);
            var isDismissible = json.optBoolean("tlbr", false);

            var messageConfig = new MessageConfig(id);
            messageConfig.setLocalizedTitles(titles);
            messageConfig.setLocalizedBodies(bodies);
            messageConfig.setMaxReadCount(maxReadCount);
            messageConfig.setEnabled(isDisabled);
            messageConfig.setDismissible(isDismissible);

            // Checking has() first means an absent url leaves the target URL unset, rather than
            // set to optString's empty default.
            if (json.has("url")) {
                messageConfig.setTargetUrl(json.optString("url"));
            }

            var buttons = parseButtons(json.optJSONArray("btns"));
            messageConfig.setContents(buttons);

            // optLong gives 0 when "wait" is missing.
            var cooldown = json.optLong("wait");
            messageConfig.setCooldownSeconds(cooldown);

            return messageConfig;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null array gives an empty list. An error partway through is swallowed and keeps the
     * buttons already parsed; for example, a non-object at index 2 returns the first two buttons.
     */
    private static List<MessageContent> parseButtons(JSONArray json) {
        var buttons = new ArrayList<MessageContent>();

        if (json != null) {
            try {
                for (int k = 0; k < json.length(); k++) {
                    var btnObject = json.getJSONObject(k);
                    var content = new MessageContent();

                    var localizedTexts = btnObject.optJSONObject("texts");
                    if (localizedTexts != null) {
                        var locStrings = AppUtils.parseLocalizedStrings(localizedTexts);
                        content.setTranslations(locStrings);
                    }

                    var action = parseAction(btnObject.optJSONArray("act"));
                    content.setAction(action);

                    buttons.add(content);
                }
            } catch (Exception e) {
            }
        }

        return buttons;
    }

    /**
     * Keeps the "act" array as its JSON text. A missing "act" gives a null action, which the
     * dialog logs instead of running.
     */
    private static MessageAction parseAction(JSONArray array) {
        return array != null ? new MessageAction(array.toString()) : null;
    }
}
