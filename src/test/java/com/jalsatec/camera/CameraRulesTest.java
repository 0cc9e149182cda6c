/*
 * Tests the drawing, orientation and video parts on their own, without going through the camera
 * screen. Drawing.drawTablo is checked by measuring, on black or empty bitmaps, where the red dB
 * text and the dark values land, at two photo widths and in two modes. OrientationManager is fed
 * accelerometer events directly and checked for its EXIF orientation code and for what it tells
 * its delegate. VideoGenerator is given a real recorded clip and two overlay images; its ffmpeg
 * output is then checked for codecs, the position of the overlay, and a change of overlay between
 * the two frames sampled.
 */
package com.jalsatec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;

import com.jalsatec.camera.generators.Drawing;
import com.jalsatec.camera.generators.VideoGenerator;
import com.jalsatec.camera.managers.MediaManager;
import com.jalsatec.camera.managers.OrientationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

/** The rules the camera jobs rest on: the table's layout, the orientation codes, what ffmpeg is told. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRulesTest {

    /**
     * The application context from Robolectric, shared by every test in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tableSitsAtTheBottomInThreeCentredColumnsScaledToNarrowPhotos() {
        // Photos are 960x1280 and 480x640. The scale k is 1 for the first and 0.5 for the second,
        // and every expected size is multiplied by it.
        for (int width : new int[]{960, 480}) {
            Bitmap photo = Bitmap.createBitmap(width, width * 4 / 3, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLACK);
            Bitmap result = Drawing.drawTablo(context, reading("SPL mode", "120.5 dB"), photo);
            float k = width / 960f;
            // The table is 250*k high: for 960 wide, top = 1280 - 250 = 1030 and each column is
            // 320 px. For 480 wide, top = 640 - 125 = 515 and each column is 160 px.
            int bottom = result.getHeight(), top = bottom - Math.round(250 * k), column = width / 3;
            // One row above the table the black photo is unchanged, and one row below it the light
            // table background starts.
            assertEquals(Color.BLACK, result.getPixel(2, top - 1));
            assertTrue(Color.red(result.getPixel(2, top + 1)) > 200);
            // the max dB in red, centred in the middle column near the top of the table
            int[] db = box(result, 0, width, 0, bottom, true);
            // Red pixels are searched over the whole bitmap. They must be centred on the width to
            // within 8*k and lie in the first 150*k rows of the table.
            assertEquals(width / 2f, (db[0] + db[1]) / 2f, 8 * k);
            assertTrue(db[2] > top && db[3] < top + 150 * k);
            // max Hz, time and the current level: dark values centred in their columns above the labels
            for (int c = 0; c < 3; c++) {
                // The band of values runs from 110*k to 55*k above the bottom, 1170 to 1225 for
                // the wider photo. The dark text in each column must centre on that column's
                // middle: 160, 480 and 800 there.
                int[] value = box(result, c * column, (c + 1) * column,
                        bottom - Math.round(110 * k), bottom - Math.round(55 * k), false);
                assertEquals(c * column + column / 2f, (value[0] + value[1]) / 2f, 8 * k);
            }
        }
        // PWR mode labels the outer columns "Ampere" and "Volt" in place of "frequency" and "realtime score"
        Bitmap empty = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
        Bitmap pwr = Drawing.drawTablo(context, reading("PWR mode", "1 W"), empty);
        Bitmap spl = Drawing.drawTablo(context, reading("SPL mode", "1 W"), empty);
        // The bottom 40 rows hold the labels, and they must differ between PWR and SPL.
        assertFalse(Bitmap.createBitmap(pwr, 0, 1240, 960, 40).sameAs(Bitmap.createBitmap(spl, 0, 1240, 960, 40)));
        // Rows 1100 to 1199 hold the values. With the same reading strings they must be identical
        // in both modes.
        assertTrue(Bitmap.createBitmap(pwr, 0, 1100, 960, 100).sameAs(Bitmap.createBitmap(spl, 0, 1100, 960, 100)));
    }

    @Test
    public void orientationCodesFollowTheAccelerometer() {
        OrientationManager orientation = new OrientationManager();
        orientation.init(context);
        // Slot 0 records the last portrait flag the delegate got and slot 1 the last up flag. They
        // stay null until the first call.
        final Boolean[] told = new Boolean[2];
        orientation.setDelegate((portrait, up) -> {
            told[0] = portrait;
            told[1] = up;
        });
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Gravity along +y gives ROTATE_90, along -y ROTATE_270, along +x UNDEFINED, and along -x
        // ROTATE_180.
        float[][] gravity = {{0, 9.8f, 0}, {0, -9.8f, 0}, {9.8f, 0, 0}, {-9.8f, 0, 0}};
        int[] codes = {ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270,
                ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_ROTATE_180};
        for (int i = 0; i < 4; i++) {
            orientation.onSensorChanged(SensorEventBuilder.newBuilder(sensor, gravity[i]).build());
            assertEquals(codes[i], orientation.getOrientation());
            // The first two events (along y) are portrait, and the events with even index are the
            // up ones.
            assertEquals(i < 2, told[0]);
            assertEquals(i % 2 == 0, told[1]);
        }
        // lying flat counts as portrait, keeps up or down and tells nobody
        orientation.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, 9.8f}).build());
        // After the last event (landscape, not up), lying flat gives portrait with the same up
        // flag, so the code becomes ROTATE_270. told[0] is still false from that last landscape
        // call, which proves the delegate was not called.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation.getOrientation());
        assertFalse(told[0]);
    }

    @Test
    public void ffmpegBurnsTwoFramesASecondCentredAtTheBottomAndKeepsTheSound() throws Exception {
        String path = MediaManager.getVideoPath(context);
        // A real one-second clip with sound is written to the app's video path, because the
        // generator runs ffmpeg on it.
        CameraHost.record(path, true);
        VideoGenerator generator = new VideoGenerator(path);
        // Two overlays 240 wide and 640 high, with different max dB values, so the two halves of
        // the clip can be told apart.
        generator.makePhoto(0, reading("SPL mode", "1.0 dB"), 240, 640);
        generator.makeLastPhoto(path, 1, reading("SPL mode", "188.8 dB"), 240, 640);
        final File folder = new File(path).getParentFile();
        assertTrue(new File(folder, "file0001.png").exists());
        // After these two calls file0001.png exists and file0002.png does not.
        assertFalse(new File(folder, "file0002.png").exists());

        // setUp runs again before encoding, which resets singletons and re-registers the simulated
        // devices and storage.
        CameraHost.setUp();
        assertTrue(generator.generate(path, new Bundle()));
        // Encoding runs in the background. The work folder disappears only once it has finished.
        CameraHost.waitFor(() -> !folder.exists());
        String out = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles()[0].getPath();
        // ffprobe prints one line per stream: an H.264 video stream and an AAC audio stream, so
        // the sound was kept.
        assertEquals("h264\naac\n", new String(CameraHost.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", out)));
        // The frames are taken at 0.2 s and 0.7 s, one in each half of the one-second clip.
        int[] first = CameraHost.frame(out, 480, 640, 0.2), second = CameraHost.frame(out, 480, 640, 0.7);
        for (int[] frame : new int[][]{first, second}) {
            // The pixel at (100, 630) lies left of the overlay, which starts at (480 - 240) / 2 =
            // 120, and (240, 500) lies above it. Both must still be the clip's blue.
            assertEquals(255, Color.blue(frame[630 * 480 + 100]), 40);
            assertEquals(255, Color.blue(frame[500 * 480 + 240]), 40);
            // The pixel at (130, 630) lies inside the centred overlay, on the light table
            // background.
            assertTrue(Color.red(frame[630 * 480 + 130]) > 200);
        }
        int changed = 0;
        // Over the overlay area (x 120 to 359, y 515 to 639), some red channel must change by more
        // than 100 between the two frames, which shows that the second image replaced the first.
        for (int y = 515; y < 640; y++)
            for (int x = 120; x < 360; x++)
                if (Math.abs(Color.red(first[y * 480 + x]) - Color.red(second[y * 480 + x])) > 100)
                    changed++;
        assertNotEquals(0, changed);
    }

    private static Bundle reading(String mode, String db) {
        // Every reading is the same except the mode and max dB, so only those two can cause a
        // difference in the drawings.
        Bundle data = new Bundle();
        data.putString("mode", mode);
        data.putString("maxdB", db);
        data.putString("maxHz", "50 Hz");
        data.putString("time", "00:10");
        data.putString("current", "99.9 dB");
        return data;
    }

    /** The bounds (x0, x1, y0, y1) of the red (dB colour) or of the dark pixels in the area. */
    private static int[] box(Bitmap bitmap, int x0, int x1, int y0, int y1, boolean red) {
        // The box starts inverted, with min at the high edge and max at the low edge, so any
        // matching pixel tightens it. If nothing matches it stays inverted and the assertion below
        // fails.
        int[] box = {x1, x0, y1, y0};
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                int c = bitmap.getPixel(x, y);
                // dB colour means red above 150 with green below 100. Dark means red below 60 with
                // alpha above 200, so transparent pixels are not counted.
                boolean dbColour = Color.red(c) > 150 && Color.green(c) < 100;
                if (red ? dbColour : Color.red(c) < 60 && Color.alpha(c) > 200) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], y);
                }
            }
        assertTrue(box[0] <= box[1]);
        return box;
    }
}
