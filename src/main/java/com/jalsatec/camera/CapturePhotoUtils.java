package com.jalsatec.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Saves photos into the shared image collection of MediaStore.
 */
public class CapturePhotoUtils {

    /**
     * Adds the bitmap as a JPEG to MediaStore's images and returns the new item's Uri as a string.
     * On any failure, including a null bitmap, the row made for it is deleted again and null is
     * returned.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        Uri url = null;
        try {
            if (source == null) {
                return null;
            }
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (url == null) {
                return null;
            }
            OutputStream imageOut = cr.openOutputStream(url);
            if (imageOut == null) {
                throw new IllegalStateException("No output stream for " + url);
            }
            try {
                if (!source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut)) {
                    throw new IllegalStateException("JPEG encoding failed");
                }
            } finally {
                imageOut.close();
            }
            return url.toString();
        } catch (Exception e) {
            if (url != null) {
                try {
                    cr.delete(url, null, null);
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
