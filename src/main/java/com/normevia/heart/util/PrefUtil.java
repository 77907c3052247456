/*
 * Wraps one private SharedPreferences file. Readers take the raw entry from getAll and convert it
 * from whatever type it holds, so a type mismatch converts or falls back to the default instead of
 * failing. Writers use the typed editor calls. putObject picks a writer by the value's class and
 * stores other Serializable values as Base64 strings, which getObject recognises by OBJECT_MARK.
 */
package com.normevia.heart.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's one preferences file. Every method name reads and writes the same entries, so a value
 * put under one name reads back under another: a String, int or boolean is stored as itself
 * (putObject of a String reads back with getString), any other object as its serialized form.
 */
public class PrefUtil {

    private static final String NAME = "heart_preferences";
    /** Base64 of the Java serialization header; marks a stored object. */
    private static final String OBJECT_MARK = "rO0AB";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Going through getAll avoids the ClassCastException a typed getter throws when the entry
     * holds another type.
     */
    private static Object raw(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    public static String getString(Context context, String key, String defValue) {
        Object value = raw(context, key);
        // Any stored type is turned into text: int 7 gives "7", and a stored object gives its
        // Base64 text.
        return value == null ? defValue : String.valueOf(value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        Object value = raw(context, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Other types go through their text: "TRUE" reads as true, but an int 1 or "yes" reads as
        // false.
        return value == null ? defValue : Boolean.parseBoolean(String.valueOf(value));
    }

    public static int getInt(Context context, String key, int defValue) {
        Object value = raw(context, key);
        if (value instanceof Number) {
            // Long and Float entries are cut to int, so 3.9f gives 3 and a Long out of int range
            // wraps.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed, so " 42 " gives 42; text that is not a number, such as a stored
            // boolean, gives defValue.
            return value == null ? defValue : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * The get and getSetting overloads are chosen by the type of defValue and only delegate.
     */
    public static int get(Context context, String key, int defValue) {
        return getInt(context, key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static int getSetting(Context context, String key, int defValue) {
        return getInt(context, key, defValue);
    }

    public static boolean getSetting(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static String getSetting(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static String getSettingString(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    /**
     * Returns the stored object, the stored plain value, or null when the key is absent or the
     * object cannot be read back.
     */
    public static Object getObject(Context context, String key) {
        Object value = raw(context, key);
        // Only text starting with OBJECT_MARK is decoded; Long, Float and all other entries come
        // back boxed, as stored.
        if (value instanceof String && ((String) value).startsWith(OBJECT_MARK)) {
            try {
                // DEFAULT decoding also accepts the unwrapped text putObject writes.
                byte[] bytes = Base64.decode((String) value, Base64.DEFAULT);
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
                try {
                    return in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any decoding or reading failure gives null, not the stored text.
                return null;
            }
        }
        return value;
    }

    public static Object readObject(Context context, String key) {
        return getObject(context, key);
    }

    public static void putString(Context context, String key, String value) {
        // apply changes the in-memory map at once and writes the file in the background, so raw
        // sees the new value straight away.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void put(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void put(Context context, String key, Object value) {
        putObject(context, key, value);
    }

    public static void putValue(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void putValue(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putSetting(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void putSetting(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putSetting(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void putSettingValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    /**
     * null removes the entry. A value that is neither a plain value nor Serializable is not stored.
     */
    public static void putObject(Context context, String key, Object value) {
        // Removing the entry makes the later getters return their defaults and getObject return
        // null.
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else if (value instanceof String) {
            putString(context, key, (String) value);
        } else if (value instanceof Integer) {
            putInt(context, key, (Integer) value);
        } else if (value instanceof Boolean) {
            putBoolean(context, key, (Boolean) value);
        } else if (value instanceof Long) {
            // Long and Float are stored natively; getInt truncates them and getString gives their
            // decimal text.
            prefs(context).edit().putLong(key, (Long) value).apply();
        } else if (value instanceof Float) {
            prefs(context).edit().putFloat(key, (Float) value).apply();
        } else if (value instanceof Serializable) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(value);
                // Closing first flushes the object stream's buffer, so the bytes are complete
                // before they are taken.
                out.close();
                // NO_WRAP keeps the Base64 text on one line.
                putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                // On a write failure, such as a field that cannot be serialized, the old entry
                // stays unchanged.
                e.printStackTrace();
            }
        }
    }

    public static void saveObject(Context context, String key, Object value) {
        putObject(context, key, value);
    }
}
