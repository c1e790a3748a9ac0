/*
 * Base activity that locks the screen orientation from a boolean resource and applies the language
 * saved in SettingsStore to the app resources. Both happen before the activity is created, so
 * subclasses inflate their layouts with strings for that locale.
 */
package com.dravarix.android.ui.base;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dravarix.android.R;
import com.dravarix.android.data.Language;
import com.dravarix.android.data.SettingsStore;

import java.util.Locale;

public abstract class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // portrait_only chooses portrait; otherwise landscape is forced, so the screen never
        // rotates freely.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // This runs before super.onCreate so the locale is already set when the superclass and
        // subclasses load resources.
        applyLanguage(SettingsStore.getInstance(this).getLanguage(), getResources());
        super.onCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyLanguage(Language language, Resources resources) {
        Locale locale = language.getLocale();
        Configuration config = resources.getConfiguration();
        // setLocale exists only from API 17; older versions assign the public locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        DisplayMetrics dm = resources.getDisplayMetrics();
        getResources().updateConfiguration(config, dm);
    }

}
