/*
 * One shared Gson turns JSON text into objects and back, returning null instead of throwing for
 * null or malformed text. The file helpers write and read one Java-serialized object per name
 * under the app's private files directory. Load gives null and save gives false on any failure.
 */
package com.jalsaria.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * JSON both ways with Gson, and Serializable objects kept by name in the app's private files.
 */
public class IOUtil {

    /**
     * Gson instances are thread-safe, so one is shared by all callers.
     */
    private static final Gson gson = new Gson();

    /**
     * Null for null or malformed JSON.
     */
    public static <T> T json2Obj(String json, Class<T> clazz) {
        try {
            return json == null ? null : gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The TypeToken form keeps generic arguments such as ApiResult<Config>, which a Class object
     * cannot carry.
     */
    public static <T> T json2Obj(String json, TypeToken<T> type) {
        try {
            return json == null ? null : gson.<T>fromJson(json, type.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String obj2Json(Object obj) {
        // With Gson's defaults, null fields are left out of the output.
        return gson.toJson(obj);
    }

    /**
     * Null when nothing is stored under name or it can't be read.
     */
    public static Object loadSerializableLocate(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            // The stream closes in finally even if readObject throws. A corrupt file or a changed
            // class ends in the catch and returns null.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean saveSerializableLocate(Context context, String name, Serializable obj) {
        try {
            // Overwrites any earlier file of the same name.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)));
            try {
                out.writeObject(obj);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void clearSerializableLocate(Context context, String name) {
        // Deleting a missing file just does nothing.
        new File(context.getFilesDir(), name).delete();
    }
}
