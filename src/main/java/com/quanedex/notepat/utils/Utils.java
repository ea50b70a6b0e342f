/*
 * Static Android helpers for screen checks, key-value persistence, Base64 round-trips of
 * byte-storable objects and reading raw resources as text. Preferences live in two separate
 * stores: an app-wide file named by DEFAULT_PREFS_NAME, reached through a Context, and a
 * per-activity file, reached through Activity.getPreferences. Most public overloads pick a store
 * and then delegate to private SharedPreferences overloads that edit and apply. A key written in
 * one store cannot be read from the other.
 */
package com.quanedex.notepat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Base64;
import android.view.Display;

import com.quanedex.notepat.storage.StorableAsBytes;
import com.quanedex.notepat.storage.Storables;
import com.quanedex.notepat.storage.StorageException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class Utils
{
    /**
     * Name of the app-wide preferences file that every Context-based helper opens in private mode.
     */
    private static final String DEFAULT_PREFS_NAME = "shared_prefs";
    /**
     * Because the seed is fixed, each Random from getSeededRandom yields the same sequence.
     */
    public static final long DEFAULT_SEED_FOR_RANDOM = 123456L;

    public static Random getSeededRandom()
    {
        return new Random(DEFAULT_SEED_FOR_RANDOM);
    }

    public static boolean isLandscape(Activity activity)
    {
        Point screenSize = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);

        // Compares the current display size, so the result follows rotation; a square display
        // gives false.
        return screenSize.x > screenSize.y;
    }

    public static boolean isTablet(Context context)
    {
        // Masks out the size class; only large and xlarge count as tablets, while small, normal
        // and undefined do not.
        final int screenLayoutType =
                (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        return screenLayoutType == Configuration.SCREENLAYOUT_SIZE_LARGE ||
               screenLayoutType == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static void saveActivityPreference(Activity activity, String key, String value)
    {
        savePreference(activity.getPreferences(Context.MODE_PRIVATE), key, value);
    }

    public static void savePreference(Context context, String key, String value)
    {
        savePreference(context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE), key, value);
    }

    public static void savePreference(Context context, String key, int value)
    {
        savePreference(context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE), key, value);
    }

    public static void removePreference(Context context, String key)
    {
        removePreference(context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE), key);
    }

    public static void removeActivityPreference(Activity activity, String key)
    {
        removePreference(activity.getPreferences(Context.MODE_PRIVATE), key);
    }

    private static void removePreference(SharedPreferences sharedPreferences, String key)
    {
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.remove(key);
        // apply updates memory at once and writes to disk in the background, so no success or
        // failure is returned.
        preferencesEditor.apply();
    }

    private static void savePreference(SharedPreferences sharedPreferences, String key, String value)
    {
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    private static void savePreference(SharedPreferences sharedPreferences, String key, int value)
    {
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
    }

    /**
     * An Activity argument binds to this overload rather than the Context one, so the int goes to
     * the per-activity store, while getPreference(context, key, int) reads the app-wide store.
     */
    public static void savePreference(Activity activity, String key, int value)
    {
        SharedPreferences.Editor preferencesEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        preferencesEditor.putInt(key, value);
        preferencesEditor.apply();
    }

    public static boolean hasActivityPreference(Activity activity, String key)
    {
        return activity.getPreferences(Context.MODE_PRIVATE).contains(key);
    }

    public static boolean hasPreference(Context context, String key)
    {
        return hasPreference(context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE), key);
    }

    private static boolean hasPreference(SharedPreferences sharedPreferences, String key)
    {
        return sharedPreferences.contains(key);
    }

    /**
     * Returns defVal when the key is absent; a key holding a non-int value makes getInt throw
     * ClassCastException.
     */
    public static int getPreference(Context context, String key, int defVal)
    {
        return context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE).getInt(key, defVal);
    }

    public static String getActivityPreference(Activity activity, String key, String defVal)
    {
        return activity.getPreferences(Context.MODE_PRIVATE).getString(key, defVal);
    }

    public static String getPreference(Context context, String key, String defVal)
    {
        return getPreference(context.getSharedPreferences(DEFAULT_PREFS_NAME,
                                                          Context.MODE_PRIVATE),
                                                          key,
                                                          defVal);
    }

    private static String getPreference(SharedPreferences sharedPreferences, String key, String defVal)
    {
        return sharedPreferences.getString(key, defVal);
    }

    public static <T> String storableToBase64(StorableAsBytes<T> storable) throws StorageException
    {
         // Base64.DEFAULT inserts line breaks into long output, which base64ToObj accepts because
         // it decodes with the same flag.
         return Base64.encodeToString(storable.toBytes(), Base64.DEFAULT);
    }

    /**
     * T is inferred at the call site, so a mismatched target type fails only where the result is
     * assigned; malformed Base64 makes decode throw IllegalArgumentException.
     */
    public static <T> T base64ToObj(String base64) throws StorageException
    {
        return Storables.newFromBytes(Base64.decode(base64, Base64.DEFAULT));
    }

    public static String readRawResAsString(Context context, final int rawResId)
    {
        InputStream rawResStream;
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            rawResStream = context.getResources().openRawResource(rawResId);
            BufferedReader in = new BufferedReader(new InputStreamReader(rawResStream));
            try
            {
                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                String line;
                while((line = in.readLine()) != null) stringBuilder.append(line);
            } finally
            {
                // Closing the reader also closes the raw resource stream it wraps.
                in.close();
            }
        } catch (Exception e)
        {
            // Any failure, including a missing resource, is only logged; the text read so far is
            // returned, or "" if opening failed.
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
