/*
 * Walks the photo path from start to end. The measurement is run and stopped so that the camera
 * screen shows the same readings as the graph screen. Then the shutter is pressed, and the test
 * calls the Camera's JPEG callback itself through reflection with a picture it made. The done
 * screen that opens is built twice from the same intent: once to check the retake button, and once
 * to check that saving writes a JPEG into MediaStore with the readings table drawn on it.
 * assertTable and redPixels check the picture by sampling pixel colours, and text() is the text
 * reader that the other camera tests import.
 */
package com.jalsatec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.refactor.ActivityGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** Job 11: a photo from the graph screen with the readings drawn on it, saved or retaken. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPhotoTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with fresh singletons and the same simulated
        // phone.
        CameraHost.setUp();
    }

    @Test
    public void photoCarriesTheLiveReadingsAndGoesToTheGallery() throws Exception {
        ActivityController<ActivityGraph> graph = CameraHost.graph();
        final CameraActivity camera = CameraHost.openCameraFromGraph(graph).get();
        // The mode label comes from the SPL mode the graph screen was opened with.
        assertEquals("SPL mode", text(camera, R.id.rtaModeTextView));

        camera.findViewById(R.id.startImageButton).performClick();
        CameraHost.waitFor(() -> !text(camera, R.id.maxdBTextView).equals("0.0 dB"));
        camera.findViewById(R.id.startImageButton).performClick();
        // Idles so the stop's UI updates are applied before the readings are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Both screens must show the same max dB and max Hz, so the camera screen must read the
        // measurement's values rather than keep its own.
        assertEquals(text(graph.get(), R.id.textview_max_db), text(camera, R.id.maxdBTextView));
        assertEquals(text(graph.get(), R.id.textview_max_hz), text(camera, R.id.maxHzTextView));

        // The shutter only registers the callback on the Camera. No picture arrives until the
        // callback is called below.
        camera.findViewById(R.id.photoMakeBt).performClick();
        // the camera hands over its JPEG: a blue landscape picture
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 95 keeps the blue solid enough that the colour checks in assertTable still hold
        // after compression.
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        Camera device = camera.m_cameraManager.getCamera();
        // The callback is kept in a private Camera field, so it is read through reflection and
        // called with the test's JPEG and the device.
        Field callback = Camera.class.getDeclaredField("mJpegCallback");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(device)).onPictureTaken(jpeg.toByteArray(), device);

        // Taking the picture must start the done screen. Its intent is reused below for two
        // independent screens.
        Intent done = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraDoneActivity.class.getName(), done.getComponent().getClassName());
        CameraDoneActivity retake = Robolectric.buildActivity(CameraDoneActivity.class, done).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) retake.findViewById(R.id.photoImageView)).getDrawable()).getBitmap();
        // The shown bitmap must already be portrait and carry the table, before anything is saved.
        assertTable(shown);
        retake.findViewById(R.id.reTakeBt).performClick();
        // Retake just finishes the done screen, so the user goes back to the camera.
        assertTrue(retake.isFinishing());

        CameraDoneActivity save = Robolectric.buildActivity(CameraDoneActivity.class, done).setup().get();
        ShadowContentResolver store = shadowOf(save.getContentResolver());
        // The fresh screen has inserted nothing yet, so the insert read below can only come from
        // the save.
        assertTrue(store.getInsertStatements().isEmpty());
        store.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Output for id 1 is captured, the id the save's insert is expected to get once the
        // counter is set to 0, so the written JPEG ends up in this buffer.
        store.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        save.findViewById(R.id.saveBt).performClick();
        assertTrue(save.isFinishing());
        assertEquals("image/jpeg",
                store.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The bytes written to the store decode to a picture with the same layout as the one
        // shown.
        assertTable(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()));
    }

    @Test
    public void pictureThatCannotBeDecodedStillOpensThePreview() throws Exception {
        final CameraActivity camera = CameraHost.openCameraFromGraph(CameraHost.graph()).get();
        camera.findViewById(R.id.photoMakeBt).performClick();
        // the camera hands over a JPEG cut off after its first bytes
        Camera device = camera.m_cameraManager.getCamera();
        Field callback = Camera.class.getDeclaredField("mJpegCallback");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(device)).onPictureTaken(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, device);

        Intent done = shadowOf(camera).getNextStartedActivity();
        // Even so, the done screen must still be started.
        assertEquals(CameraDoneActivity.class.getName(), done.getComponent().getClassName());
    }

    /** Portrait (turned like the phone), the photo above and the light readings table at the bottom. */
    private static void assertTable(Bitmap photo) {
        // The landscape 640x480 input comes back as 480x640, turned like the phone.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // A point at (240, 100) in the upper middle must still be the photo's blue.
        int top = photo.getPixel(240, 100);
        assertTrue(Color.blue(top) > 200 && Color.red(top) < 60);
        // The point 20 px in and 10 px above the bottom edge lies on the table, whose background
        // has strong red and green.
        int table = photo.getPixel(20, 640 - 10);
        assertTrue(Color.red(table) > 200 && Color.green(table) > 200);
        // The middle third (x 160 to 319) of the bottom 125 rows must hold some dB-coloured text.
        assertNotEquals(0, redPixels(photo, 160, 320, 640 - 125, 640));
    }

    /** Pixels of the dB colour (the max dB value and "total score") in the given area. */
    static int redPixels(Bitmap bitmap, int x0, int x1, int y0, int y1) {
        // Counts pixels with x in [x0, x1) and y in [y0, y1) whose red is above 150 while green
        // and blue are both below 100.
        int count = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100)
                    count++;
            }
        return count;
    }

    static String text(android.app.Activity activity, int id) {
        // TextView text can be styled, so it is turned into a plain String before comparing.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
