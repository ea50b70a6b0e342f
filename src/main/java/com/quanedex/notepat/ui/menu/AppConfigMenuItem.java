/*
 * Holds one configured menu entry: its menu item id, show-as-action flags and target order.
 * ItemName ties each name used in the JSON config to a menu resource id, which the loader uses to
 * resolve config entries.
 */
package com.quanedex.notepat.ui.menu;

import com.quanedex.notepat.R;

public class AppConfigMenuItem {

    public enum ItemName {
        UNDO("undo", R.id.menu_undo),
        REDO("redo", R.id.menu_redo),
        SAVE("save", R.id.menu_save);

        private final String jsonName;
        private final int actionId;

        ItemName(String jsonName, int actionId) {
            this.jsonName = jsonName;
            this.actionId = actionId;
        }

        public int getActionId() {
            return actionId;
        }

        public String getJsonName() {
            return jsonName;
        }
    }

    private final int itemId;
    private final int flags;
    private final int order;

    AppConfigMenuItem(int itemId, int flags, int order) {
        this.itemId = itemId;
        this.flags = flags;
        this.order = order;
    }

    int getFlags() {
        return flags;
    }

    public int getItemId() {
        return itemId;
    }

    int getOrder() {
        return order;
    }
}
