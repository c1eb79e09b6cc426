package com.test.callpolice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * SharedPreferences access. String, Boolean, Integer and Long are stored as such; any other
 * object (the LoginBean) as Gson JSON.
 */
public class SpUtils {
    private static final String FILE_NAME = "callpolice_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, new Gson().toJson(value));
        }
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    /**
     * Returns the stored value of defaultObject's type (String, Boolean, Integer or Long), or
     * defaultObject when nothing is stored.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        return sp.getString(key, (String) defaultObject);
    }

    /**
     * Reads an object stored by put as JSON; null when none is stored.
     */
    public static <T> T getObject(Context context, String key, Class<T> type) {
        String json = sp(context).getString(key, null);
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, type);
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
