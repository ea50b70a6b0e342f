/*
 * Defines reading, writing, resetting and persisting settings keyed by SettingsParam, with an
 * option to save after each write.
 */
package com.quanedex.notepat.settings;

public interface SettingsDictionary {
    Object getValue(SettingsParam param);
    void setValue(SettingsParam param, String newValue);
    void setValue(SettingsParam param, Object newValue);
    void setDefaultValues();
    void save();
    void load();
    void saveOnChange(boolean saveImmediately);
    boolean isSaveOnChange();
}
