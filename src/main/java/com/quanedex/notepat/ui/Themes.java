/*
 * Applies and queries the app's visual theme. A saved preference key resolves to an AppTheme,
 * which supplies a style resource, while getNightMode maps it to an AppCompat night mode;
 * applyTheme sets both. isDarkThemeActive combines the saved choice with the current system
 * configuration.
 */
package com.quanedex.notepat.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.quanedex.notepat.R;

import app.support.AppUtils;

public abstract class Themes
{


    public static void applyTheme(Context context, AppTheme theme)
    {
        // Night mode is set process-wide first, then the style is applied to the given context
        // only.
        AppCompatDelegate.setDefaultNightMode(Themes.getNightMode(theme));
        context.setTheme(theme.getStyleId());
    }

    public static int getNightMode(AppTheme theme)
    {
        switch (theme)
        {
            case LIGHT:
            case WHITE:
            case SOLARIZED:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case DARK:
            case SOLARIZED_DARK:
                return AppCompatDelegate.MODE_NIGHT_YES;
            case SYSTEM:
            // SYSTEM and any other constant land here; below API 29 night mode follows battery
            // saver instead of a system dark setting.
            default:
                if (Build.VERSION.SDK_INT < 29)
                {
                    return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                } else
                {
                    return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                }

        }
    }

    /**
     * Get theme saved by user or system theme if not found.
     */
    public static Themes.AppTheme getSavedTheme(Context context)
    {
        // A missing preference falls back to the SYSTEM key, and fromKey also maps any
        // unrecognised stored value to SYSTEM.
        return AppTheme.fromKey(AppUtils.PrefUtils.getPrefString(
                context,
                context.getString(R.string.prefKeyTheme),
                Themes.AppTheme.SYSTEM.getKey()
        ));
    }

    public static boolean isDarkThemeActive(Context context)
    {
        Themes.AppTheme savedTheme = getSavedTheme(context);
        boolean isDarkForcedByUser =
                savedTheme.equals(Themes.AppTheme.DARK) ||
                        savedTheme.equals(Themes.AppTheme.SOLARIZED_DARK);
        // True when the system is in night mode even if the saved theme is LIGHT; for DARK or
        // SOLARIZED_DARK it is true regardless of system mode.
        return isSystemInDarkMode(context) || isDarkForcedByUser;
    }

    /**
     * Checks whether the current UI configuration is in night mode.
     */
    public static boolean isSystemInDarkMode(Context context)
    {
        return (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }


    public enum AppTheme
    {

        /**
         * LIGHT, DARK and SYSTEM share one style; what tells them apart is the night mode chosen
         * in getNightMode.
         */
        LIGHT("light", R.style.AppTheme),

        SOLARIZED("solarized", R.style.SolarizedAppTheme),

        WHITE("white", R.style.LightAppTheme),

        SOLARIZED_DARK("solarized_dark", R.style.SolarizedDarkAppTheme),

        DARK("dark", R.style.AppTheme),

        SYSTEM("system", R.style.AppTheme);

        private final String key;
        private final int styleId;

        AppTheme(String key, int styleResource)
        {
            this.key = key;
            this.styleId = styleResource;
        }

        static AppTheme fromKey(String key)
        {
            AppTheme foundTheme = AppTheme.SYSTEM;
            for (AppTheme theme : AppTheme.values())
            {
                if (theme.key.equals(key))
                {
                    foundTheme = theme;
                }
            }
            return foundTheme;
        }

        public String getKey()
        {
            return key;
        }

        public int getStyleId()
        {
            return styleId;
        }
    }
}
