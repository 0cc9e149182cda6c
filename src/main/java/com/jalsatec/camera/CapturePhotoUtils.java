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
        if (source == null) {
            return null;
        }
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
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream imageOut = cr.openOutputStream(url)) {
                if (source.compress(Bitmap.CompressFormat.JPEG, 90, imageOut)) {
                    return url.toString();
                }
            }
        } catch (Exception e) {
            // no row, or no stream to write the picture to
        }
        if (url != null) {
            cr.delete(url, null, null);
        }
        return null;
    }
}
