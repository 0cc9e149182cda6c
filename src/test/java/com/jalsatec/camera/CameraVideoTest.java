/*
 * Follows a video from recording to playback. In video mode the shutter starts the recorder. The
 * test reads the recorder's output path through reflection and writes a real clip there, then
 * waits for thumbnails before stopping. Saving on the done screen starts the ffmpeg encode in the
 * background. Once the work folder is gone, the test checks the notification, the file under
 * DCIM/Camera and the intent the notification opens. Other tests check that leaving the screen
 * stops the thumbnails, that a second notice points at its own file, and that a failed encode
 * frees the generator without announcing success.
 */
package com.jalsatec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Environment;

import com.jalsatec.R;
import com.jalsatec.refactor.ActivityGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Job 12: a video with the readings burnt in by ffmpeg, saved under DCIM, opened from the notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraVideoTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts on freshly built cameras, microphone, sensor and storage, with no
        // earlier notifications or saved videos.
        CameraHost.setUp();
    }

    @Test
    public void recordingIsEncodedWithTheOverlayAndSaved() throws Exception {
        ActivityController<ActivityGraph> graph = CameraHost.graph();
        final CameraActivity camera = CameraHost.openCameraFromGraph(graph).get();
        camera.findViewById(R.id.startImageButton).performClick();
        // The measurement must have readings before recording, so that the preview carries
        // non-empty maxDBs.
        CameraHost.waitFor(() -> !CameraPhotoTest.text(camera, R.id.maxdBTextView).equals("0.0 dB"));
        camera.findViewById(R.id.cameraModeimageButton).performClick();
        camera.findViewById(R.id.photoMakeBt).performClick();
        // The recorder is private to the video manager, so reflection is needed to reach its
        // shadow and read the output path.
        Field field = camera.m_videoManager.getClass().getDeclaredField("m_mediaRecorder");
        field.setAccessible(true);
        String path = shadowOf((MediaRecorder) field.get(camera.m_videoManager)).getOutputPath();
        // The clip is written to the recorder's own output path, so ffmpeg has a real file to read
        // when encoding.
        CameraHost.record(path, false);
        final File folder = new File(path).getParentFile();
        // Waiting for the second thumbnail makes sure at least two overlay images are in the work
        // folder before recording stops.
        CameraHost.waitFor(() -> new File(folder, "file0002.png").exists());
        camera.findViewById(R.id.photoMakeBt).performClick();

        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertTrue(preview.getBooleanExtra("isVideo", false));
        assertEquals(path, preview.getStringExtra("path"));
        // The info bundle carries the readings taken during recording.
        assertFalse(preview.getBundleExtra("info").getParcelableArrayList("maxDBs").isEmpty());
        CameraDoneActivity done = Robolectric.buildActivity(CameraDoneActivity.class, preview).setup().get();
        done.findViewById(R.id.saveBt).performClick();
        assertTrue(done.isFinishing());

        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Encoding finishes in the background, and the work folder is removed only at the end.
        CameraHost.waitFor(() -> !folder.exists());
        Notification notice = notifications.getAllNotifications().get(0);
        assertEquals("The video file has been encoded", notice.extras.getString(Notification.EXTRA_TITLE));
        // At the end exactly two notification channels are registered.
        assertEquals(2, notifications.getNotificationChannels().size());

        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        // Exactly one video is saved.
        assertEquals(1, saved.length);
        int[] frame = CameraHost.frame(saved[0].getPath(), 480, 640, 0.7);
        // At 0.7 s the pixel at (240, 100) is still the clip's blue, and the pixel at (20, 630) is
        // the light table background, so the overlay is burnt in at the bottom.
        assertTrue(Color.blue(frame[100 * 480 + 240]) > 200 && Color.red(frame[100 * 480 + 240]) < 60);
        int table = frame[630 * 480 + 20];
        assertTrue(Color.red(table) > 200 && Color.green(table) > 200);

        // The notification's pending intent is followed by starting the activity it holds, as a
        // tap would.
        Intent click = shadowOf(notice.contentIntent).getSavedIntent();
        ClickActivity player = Robolectric.buildActivity(ClickActivity.class, click).create().get();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The content URI must give the saved file's byte count, so the player opens the encoded
        // output and not the raw recording.
        assertEquals(saved[0].length(), player.getContentResolver().openFileDescriptor(view.getData(), "r").getStatSize());
        assertEquals("video/mp4", view.getType());
        // The raw recording is deleted once the encoded copy exists.
        assertFalse(new File(path).exists());
    }

    @Test
    public void leavingWhileRecordingStopsTheThumbnails() throws Exception {
        ActivityController<CameraActivity> controller = CameraHost.openCameraFromGraph(CameraHost.graph());
        CameraActivity camera = controller.get();
        camera.findViewById(R.id.cameraModeimageButton).performClick();
        camera.findViewById(R.id.photoMakeBt).performClick();
        // The thumbnails go into the folder that holds the recording path.
        File folder = new File(camera.m_videoPath).getParentFile();
        CameraHost.waitFor(() -> new File(folder, "file0001.png").exists());
        // The screen goes through pause, stop and destroy while the recorder is still running.
        controller.pause().stop().destroy();
        // The first sleep lets any thumbnail already being written finish before counting.
        Thread.sleep(600);
        int made = folder.list().length;
        Thread.sleep(1100);
        // No new thumbnail may appear during a further 1.1 seconds.
        assertEquals(made, folder.list().length);
    }

    @Test
    public void aSecondNoticeOpensItsOwnVideo() {
        com.jalsatec.camera.managers.NotificationManager notify = com.jalsatec.camera.managers.NotificationManager.shared();
        // Two encodes finish one after the other. The assertion below fails if the notice still
        // opens the first path.
        notify.stopVideoEncoding("/first.mp4");
        notify.stopVideoEncoding("/second.mp4");
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The intent held by the first notification in the list must name the second file.
        assertEquals("/second.mp4", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("filename"));
    }

    @Test
    public void failedEncodingIsNotAnnouncedAndFreesTheGenerator() throws Exception {
        final CameraActivity camera = CameraHost.openCameraFromGraph(CameraHost.graph()).get();
        camera.findViewById(R.id.cameraModeimageButton).performClick();
        camera.findViewById(R.id.photoMakeBt).performClick();
        String path = camera.m_videoPath;
        // A real clip is written first, so recording and thumbnails run as usual.
        CameraHost.record(path, false);
        final File folder = new File(path).getParentFile();
        // The canonical path is taken while the folder exists, so it can be compared with the
        // resolved targets of the descriptor links below, even after the folder has been deleted.
        String dir = folder.getCanonicalPath();
        CameraHost.waitFor(() -> new File(folder, "file0001.png").exists());
        camera.findViewById(R.id.photoMakeBt).performClick();
        // the recording is damaged, so ffmpeg cannot read it
        Files.write(new File(path).toPath(), new byte[1000]);

        CameraDoneActivity done = Robolectric.buildActivity(CameraDoneActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();
        done.findViewById(R.id.saveBt).performClick();
        // The work folder is removed even when encoding fails.
        CameraHost.waitFor(() -> !folder.exists());
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // A notice is shown, but its title must not be the success title.
        assertNotEquals("The video file has been encoded", notice.extras.getString(Notification.EXTRA_TITLE));
        // The busy flag must be cleared after the failure, so the shared generator accepts the
        // next job.
        assertFalse(CameraDoneActivity.m_vidGen.m_busy);
        // no frame file is left open
        for (File fd : new File("/proc/self/fd").listFiles())
            if (Files.isSymbolicLink(fd.toPath()))
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(dir));
    }
}
