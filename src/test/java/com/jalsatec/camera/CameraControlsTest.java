/*
 * Checks that the camera screen's buttons act on state shared with the rest of the app, on the
 * phone CameraHost builds before each test. Start, stop and reset of the measurement must show the
 * same way on the graph screen the camera was opened from. The flash button steps through the back
 * camera's flash modes, and the side button swaps between the two cameras. A choice of video mode
 * must carry over to the next camera screen, and accelerometer tilts must turn the readings table
 * and the flash button. A second test uses a phone with a single back camera.
 */
package com.jalsatec.camera;

import static com.jalsatec.camera.CameraPhotoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.jalsatec.R;
import com.jalsatec.refactor.ActivityGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;


import java.time.Duration;

/** Job 13: the camera screen's controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraControlsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from reset singletons and the same
        // registered cameras, microphone, sensor and storage.
        CameraHost.setUp();
    }

    @Test
    public void controlsDriveTheMeasurementCameraModeAndTable() throws Exception {
        // The graph controller is kept, not just the camera screen, so the assertions can read the
        // graph screen's button and max dB text too.
        ActivityController<ActivityGraph> graph = CameraHost.graph();
        final CameraActivity camera = CameraHost.openCameraFromGraph(graph).get();

        // start, reset and stop reach the graph screen
        camera.findViewById(R.id.startImageButton).performClick();
        // The first click starts the measurement on the tone source. Waiting until the max dB text
        // leaves "0.0 dB" proves that samples were measured, not only that the button was pressed.
        CameraHost.waitFor(() -> !text(camera, R.id.maxdBTextView).equals("0.0 dB"));
        assertEquals(R.drawable.stop_white_bt, image(camera, R.id.startImageButton));
        // The graph screen's own start/stop background switches as well, so both screens follow
        // one shared measurement state.
        assertEquals(R.drawable.button_stope, graphButton(graph.get()));
        camera.findViewById(R.id.startImageButton).performClick();
        // Stopping posts its UI changes to the main looper, so the looper must be idled before the
        // icons are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.start_white_bt, image(camera, R.id.startImageButton));
        assertEquals(R.drawable.button_playy, graphButton(graph.get()));
        // The reading is saved before reset so the next assertion can show that reset cleared it.
        String reading = text(camera, R.id.maxdBTextView);
        camera.findViewById(R.id.resetImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(reading, text(camera, R.id.maxdBTextView));
        // After reset both screens must show the same max dB text, which also covers a reset that
        // changes only one of them.
        assertEquals(text(graph.get(), R.id.textview_max_db), text(camera, R.id.maxdBTextView));

        // flash: auto, on, off, auto on the back camera; none but off on the front one
        String[] modes = {"auto", "on", "off", "auto"};
        int[] icons = {R.drawable.flash_auto_bt, R.drawable.flash_on_bt, R.drawable.flash_off_bt, R.drawable.flash_auto_bt};
        // Round 0 checks the starting state without a click. Rounds 1 to 3 each click once, so a
        // starting "auto" must go to "on", then "off", then back to "auto". Both the icon and the
        // camera driver's flash parameter are checked in each round.
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                camera.findViewById(R.id.cameraFlashModeBt).performClick();
            assertEquals(icons[i], image(camera, R.id.cameraFlashModeBt));
            assertEquals(modes[i], camera.m_cameraManager.getCamera().getParameters().getFlashMode());
        }
        // CameraHost gives the front camera no flash modes, so the flash icon must fall back to
        // flash_off as soon as the front camera is opened.
        camera.findViewById(R.id.cameraOrienationModeBt).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, facing(ShadowCamera.getLastOpenedCameraId()));
        assertEquals(R.drawable.flash_off_bt, image(camera, R.id.cameraFlashModeBt));
        // A second click must reopen the back camera, so the side button toggles rather than
        // cycling through more cameras.
        camera.findViewById(R.id.cameraOrienationModeBt).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing(ShadowCamera.getLastOpenedCameraId()));

        // video mode is remembered by the next camera screen
        camera.findViewById(R.id.cameraModeimageButton).performClick();
        assertEquals(R.drawable.camera_mode_video_bt, image(camera, R.id.photoMakeBt));
        // A fresh activity built from the same intent has to read the video choice from stored
        // state, because the intent itself is unchanged.
        CameraActivity next = Robolectric.buildActivity(CameraActivity.class, camera.getIntent()).setup().get();
        assertFalse(next.getBoolean("photoMode"));
        assertEquals(R.drawable.camera_mode_video_bt, image(next, R.id.photoMakeBt));
        assertEquals(View.VISIBLE, next.findViewById(R.id.timerTextView).getVisibility());

        // the table turns with the phone: landscape both ways, upside down, upright
        float[][] tilts = {{9.8f, 0, 0}, {-9.8f, 0, 0}, {0, -9.8f, 0}, {0, 9.8f, 0}};
        int[] angles = {90, 270, 180, 0};
        for (int i = 0; i < 4; i++) {
            CameraHost.tilt(tilts[i][0], tilts[i][1], tilts[i][2]);
            // A second of looper time lets the rotation settle before it is compared exactly
            // (delta 0).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(angles[i], next.findViewById(R.id.tabloLlinearLayout).getRotation(), 0);
            assertEquals(angles[i], next.findViewById(R.id.cameraFlashModeBt).getRotation(), 0);
        }
    }

    @Test
    public void aPhoneWithOnlyABackCameraKeepsItWhenTheSideIsSwitched() throws Exception {
        ShadowCamera.clearCameraInfo();
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so this phone has only
        // camera 0 and it faces back.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraActivity camera = CameraHost.openCameraFromGraph(CameraHost.graph()).get();
        camera.findViewById(R.id.cameraOrienationModeBt).performClick();
        // After the side switch the last opened id must still be 0, and the manager must not
        // report a front camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(camera.m_cameraManager.cameraIsFront());
    }

    private static int image(CameraActivity activity, int id) {
        // Returns the resource id the button's drawable was inflated from, so icons are compared
        // by resource rather than by pixels.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int graphButton(ActivityGraph graph) {
        // The graph screen shows its start/stop state through the button's background, not through
        // an image drawable.
        return shadowOf(graph.findViewById(R.id.button_start_stop).getBackground()).getCreatedFromResId();
    }

    private static int facing(int id) {
        // Asks the registered CameraInfo of that id which side it faces, so the tests can tell
        // which camera the activity opened last.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing;
    }
}
