/*
 * Turns the remote drawer JSON into a list of removed menu ids and a list of added items, all
 * parsed once in the constructor. A missing "removed" or "added" array yields an empty list, while
 * an "added" entry that is not an object makes the constructor throw. The getters return the live
 * lists. Because added items share one id, findItem maps a clicked MenuItem back to its item by
 * order and by a title in any language.
 */
package app.navdrawer;

import android.view.MenuItem;

import app.support.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The drawer menu from the remote config (AppConfigParam.NAV_DRAWER_CFG):
 * {"removed": ["nav_rate", ...], "added": [{"titles": {"en": "..."}, "order": 100,
 * "action": {"url": "...", "appendClientId": true, "openWithIntent": false, "intentAction": "...",
 * "openInWebView": true, "showToolbar": true, "closeDelay": 0}}]}.
 * Added items all get id 0, so a clicked item is found by its title and order.
 */
public class DrawerConfig {

    private final List<String> removedIds = new ArrayList<>();
    private final List<DrawerItem> addedItems = new ArrayList<>();

    public DrawerConfig(JSONObject json) throws JSONException {
        // optJSONArray gives null for an absent key or a non-array value, which the null check
        // turns into an empty list.
        JSONArray removed = json.optJSONArray("removed");
        if (removed != null) {
            for (int i = 0; i < removed.length(); i++) {
                removedIds.add(removed.getString(i));
            }
        }
        JSONArray added = json.optJSONArray("added");
        if (added != null) {
            for (int i = 0; i < added.length(); i++) {
                // getJSONObject throws when an entry is not an object, so one bad entry fails the
                // whole config.
                addedItems.add(new DrawerItem(added.getJSONObject(i)));
            }
        }
    }

    public List<String> getRemovedIds() {
        return removedIds;
    }

    public List<DrawerItem> getAddedItems() {
        return addedItems;
    }

    public DrawerItem findItem(MenuItem item) {
        CharSequence title = item.getTitle();
        for (DrawerItem di : addedItems) {
            // Example: an item with order 100 and titles {"en": "Help", "de": "Hilfe"} matches a
            // menu item of order 100 titled "Hilfe"; when several items match, the first in JSON
            // order wins.
            if (di.order == item.getOrder() && title != null && di.titles.containsValue(title.toString())) {
                return di;
            }
        }
        return null;
    }

    public boolean contains(MenuItem item) {
        return findItem(item) != null;
    }

    public static class DrawerItem {
        /** Language code -> title. */
        public final Map titles;
        public final int order;
        public final DrawerItemAction action;

        DrawerItem(JSONObject json) throws JSONException {
            JSONObject t = json.optJSONObject("titles");
            // Missing titles parse as an empty map, so findItem never matches that item.
            titles = AppUtils.parseLocalizedStrings(t != null ? t : new JSONObject());
            order = json.optInt("order", 0);
            JSONObject a = json.optJSONObject("action");
            // Null when the entry has no action object.
            action = a != null ? new DrawerItemAction(a) : null;
        }
    }

    public static class DrawerItemAction {
        public final String url;
        public final boolean appendClientId;
        public final boolean openWithIntent;
        public final String intentAction;
        public final boolean openInWebView;
        public final Boolean showToolbar;
        public final long closeDelay;

        DrawerItemAction(JSONObject json) {
            // Null rather than an empty string when the key is absent.
            url = json.optString("url", null);
            appendClientId = json.optBoolean("appendClientId", false);
            openWithIntent = json.optBoolean("openWithIntent", false);
            intentAction = json.optString("intentAction", null);
            openInWebView = json.optBoolean("openInWebView", false);
            // Left null when the key is absent, so callers can tell an unset flag from an explicit
            // false.
            showToolbar = json.has("showToolbar") ? json.optBoolean("showToolbar") : null;
            closeDelay = json.optLong("closeDelay", 0);
        }
    }
}
