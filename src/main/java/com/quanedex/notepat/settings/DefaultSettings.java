/*
 * Holds a template of default setting values, built once when the class loads, and hands out
 * copies so callers never change the template.
 */
package com.quanedex.notepat.settings;

import java.util.EnumMap;

public class DefaultSettings {

    private static EnumMap<SettingsParam, Object> settingsMap = new EnumMap<>(SettingsParam.class);

    static {
        fillWithDefaultValues(settingsMap);
    }

    public static void fillWithDefaultValues(EnumMap<SettingsParam, Object> map) {
        map.put(SettingsParam.MasterPassword, "");
    }

    public static EnumMap<SettingsParam, Object> replaceDefaultValues(EnumMap<SettingsParam, Object> map) {
        EnumMap<SettingsParam, Object> defaultValuesSettings = getSettingsMap();
        // Stored entries override defaults: a map holding MasterPassword "x" yields a copy with
        // "x" in place of "".
        for (SettingsParam param : map.keySet()) {
            defaultValuesSettings.put(param, map.get(param));
        }
        return defaultValuesSettings;
    }

    public static EnumMap<SettingsParam, Object> getSettingsMap() {
        return new EnumMap<>(settingsMap);
    }

}
