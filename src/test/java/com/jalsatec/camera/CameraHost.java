/*
 * Builds the simulated phone shared by the camera tests and drives the steps between its parts.
 * setUp must run first: it resets singletons and registers the cameras, recorder profile, tone
 * source, accelerometer and storage that the other helpers and the activities use. graph() and
 * openCameraFromGraph() together open the camera screen the way a user would reach it, including
 * the permission round trip. waitFor() lets background work finish while main-looper tasks run.
 * run(), record() and frame() call the ffmpeg and ffprobe programs to make real clips and read
 * real frames, and record() registers each clip's duration and first frame with the metadata
 * retriever shadow.
 */
package com.jalsatec.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.ActivityGraph;
import com.jalsatec.refactor.ActivityMain;
import com.jalsatec.refactor.device.devices.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The phone the camera jobs run on: a back camera with flash and a 480p recorder, a front one
 * without flash, a microphone that hears a 1 kHz tone, an accelerometer, external storage with
 * DCIM, and the app's graph screen from which the camera is opened.
 */
final class CameraHost {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private CameraHost() {
    }

    static void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Microphone permission is granted up front, so the measurement can start without a
        // prompt. Camera permission is left out on purpose so that openCameraFromGraph can go
        // through the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clearing first stops cameras from an earlier test, or from a repeated setUp call, from
        // adding up under the same ids.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "auto", "on", "off");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A 480p profile for camera 0: 30 fps, MPEG-4 with H.264 at 2,000,000 bit/s, 640x480, and
        // AAC at 96,000 bit/s, 44,100 Hz mono.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000,
                30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The phase counter lives in the source, so each read carries on the sine wave where
            // the last read stopped instead of restarting it at zero.
            long phase;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * phase++ / 44100.0));
                // Every request is filled completely, so reads never come back short.
                return size;
            }
        });
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs() leaves an existing DCIM folder as it is, so calling setUp a second time does no
        // harm.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
    }

    private static void addCamera(int id, int facing, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only so its parameters can be changed, then released again, so no
        // device is left open when a test starts.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        if (flashModes.length == 0)
            parameters.remove("flash-mode-values");
        camera.release();
    }

    /** The graph screen in SPL mode, its camera button pressed once the camera is allowed. */
    static ActivityController<CameraActivity> openCameraFromGraph(ActivityController<ActivityGraph> graph) {
        // Camera permission is not granted yet, so this first click must produce a permission
        // request. That request is asserted on the next line.
        graph.get().findViewById(R.id.cameraBt).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(graph.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The first click's started activities are cleared, so the intent taken below can only
        // come from the second click.
        shadowOf(graph.get()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        graph.get().findViewById(R.id.cameraBt).performClick();
        Intent intent = shadowOf(graph.get()).getNextStartedActivityForResult().intent;
        // The graph screen is paused and stopped, as it would be when the camera screen covers it,
        // before the camera activity is built.
        graph.pause().stop();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // The preview surface has to exist before the camera screen can use it, and Robolectric
        // never creates one by itself.
        surfaceCreated(camera.get());
        return camera;
    }

    static ActivityController<ActivityGraph> graph() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGraph.class)
                .putExtra(ActivityMain.DEVICE_MODE, Device.ModeType.SPL.ordinal());
        return Robolectric.buildActivity(ActivityGraph.class, intent).setup();
    }

    /** The window system creates the preview surface. */
    static void surfaceCreated(CameraActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) shadowOf((SurfaceView) activity.findViewById(R.id.surface_camera))).getFakeSurfaceHolder();
        // Each callback gets the same holder, as the window system would do it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    static void tilt(float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The event goes to every listener currently registered on the accelerometer. A screen
        // that has not registered yet misses it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs the tasks that background threads have posted to the main looper,
            // which is why a plain sleep loop would not work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The deadline is checked only after the condition, so a condition that comes true in
            // the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to move on between idle rounds.
            Thread.sleep(20);
        }
    }

    /** Runs Debian's ffmpeg (or ffprobe) and returns what it wrote to stdout. */
    static byte[] run(String... command) throws Exception {
        // Standard input comes from /dev/null, so ffmpeg never waits for console input. Standard
        // error goes to the test's own output, so failures are visible.
        Process process = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All of standard output is read before waiting, so a large raw frame cannot fill the pipe
        // and block the process.
        byte[] out = process.getInputStream().readAllBytes();
        // The process must end within 60 seconds with exit code 0, or the test fails.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        return out;
    }

    /** The camera records a blue portrait clip of one second, with a tone if asked, into the recorder's file. */
    static void record(String path, boolean sound) throws Exception {
        // lavfi generates the picture: a blue 480x640 (portrait) source, one second long at 25
        // frames a second. -y overwrites whatever is already at the path.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "color=c=blue:s=480x640:d=1:r=25"));
        if (sound)
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=d=1", "-c:a", "aac"));
        // yuv420p is set as the pixel format of the output.
        command.addAll(Arrays.asList("-pix_fmt", "yuv420p", path));
        run(command.toArray(new String[0]));
        // ffprobe prints the container duration in seconds. For example "1.000000" becomes 1000
        // after multiplying by 1000 and rounding, which is the millisecond string the retriever
        // shadow reports as the duration.
        String seconds = new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)).trim();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Long.toString(Math.round(Double.parseDouble(seconds) * 1000)));
        // the host answers getFrameAtTime() with the frame kept for time 1
        Bitmap first = Bitmap.createBitmap(frame(path, 480, 640, 0), 480, 640, Bitmap.Config.ARGB_8888);
        // Only the frame at time 0 is decoded. It is registered under time 1, the key the existing
        // comment says the host uses.
        ShadowMediaMetadataRetriever.addFrame(path, 1, first);
    }

    /** The frame of a video at the given time, as ARGB colours. */
    static int[] frame(String path, int width, int height, double seconds) throws Exception {
        // -ss seeks to the time given, one frame is written to standard output as raw rgb24, three
        // bytes per pixel and no header.
        byte[] rgb = run("ffmpeg", "-loglevel", "error", "-ss", Double.toString(seconds), "-i", path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // For 480x640 that is 480 * 640 * 3 = 921,600 bytes. A different count means the size or
        // the decode was wrong.
        assertEquals(width * height * 3, rgb.length);
        int[] colours = new int[width * height];
        for (int i = 0; i < colours.length; i++)
            colours[i] = Color.rgb(rgb[3 * i] & 0xFF, rgb[3 * i + 1] & 0xFF, rgb[3 * i + 2] & 0xFF);
        return colours;
    }
}
