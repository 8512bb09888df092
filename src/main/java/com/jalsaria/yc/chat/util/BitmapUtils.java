/*
 * Writes a bitmap to a PNG file under a given folder and decodes an image file back into a bitmap;
 * both helpers are static and keep no state.
 */
package com.jalsaria.yc.chat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Writes the bitmap as PNG to dir/fileName; gives the file's path, or null when it can't.
     */
    public static String saveBitmapToLocate(Bitmap bitmap, String dir, String fileName) {
        File folder = new File(dir);
        // Makes the folder and any missing parents before the file is opened.
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Runs even when compressing throws, so the file handle is not left open.
                out.close();
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
