/*
 * Applies configured items to a menu that is already inflated. Each configured item found in the
 * menu is moved to its configured order, swapping places with any item already there, and then
 * receives its configured show-as-action flags. Configured items that are absent from the menu are
 * ignored.
 */
package com.quanedex.notepat.ui.menu;

import android.view.Menu;
import android.view.MenuItem;

import java.util.Collection;

public abstract class MenuItemApplier {

    /**
     * Returns the last item with the given order, or null when none has it.
     */
    private static MenuItem findItemByOrder(Menu menu, int order) {
        MenuItem found = null;

        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getOrder() == order) {
                found = menu.getItem(i);
            }
        }

        return found;
    }

    private static void placeItem(Menu menu,
                                  AppConfigMenuItem configItem, MenuItem item) {
        // Example: undo at order 7 configured for 4 while item X sits at 4; X is re-added at 7
        // shown if room, and undo is re-added at 4.
        menu.removeItem(configItem.getItemId());

        final MenuItem itemInTargetPlace = findItemByOrder(menu, configItem.getOrder());
        if (itemInTargetPlace != null) {
            menu.removeItem(itemInTargetPlace.getItemId());
            menu.add(0, itemInTargetPlace.getItemId(),
                    item.getOrder(), itemInTargetPlace.getTitle());
            menu.findItem(itemInTargetPlace.getItemId()).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        menu.add(0, item.getItemId(), configItem.getOrder(), item.getTitle());
    }

    public static void applyMenuItems(Collection<AppConfigMenuItem> menuItems, Menu menu) {
        for (AppConfigMenuItem item : menuItems) {
            final MenuItem menuItem = menu.findItem(item.getItemId());
            if (menuItem != null) {
                if (menuItem.getOrder() != item.getOrder()) {
                    placeItem(menu, item, menuItem);
                }
                // placeItem re-adds the item, so the flags go on the item now in the menu.
                menu.findItem(item.getItemId()).setShowAsActionFlags(item.getFlags());
            }
        }
    }
}
