/*
 * Gives typed reads with defaults, and one runtime-typed write, over a private SharedPreferences
 * file named after the package.
 */
package heise.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Typed access to the app's default shared preferences. */
public class PreferencesBase {

    private final SharedPreferences sharedPreferences;

    public PreferencesBase(Context context) {
        // The package name plus "_preferences" in private mode is the file that
        // PreferenceManager.getDefaultSharedPreferences opens, so values written through that API
        // are read here too.
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * A missing key reads as 0. A key stored with another type makes SharedPreferences.getInt
     * throw ClassCastException.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /** Returns "" for a missing key. */
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * The runtime class of value picks the put method. A null value or any other type, for example
     * a Double, throws IllegalArgumentException before anything is written, and the editor is then
     * dropped.
     */
    public <T> void set(String key, T value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else throw new IllegalArgumentException("Unsupported preference type for " + key + ": " + value);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after set already sees the new value.
        editor.apply();
    }
}
