/*
 * Holds a country code and name, and loads the list of countries from a JSON asset whose keys are
 * codes and whose values are names. The file is chosen by the app's language setting, and the work
 * runs through AsyncExec.
 */
package com.dravarix.android.models;

import android.app.Activity;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.SettingsStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class Country {

    private String mCode;
    private String mName;

    public Country(String code, String name) {
        mCode = code;
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    /**
     * Uses "countries-<language>.json" when that file exists in the asset root (language "fr"
     * gives "countries-fr.json"); otherwise it falls back to "countries-de.json".
     */
    public static AsyncCall<List<Country>> getCountryList(final Activity activity) {

        return AsyncExec.exec(new Callable<List<Country>>() {
            @Override
            public List<Country> call() throws Exception {

                String languageCode = SettingsStore.getInstance(activity).getLanguage().getLocale().getLanguage();

                String fileName = Arrays.asList(activity.getAssets().list("")).contains("countries-" + languageCode + ".json") ? "countries-" + languageCode + ".json" : "countries-de.json";

                InputStream is = activity.getAssets().open(fileName);
                int size = is.available();

                // The buffer is sized from available() and filled by a single read call before
                // decoding as UTF-8.
                byte[] buffer = new byte[size];
                //noinspection ResultOfMethodCallIgnored
                is.read(buffer);
                is.close();

                String json = new String(buffer, "UTF-8");

                List<Country> list = new ArrayList<>();

                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String next = iterator.next();
                    // The order follows JSONObject key iteration and is not sorted; optString
                    // turns a non-string value into its text.
                    list.add(new Country(next, jsonObject.optString(next)));
                }

                return list;
            }
        });
    }
}
