/*
 * Lists the supported languages, each pairing a Locale with a string resource for its display
 * name. forName turns a stored enum name back into a value, and getDefaultAppropriateForDevice
 * picks one from the device locale.
 */
package com.dravarix.android.data;

import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.dravarix.android.R;

import java.util.Locale;

public enum Language {
    ENGLISH(Locale.ENGLISH, R.string.english),
    SPANISH(new Locale("es", "ES"), R.string.spanish),
    ITALIAN(Locale.ITALIAN, R.string.italian),
    FRENCH(Locale.FRENCH, R.string.french),
    PORTUGUESE(new Locale("pt", "BR"), R.string.portuguese),
    POLISH(new Locale("pl"), R.string.polish),
    DUTCH(new Locale("nl", "NL"), R.string.dutch),
    GERMAN(Locale.GERMAN, R.string.german);


    private final Locale mLocale;
    private final int mNameResId;

    Language(Locale locale, @StringRes int nameResId) {
        mLocale = locale;
        mNameResId = nameResId;
    }

    public Locale getLocale() {
        return mLocale;
    }

    @StringRes
    public int getNameResId() {
        return mNameResId;
    }

    /**
     * The name must match the constant exactly, e.g. "SPANISH"; "spanish", null or empty all yield
     * defaultValue.
     */
    public static Language forName(String name, Language defaultValue) {
        if (TextUtils.isEmpty(name)) {
            return defaultValue;
        }

        try {
            return Language.valueOf(name);
        } catch (IllegalArgumentException ex) {
            // will return defaultValue
        }
        return defaultValue;
    }

    /**
     * Compares language codes only, so a device set to es-MX maps to SPANISH; the first match in
     * declaration order wins, else ENGLISH.
     */
    public static Language getDefaultAppropriateForDevice() {
        Locale defaultLocale = Locale.getDefault();
        for (Language language : values()) {
            if (language.mLocale.getLanguage().equals(defaultLocale.getLanguage())) {
                return language;
            }
        }
        return ENGLISH;
    }
}
