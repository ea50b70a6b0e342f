package com.quanedex.notepat.settings;

public class AppFeatures
{
    /**
     * Enumeration of features used in the app for conditional turning on/off.
     */
    public enum Feature
    {
        /**
         * Flags are fixed when the app is built, and nothing here changes them at runtime. Only
         * FILTER_GA_EVENTS is on.
         */
        GOOGLE_SIGN_IN(false),
        SYNCHRONIZATION(false),
        PREMIUM_VERSION_AVAILABLE(false),
        FILTER_GA_EVENTS(true);

        private final boolean isEnabled;

        Feature(boolean isEnabled)
        {
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled()
        {
            return isEnabled;
        }
    }
}
