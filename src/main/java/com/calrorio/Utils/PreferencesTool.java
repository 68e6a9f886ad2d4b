package com.calrorio.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences under the PreferencesKey names. init runs once in
 * FakeGallery.onCreate, before getInstance is used.
 */
public class PreferencesTool {

    private static PreferencesTool INSTANCE;
    private SharedPreferences preferences;

    private PreferencesTool(Context context) {
        preferences = context.getSharedPreferences("PREFERENCES_TOOL", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        INSTANCE = new PreferencesTool(context);
    }

    public static PreferencesTool getInstance() {
        return INSTANCE;
    }

    /**
     * A String never stored reads as "", anything else never stored as null.
     */
    public <T> T get(PreferencesKey key, Class<T> type) {
        Object value = preferences.getAll().get(key.name());
        if (value == null && type == String.class) value = "";
        return type.cast(value);
    }

    public void put(PreferencesKey key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }
}
