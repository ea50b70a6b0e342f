/*
 * Keeps application settings in an EnumMap saved as one SettingsStorable in a storage backend.
 * Each constructor runs initStorage. initStorage seeds an empty storage with defaults, rejects a
 * storage holding more than one object, then loads. Loading fills parameters missing from the
 * stored map with defaults. While saveOnChange is true, each setValue writes the whole map back.
 */
package com.quanedex.notepat.settings;

import android.content.Context;

import com.quanedex.notepat.storage.DefaultFileInternalStorage;
import com.quanedex.notepat.storage.FileInternalStorage;
import com.quanedex.notepat.storage.Storage;
import com.quanedex.notepat.storage.StorageException;

import java.util.Collection;
import java.util.EnumMap;

public class AppSettings implements SettingsDictionary {

    private static final String SETTINGS_FOLDER_NAME = "SettingsFolder";
    /**
     * Live settings; after load it has an entry for every default parameter.
     */
    private EnumMap<SettingsParam, Object> settingsMap = new EnumMap<>(SettingsParam.class);
    private Storage<String, SettingsStorable> settingsStorage = null;
    /**
     * The object read from or created in storage; save updates storage under its id.
     */
    private SettingsStorable settingsStorable;
    private boolean saveOnChange = true;

    public AppSettings(Context context) {
        settingsStorage = new DefaultFileInternalStorage<>(context, SETTINGS_FOLDER_NAME);
        initStorage(this.settingsStorage);
    }

    public AppSettings(FileInternalStorage<String, SettingsStorable> settingsStorage) {
        // Forces the settings folder before initStorage queries the storage, so any folder-based
        // storage passed here works in that folder.
        settingsStorage.setFolderName(SETTINGS_FOLDER_NAME);
        this.settingsStorage = settingsStorage;
        initStorage(this.settingsStorage);
    }

    public AppSettings(Storage<String, SettingsStorable> settingsStorage) {
        this.settingsStorage = settingsStorage;
        initStorage(this.settingsStorage);
    }

    private void initStorage(Storage<String, SettingsStorable> storage) {
        if (storage.getAllIds().size() == 0) {
            try {
                settingsMap = DefaultSettings.getSettingsMap();
                settingsStorable = new SettingsStorable(settingsMap);
                // load below reads the newly created object back from storage.
                storage.create(settingsStorable);
            } catch (StorageException e) {
                e.printStackTrace();
                throw new IllegalStateException("Error while initializing storage.");
            }
        } else if (storage.getAllIds().size() > 1) {
            throw new IllegalArgumentException("Settings storage should contain only one element.");
        }
        load();
    }

    private SettingsStorable loadSettingsStorable(Storage<String, SettingsStorable> storage) {
        Collection<String> ids = storage.getAllIds();
        // Takes the first id, the single object initStorage expects.
        String id = ids.iterator().next();
        try {
            return storage.read(id);
        } catch (StorageException e) {
            e.printStackTrace();
            throw new IllegalStateException("Error while loading settings object from storage.");
        }
    }

    @Override
    public void load() {
        settingsStorable = loadSettingsStorable(settingsStorage);
        // Merges onto a fresh copy of the defaults: stored values win and defaults fill gaps. The
        // merged map is put back into the storable so a later save keeps it.
        settingsMap = DefaultSettings.replaceDefaultValues(settingsStorable.getStoredObject());
        settingsStorable.setStoredObject(settingsMap);
    }

    @Override
    public void save() {
        try {
            // Reattaches the current map so the storable carries every change before it is written
            // under its id.
            settingsStorable.setStoredObject(settingsMap);
            settingsStorage.update(settingsStorable.getId(), settingsStorable);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            throw new IllegalStateException("Error while saving settings object from storage.");
        }
    }

    @Override
    public void setDefaultValues() {
        // Resets default parameters in the live map in place without saving.
        DefaultSettings.fillWithDefaultValues(settingsMap);
    }

    @Override
    public void saveOnChange(boolean saveOnChange) {
        this.saveOnChange = saveOnChange;
    }

    @Override
    public boolean isSaveOnChange() {
        return saveOnChange;
    }

    @Override
    public Object getValue(SettingsParam param) {
        return settingsMap.get(param);
    }

    @Override
    public void setValue(SettingsParam param, String newValue) {
        setValueObject(param, newValue);
    }

    @Override
    public void setValue(SettingsParam param, Object newValue) {
        setValueObject(param, newValue);
    }

    private void setValueObject(SettingsParam param, Object newValue) {
        // With saveOnChange true, setting MasterPassword writes the whole map at once; turn it off
        // to batch changes, then call save.
        settingsMap.put(param, newValue);
        if (saveOnChange) {
            save();
        }
    }

}
