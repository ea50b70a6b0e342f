package app.support;

import android.content.SharedPreferences;

/**
 * Manages cooldowns using {@link SharedPreferences}
 * <p>
 * It allows for you to start a cooldown for a item which lasts for a specific duration.
 * </p>
 */
public class Cooldown {
    private final SharedPreferences preferences;
    private final String key;
    private final String label;

    public Cooldown(SharedPreferences preferences, String key, String label) {
        this.preferences = preferences;
        this.key = key;
        this.label = label;
    }

    public long getRemainingMillis() {
        long endDate = preferences.getLong(key, 0);
        long remainingTime = endDate - System.currentTimeMillis();
        return remainingTime > 0 ? remainingTime : 0;
    }

    public boolean isCoolingDown() {
        long remainingTime = getRemainingMillis();
        return remainingTime > 0;
    }

    public void startCooldown(long cooldownDuration) {
        long newEndDate = System.currentTimeMillis() + cooldownDuration;
        preferences.edit().putLong(key, newEndDate).apply();
    }
}
