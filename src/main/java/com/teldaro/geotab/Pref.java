/*
 * Wraps Android SharedPreferences to read, write, list and delete typed values in a named private
 * preferences file. Every method opens the file through the static context that Info.getContext
 * returns when the class loads, and the context parameter is not used. Writes go through an editor
 * and finish with apply. apply updates the in-memory values at once and saves them to disk in the
 * background. getEncrypted reads a string, drops its first two characters and passes the rest to
 * ResetValue.decodeValue.
 */
package com.teldaro.geotab;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** Read and store user preferences in shared preferences */
public class Pref {

    /** Application context */
    private static Context mContext = Info.getContext();

     /** Read and store user String preferences in shared preferences */
    public static void setString(Context context, String fileName, String key, String value) {
        // fileName picks the preferences file; a name not used before gives an empty file.
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply returns before the disk write ends, but later reads in this process already see
        // the new value.
        editor.apply();
    }

    public static String getString(Context context, String fileName, String key, String defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Returns defValue when the key is absent; a key stored with another type throws
        // ClassCastException.
        return prefs.getString(key, defValue);
    }

    public static String getEncrypted(Context context, String fileName, String key, String defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        String encrypted = prefs.getString(key, defValue);
        // The stored or default string must be at least two characters long, or substring throws
        // StringIndexOutOfBoundsException. A missing key with a null defValue throws
        // NullPointerException. The remainder is trimmed before it is decoded.
        String sequence = encrypted.substring(2).trim();
        return ResetValue.decodeValue(sequence);
    }

    /** Read and store user boolean preferences in shared preferences */
    public static void setBoolean(Context context,  String fileName, String key, boolean value) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // A missing key returns defValue, the same as for strings.
        return prefs.getBoolean(key, defValue);
    }

    /** Read and store user integer preferences in shared preferences */
    public static void setInt(Context context, String fileName, String key, int value) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String fileName, String key, int defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);

    }

    /** Read and store user float preferences in shared preferences */
    public static void setFloat(Context context, String fileName, String key, float value) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static float getFloat(Context context, String fileName, String key, float defValue) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getFloat(key, defValue);
    }

    /** Read all user preferences in shared preferences */
    public static Map<String, ?> getAll(Context context, String fileName) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Returns every key and value pair in the file; the platform says callers must not modify
        // this map.
        Map<String, ?> all = prefs.getAll();
        return all;
    }

    public static void deleteKey(Context context, String fileName, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that is not present leaves the file unchanged.
        editor.remove(key);
        editor.apply();
    }

    public static boolean keyExists(Context context, String fileName, String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Checks only that the key is present, whatever type its value has.
        return prefs.contains(key);
    }

}
