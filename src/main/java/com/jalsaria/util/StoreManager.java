/*
 * Maps each FILETYPE to its file name and hands loading and saving to IOUtil's serialized-object
 * helpers. Load returns null and save returns false when the file can't be read or written.
 */
package com.jalsaria.util;

import android.content.Context;

import java.io.Serializable;

/**
 * Keeps data in local storage by kind: each FILETYPE is one file.
 */
public class StoreManager {

    public enum SAVETYPE {
        SERIALIZABLE
    }

    public enum FILETYPE {
        /**
         * Stored as the file PhoneCache in the app's private files directory.
         */
        PHONE_HISTORY_LOCATE("PhoneCache");

        private final String fileName;

        FILETYPE(String fileName) {
            this.fileName = fileName;
        }
    }

    public static Object loadData(Context context, SAVETYPE saveType, FILETYPE fileType) {
        return IOUtil.loadSerializableLocate(context, fileType.fileName);
    }

    public static boolean saveData(Context context, SAVETYPE saveType, FILETYPE fileType, Serializable data) {
        return IOUtil.saveSerializableLocate(context, fileType.fileName, data);
    }
}
