/*
 * Builds the app bar's configured menu items from two sources: a JSON array read from config under
 * APP_BAR_MENU, and a default undo item enabled by a preference. Each JSON object needs "id",
 * "flags" and "order", and its id is matched against ItemName JSON names to get a menu id.
 * getMenuItems merges both sources keyed by menu id, and default items win over custom ones that
 * share an id.
 */
package com.quanedex.notepat.ui.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import app.config.ConfigSource;

import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppBarMenuLoader {

    /**
     * Scans every ItemName and returns the one whose JSON name matches, or null for an unknown
     * name.
     */
    private static AppConfigMenuItem.ItemName findItemByJsonName(String jsonName) {
        AppConfigMenuItem.ItemName found = null;
        for (AppConfigMenuItem.ItemName item : AppConfigMenuItem.ItemName.values()) {
            if (item.getJsonName().equals(jsonName)) {
                found = item;
            }
        }
        return found;
    }

    static Collection parseMenuItems(ConfigSource configSource) {
        final Collection<AppConfigMenuItem> parsedMenuItems = new ArrayList<>();

        final String json = configSource.getString(AppConfigParam.APP_BAR_MENU);
        // A null or empty config string yields an empty collection. A parse error stops the loop
        // but keeps the items already added.
        if (json != null && !"".equals(json)) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    AppConfigMenuItem item = parseMenuItem(array.getJSONObject(i));
                    if (item != null) {
                        parsedMenuItems.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return parsedMenuItems;
    }

    public static Collection getMenuItems(Context context, ConfigSource configSource,
                                          SharedPreferences prefs) {
        final Collection<AppConfigMenuItem> customMenuItems = parseMenuItems(configSource);
        final Collection<AppConfigMenuItem> defaultItems = getDefaultItems(context, prefs);

        final Map<Integer, AppConfigMenuItem> menuItemsMap = new HashMap<>();

        for (AppConfigMenuItem item : defaultItems) {
            menuItemsMap.put(item.getItemId(), item);
        }

        for (AppConfigMenuItem item : customMenuItems) {
            // A custom entry for an id already taken by a default item is skipped.
            if (!menuItemsMap.containsKey(item.getItemId())) {
                menuItemsMap.put(item.getItemId(), item);
            }
        }

        // HashMap values come back in no fixed order; each item's own order value decides its
        // final place in the menu.
        return menuItemsMap.values();
    }

    private static Collection getDefaultItems(Context context, SharedPreferences prefs) {
        final Collection<AppConfigMenuItem> defaultItems = new ArrayList<>();

        if (prefs.getBoolean(context.getString(R.string.pref_undo_button), false)) {
            // When the preference is on, undo defaults to showing in the bar if there is room, at
            // order 4.
            defaultItems.add(new AppConfigMenuItem(AppConfigMenuItem.ItemName.UNDO.getActionId(),
                    MenuItem.SHOW_AS_ACTION_IF_ROOM, 4));
        }

        return defaultItems;
    }

    private static AppConfigMenuItem parseMenuItem(JSONObject object) {
        // "order" is not checked here; if it is missing, getInt throws and the catch returns null,
        // dropping the item. An unknown id also yields null.
        if (object.has("id") && object.has("flags")) {
            try {
                final AppConfigMenuItem.ItemName itemName =
                        findItemByJsonName(object.getString("id"));
                if (itemName != null) {
                    return new AppConfigMenuItem(itemName.getActionId(),
                            object.getInt("flags"), object.getInt("order"));
                }

            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
}
