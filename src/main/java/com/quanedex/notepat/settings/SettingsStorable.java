/*
 * Wraps a settings EnumMap as a serializable storable whose copy holds its own map.
 */
package com.quanedex.notepat.settings;

import com.quanedex.notepat.storage.BytesStorable;
import com.quanedex.notepat.storage.Copyable;

import java.util.EnumMap;

public class SettingsStorable extends BytesStorable<String, EnumMap<SettingsParam, Object>> implements Copyable<SettingsStorable> {

    public SettingsStorable(EnumMap<SettingsParam, Object> settingsMap) {
        super(settingsMap);
    }

    public SettingsStorable(SettingsStorable copiedItem) {
        // Copies the map, so puts on the copy leave the original's map unchanged; the values
        // themselves are shared.
        super(new EnumMap<>((EnumMap) copiedItem.getStoredObject()));
        this.setId(new String(copiedItem.getId()));
    }

    @Override
    public SettingsStorable copy() {
        return new SettingsStorable(this);
    }
}
