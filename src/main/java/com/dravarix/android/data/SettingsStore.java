package com.dravarix.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravarix.android.models.User;
import com.securepreferences.SecurePreferences;

/**
 * Store for settings.
 */
public final class SettingsStore {
    /**
     * These key strings are persisted. Renaming one orphans values already stored under the old
     * name.
     */
    private static final String PREFS_NAME = "settings";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_REQ_FIRST_RUN = "req_first_run";
    private static final String KEY_MAIN_SCREEN_FIRST_RUN = "main_screen_first_run";
    private static final String KEY_LANG = "language";
    private static final String KEY_ALARM_ENABLED = "alarm_enabled";
    private static final String KEY_PREMIUM_ENABLED = "premium_enabled";
    private static final String KEY_ANALYTICS_ENABLED = "analytics_enabled";
    private static final String KEY_SYNC_IMAGE_ON_WIFI_ONLY = "sync_image_on_wifi_only";
    private static final String KEY_IMAGE_COMPRESSION_ENABLED = "image_compression_enabled";
    /**
     * The stored key name differs from the constant name, and existing installs depend on this
     * string.
     */
    private static final String KEY_SUBSCRIPTION_ENABLED = "cloud_sync_enabled";
    private static final String KEY_DATA_LEFT_TO_SYNC = "data_left_to_sync";
    private static final String KEY_ALARM_HOUR = "alarm_hour";
    private static final String KEY_ALARM_MINUTE = "alarm_minute";
    private static final String KEY_IMPORT_AAXF_FILE_PATH = "import_aaxf_file_path";

    private static SettingsStore sInstance;
    private final SharedPreferences mPreferences;

    /**
     * Premium and subscription flags go to this separate "pro_settings" store. All other settings
     * use plain preferences.
     */
    private final SharedPreferences mSecurePreferences;

    /**
     * Constructor. Private so that clients are forced to use getInstance()
     *
     * @param preferences SharedPreferences to store data
     * @param securePreferences SecurePreferences to store protected data
     */
    private SettingsStore(SharedPreferences preferences,
            SecurePreferences securePreferences) {
        mPreferences = preferences;
        mSecurePreferences = securePreferences;
    }

    /**
     * Checks if this is the first time the app has been run and then sets it to false
     *
     * @return true if this is the first run, false otherwise
     */
    public boolean checkAndSetFirstRun() {
        // Returns true only once per install, or again after clearSettings. apply() updates the
        // in-memory value at once, so a second call in the same process already sees false.
        boolean firstRun = mPreferences.getBoolean(KEY_FIRST_RUN, true);

        if (firstRun) {
            mPreferences.edit().putBoolean(KEY_FIRST_RUN, false).apply();
        }

        return firstRun;
    }

    /**
     * Checks the "req" first run flag and then sets it to false
     *
     * @return true if this is the first run, false otherwise
     */
    public boolean checkAndSetReqFirstRun() {
        boolean firstRun = mPreferences.getBoolean(KEY_REQ_FIRST_RUN, true);

        if (firstRun) {
            mPreferences.edit().putBoolean(KEY_REQ_FIRST_RUN, false).apply();
        }

        return firstRun;
    }

    /**
     * Checks if this is the first time the main screen has been run and then sets it to false
     *
     * @return true if this is the first run, false otherwise
     */
    public boolean checkAndSetMainScreenFirstRun() {
        boolean firstRun = mPreferences.getBoolean(KEY_MAIN_SCREEN_FIRST_RUN, true);

        if (firstRun) {
            mPreferences.edit().putBoolean(KEY_MAIN_SCREEN_FIRST_RUN, false).apply();
        }

        return firstRun;
    }

    /**
     * Language stored in the settings
     *
     * @return Language stored. Default from device
     */
    public Language getLanguage() {
        // A missing or unknown stored name resolves to the device default and persists it. Later
        // calls then keep that language even if the device locale changes.
        String languageName = mPreferences.getString(KEY_LANG, null);
        Language language = Language.forName(languageName,
                Language.getDefaultAppropriateForDevice());
        if (!language.name().equals(languageName)) {
            setLanguage(language);
        }
        return language;
    }

    /**
     * Store language
     *
     * @param language Language
     */
    public void setLanguage(Language language) {
        mPreferences.edit().putString(KEY_LANG, language.name()).apply();
    }

    /**
     * Get the setting for whether the alarm is enabled
     *
     * @return enabled
     */
    public boolean isAlarmEnabled() {
        return mPreferences.getBoolean(KEY_ALARM_ENABLED, true);
    }

    /**
     * Set whether the alarm is enabled
     *
     * @param alarmEnabled True if enabled, false otherwise
     */
    public void setAlarmEnabled(boolean alarmEnabled) {
        mPreferences.edit().putBoolean(KEY_ALARM_ENABLED, alarmEnabled).apply();
    }

    /**
     * @return Whether analytics is enabled
     */
    public boolean isAnalyticsEnabled() {
        return mPreferences.getBoolean(KEY_ANALYTICS_ENABLED, true);
    }

    /**
     * Set whether analytics is enabled
     *
     * @param enabled True if enabled, false otherwise
     */
    public void setAnalyticsEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_ANALYTICS_ENABLED, enabled).apply();
    }

    /**
     * Get the setting for whether premium is enabled, either stored locally or available to the
     * current user
     *
     * @return enabled
     */
    public boolean isPremiumEnabled() {
        // The local flag is combined by OR with the current user's entitlement. Storing false does
        // not turn premium off for a user who has pro features.
        User currentUser = User.getCurrentUser();
        boolean proEnabled = currentUser != null ? currentUser.isProFeaturesAvailable() : false;
        return mSecurePreferences.getBoolean(KEY_PREMIUM_ENABLED, false) || proEnabled;
    }

    /**
     * Set whether premium is enabled.
     *
     * @param premiumEnabled True if enabled, false otherwise
     */
    public void setPremiumEnabled(boolean premiumEnabled) {
        mSecurePreferences.edit().putBoolean(KEY_PREMIUM_ENABLED, premiumEnabled).apply();
    }

    /**
     * Check if cloud sync is currently enabled.
     */
    public boolean isSubscriptionEnabled() {
        // Works like isPremiumEnabled: the stored flag OR the current user's cloud entitlement.
        User currentUser = User.getCurrentUser();
        boolean cloudEnabled = currentUser != null ? currentUser.isCloudFeaturesAvailable() : false;
        return mSecurePreferences.getBoolean(KEY_SUBSCRIPTION_ENABLED, false) || cloudEnabled;
    }

    /**
     * Set whether cloud sync is enabled.
     *
     * @param subscriptionEnabled True if enabled, false otherwise
     */
    public void setSubscriptionEnabled(boolean subscriptionEnabled) {
        mSecurePreferences.edit().putBoolean(KEY_SUBSCRIPTION_ENABLED, subscriptionEnabled).apply();
    }

    /**
     * Check if the Settings are set to sync images on WiFi only
     */
    public boolean isSyncImageOnWifiOnly() {
        return mPreferences.getBoolean(KEY_SYNC_IMAGE_ON_WIFI_ONLY, true);
    }

    /**
     * Set if the images are to be synced on WiFi only.
     */
    public void setSyncImageOnWifiOnly(boolean mode) {
        mPreferences.edit().putBoolean(KEY_SYNC_IMAGE_ON_WIFI_ONLY, mode).apply();
    }

    /**
     * Check if the images selected by the user are to be compressed.
     *
     * @return bool True => compress, False => not compress
     */
    public boolean isImageCompressionEnabled() {
        return mPreferences.getBoolean(KEY_IMAGE_COMPRESSION_ENABLED, false);
    }

    /**
     * Set if the images are to be compressed.
     *
     * @param mode True => compressed, False => not compressed
     */
    public void setImageCompressionEnabled(boolean mode) {
        mPreferences.edit().putBoolean(KEY_IMAGE_COMPRESSION_ENABLED, mode).apply();
    }

    /******
     * Alarm time
     */

    public int getAlarmHour() {
        // Defaults to 10:00 when never set. The setters store any int without a range check.
        return mPreferences.getInt(KEY_ALARM_HOUR, 10);
    }

    public int getAlarmMinute() {
        return mPreferences.getInt(KEY_ALARM_MINUTE, 0);
    }

    public void setAlarmHour(int hour) {
        mPreferences.edit().putInt(KEY_ALARM_HOUR, hour).apply();
    }

    public void setAlarmMinute(int minute) {
        mPreferences.edit().putInt(KEY_ALARM_MINUTE, minute).apply();
    }

    /*****
     * AAXF file location
     */
    public String getImportFilePath() {
        return mPreferences.getString(KEY_IMPORT_AAXF_FILE_PATH, null);
    }

    public void setImportFilePath(String importFilePath) {
        mPreferences.edit().putString(KEY_IMPORT_AAXF_FILE_PATH, importFilePath).apply();
    }

    /**
     * CLear the settings value
     */
    public void clearSettings() {
        // Clears both stores, so first-run checks return true again and the language falls back to
        // the device default.
        mPreferences.edit().clear().apply();
        mSecurePreferences.edit().clear().apply();
    }

    /**
     * Gets the singleton instance
     *
     * @param context A context of the application
     * @return a singleton instance
     */
    public static SettingsStore getInstance(Context context) {
        // Only the first caller's context is used. Later calls return the same instance and ignore
        // their context.
        if (sInstance == null) {
            sInstance = new SettingsStore(context.getSharedPreferences(PREFS_NAME, Context
                    .MODE_PRIVATE), new SecurePreferences(context, "", "pro_settings"));
        }
        return sInstance;
    }
}
