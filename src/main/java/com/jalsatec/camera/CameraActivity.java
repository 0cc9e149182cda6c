/*
 * Runs a camera screen that takes a photo or records a video while it shows live measurement
 * readings that arrive through DataTransferManager. The shutter button either hands a snapshot of
 * the on-screen readings to PhotoManager and PhotoGenerator, or toggles recording through
 * startRecordVideo and stopRecordVideo. While a recording runs, a Timer ticks every 500 ms on its
 * own thread: it updates the elapsed-time label and has VideoGenerator render a numbered frame
 * from the current readings. Incoming readings are also logged with their time offset into four
 * lists. On stop, a last frame is made, and the lists, the video path and the generator go to
 * CameraDoneActivity.
 */
package com.jalsatec.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalsatec.R;
import com.jalsatec.camera.base.OrientationBaseActivity;
import com.jalsatec.camera.generators.PhotoGenerator;
import com.jalsatec.camera.generators.VideoGenerator;
import com.jalsatec.camera.managers.CameraManager;
import com.jalsatec.camera.managers.DataTransferManager;
import com.jalsatec.camera.managers.MediaManager;
import com.jalsatec.camera.managers.PhotoManager;
import com.jalsatec.camera.managers.VideoManager;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends OrientationBaseActivity {

    /**
     * The video and photo managers are both given this camera manager in onCreate, so they work on
     * the camera that onResume opens and onPause closes.
     */
    PhotoManager m_photoManager = new PhotoManager();
    VideoManager m_videoManager = new VideoManager();
    CameraManager m_cameraManager = new CameraManager();

    /**
     * Created anew for each successful recording start, and handed to CameraDoneActivity through
     * its static field when the preview opens.
     */
    VideoGenerator m_videoGenerator = null;

    /**
     * Stored under the "photoMode" key, so the screen reopens in the last mode chosen.
     */
    Boolean m_photoMode = true;
    Boolean m_videoIsRecording = false;

    /**
     * Non-null only while a recording runs; the timer task, createThumbnail and newItem all
     * measure from it, and stopRecordVideo nulls it first to end frame making.
     */
    Date m_startDate = null;
    Timer m_timer = null;

    String m_videoPath = null;
    /**
     * The number of frames made in the current recording; it is the index of the next frame, and
     * makeLastPhotos uses it for the closing frame.
     */
    int m_thumbIndex = 0;

    /**
     * Each entry is a Bundle holding "text" and "time" (ms since m_startDate). The lists are
     * filled only while recording and are cleared at each start.
     */
    ArrayList<Bundle> m_timeVideoInfo = new ArrayList<Bundle>();
    ArrayList<Bundle> m_maxHZVideoInfo = new ArrayList<Bundle>();
    ArrayList<Bundle> m_maxDBVideoInfo = new ArrayList<Bundle>();
    ArrayList<Bundle> m_currentDBVideoInfo = new ArrayList<Bundle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        m_photoMode = getBoolean("photoMode");

        findViewById(R.id.cameraFlashModeBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_cameraManager.toggleFlashMode();
                updateFlash();
            }
        });

        findViewById(R.id.photoMakeBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_photoMode) {
                    // The readings are captured on press, before takePicture, so the photo carries
                    // the values shown when the button was hit rather than when the JPEG arrives.
                    final Bundle info = makeDataShot();

                    m_photoManager.takePicture(new PhotoManager.PictureTakenHandle() {
                        @Override
                        public void pictureTaken(byte[] bytes) {
                            CameraActivity.this.pictureTaken(info, bytes);
                        }
                    });
                } else {
                    m_videoIsRecording = !m_videoIsRecording;
                    if (m_videoIsRecording) {
                        // Frame numbering restarts at 0 for every recording.
                        m_thumbIndex = 0;
                        ((ImageButton)findViewById(R.id.photoMakeBt)).setImageResource(R.drawable.camera_mode_video_record_bt);

                        Boolean res = startRecordVideo();

                        // On failure the button image and the flag are reverted, and the mode,
                        // orientation and flash buttons stay shown.
                        if (!res) {
                            ((ImageButton)findViewById(R.id.photoMakeBt)).setImageResource(R.drawable.camera_mode_video_bt);
                            m_videoIsRecording = false;
                            return;
                        }
                        // The mode, camera-switch and flash buttons stay hidden for the whole
                        // recording and are shown again only on the stop branch below.
                        findViewById(R.id.cameraModeimageButton).setVisibility(View.INVISIBLE);
                        findViewById(R.id.cameraOrienationModeBt).setVisibility(View.INVISIBLE);
                        findViewById(R.id.cameraFlashModeBt).setVisibility(View.INVISIBLE);
                    } else {
                        ((ImageButton)findViewById(R.id.photoMakeBt)).setImageResource(R.drawable.camera_mode_video_bt);
                        stopRecordVideo();
                        findViewById(R.id.cameraModeimageButton).setVisibility(View.VISIBLE);
                        findViewById(R.id.cameraOrienationModeBt).setVisibility(View.VISIBLE);
                        findViewById(R.id.cameraFlashModeBt).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        findViewById(R.id.cameraOrienationModeBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_cameraManager.changeCameraOrientation();
                updateFlash();
            }
        });

        findViewById(R.id.cameraModeimageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_photoMode = !m_photoMode;
                putBoolean("photoMode", m_photoMode);
                updateControls();
            }
        });

        findViewById(R.id.resetImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reset
                DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_RESET);
            }
        });

        findViewById(R.id.startImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle start / stop
                DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_RUN);
                updatePlayMode();
            }
        });


        // The layout is locked to portrait; the device's actual orientation reaches the video
        // manager and photo generator through m_orientation instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateControls();

        SurfaceView previewView = (SurfaceView) findViewById(R.id.surface_camera);
        try {
            // An IOException is only printed; the managers below are still initialised with this
            // camera manager.
            m_cameraManager.init(previewView);
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_videoManager.init(this, m_cameraManager, m_orientation, previewView);
        m_photoManager.init(m_cameraManager);

        // The CAMERA and RECORD_AUDIO permissions are requested after the camera is set up, so on
        // first launch the request follows the camera init.
        askForPermissions();
    }

    /**
     * Sets the mode-dependent icons and timer visibility, refreshes the play icon, and resets the
     * time label to show the device name at 14sp with textView8 hidden.
     */
    void updateControls() {
        ImageButton changeBt = (ImageButton) findViewById(R.id.cameraModeimageButton);
        ImageButton photoBt = (ImageButton) findViewById(R.id.photoMakeBt);
        TextView timerTV = (TextView) findViewById(R.id.timerTextView);

        if (m_photoMode) {
            changeBt.setImageResource(R.drawable.mode_video_bt);
            photoBt.setImageResource(R.drawable.camera_make_bt);

            timerTV.setVisibility(View.INVISIBLE);
        } else {
            changeBt.setImageResource(R.drawable.mode_camera_bt);
            photoBt.setImageResource(R.drawable.camera_mode_video_bt);
            timerTV.setVisibility(View.VISIBLE);
        }

        updatePlayMode();

        // The time label holds the device name until a message with id R.id.timeTextView restyles
        // it at 22sp.
        TextView deviceName =  (TextView) findViewById(R.id.timeTextView);
        deviceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        findViewById(R.id.textView8).setVisibility(View.GONE);
        deviceName.setText(DeviceManager.getInstance(this).getCurrentDevice().getDeviceName());

        TextView rtaMode = (TextView) findViewById(R.id.rtaModeTextView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String mode = extras.getString("mode");
            rtaMode.setText(mode);
        }
    }

    /**
     * COMMAND_PLAY_MODE returns 1 while measuring. The icon shows stop in that state and start
     * otherwise, because COMMAND_RUN toggles between them.
     */
    void updatePlayMode() {
        // query play state
        int mode = DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_PLAY_MODE);
        if (mode == 1) { //  play
            ((ImageButton) findViewById(R.id.startImageButton)).setImageResource(R.drawable.stop_white_bt);
        } else {
            ((ImageButton) findViewById(R.id.startImageButton)).setImageResource(R.drawable.start_white_bt);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // If a measurement is still running when the screen is left, one more COMMAND_RUN toggles
        // it off.
        int mode = DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_PLAY_MODE);
        if (mode == 1) { //  play
            DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_RUN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unlockCPU in onStop, so the lock lasts while the screen is visible.
        lockCPU();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the handle on stop means later messages no longer write to this screen's views
        // or lists.
        unregisterDataTrasferHandle();
        unlockCPU();
    }

    @Override
    protected void onDestroy() {
        // A recording left running when the screen closes stops making thumbnails.
        if (m_timer != null) m_timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception here is swallowed. If openCamera throws, the data handle is not registered
        // and the surface is not shown again for this resume.
        try {
            m_cameraManager.openCamera();
            registerDataTrasferHandle();
            updateFlash();
            findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
        } catch (Exception exc) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview surface is hidden while paused and made visible again in onResume.
        m_cameraManager.closeCamera();
        findViewById(R.id.surface_camera).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * PhotoGenerator combines the JPEG bytes with the readings snapshot and the current
     * orientation, and then the preview screen opens in photo mode.
     */
    void pictureTaken(Bundle bundle, byte[] jpeg) {
        new PhotoGenerator().generate(this, bundle, jpeg, m_orientation);

        gotoPhotoPreviewMode();
    }

    /**
     * Flash mode 0 shows auto and 1 shows on, each only if the camera supports it; anything else
     * falls to off. For example, mode 1 on a camera without "on" but with "off" shows the off
     * icon, and with neither the button is hidden.
     */
    void updateFlash() {
        ImageButton flashImageButton = (ImageButton) findViewById(R.id.cameraFlashModeBt);
        if (m_cameraManager.cameraFlashMode() == 0 && m_cameraManager.hasFlashMode("auto")) {
            flashImageButton.setImageResource(R.drawable.flash_auto_bt);
            flashImageButton.setVisibility(View.VISIBLE);
        } else if (m_cameraManager.cameraFlashMode() == 1 && m_cameraManager.hasFlashMode("on")) {
            flashImageButton.setImageResource(R.drawable.flash_on_bt);
            flashImageButton.setVisibility(View.VISIBLE);
        } else if (m_cameraManager.hasFlashMode("off")) {
            flashImageButton.setImageResource(R.drawable.flash_off_bt);
            flashImageButton.setVisibility(View.VISIBLE);
        } else {
            flashImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For video, the path and the four reading lists go in the Intent under "info", while the
     * generator object goes through CameraDoneActivity's static field. The zero transitions switch
     * screens without animation.
     */
    void gotoPhotoPreviewMode() {
        Intent intent = new Intent(this, CameraDoneActivity.class);
        if (m_photoMode) {
            intent.putExtra("isVideo", false);
        } else {
            intent.putExtra("isVideo", true);
            intent.putExtra("path", m_videoPath);

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("maxDBs", m_maxDBVideoInfo);
            bundle.putParcelableArrayList("times", m_timeVideoInfo);
            bundle.putParcelableArrayList("maxHZs", m_maxHZVideoInfo);
            bundle.putParcelableArrayList("currentDBs", m_currentDBVideoInfo);

            intent.putExtra("info", bundle);
            CameraDoneActivity.m_vidGen = m_videoGenerator;
        }

        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Returns false, with m_timer cancelled, if the video manager fails to start. The caller then
     * resets its own state.
     */
    Boolean startRecordVideo()
    {
        // The lists are cleared so that only this recording's readings are passed on.
        m_timeVideoInfo.clear();
        m_maxHZVideoInfo.clear();
        m_maxDBVideoInfo.clear();
        m_currentDBVideoInfo.clear();

        // The start time is set before the video starts, so offsets in newItem and the timer count
        // from this point.
        m_startDate = new Date();

        m_timer = new Timer();

        m_videoPath = MediaManager.getVideoPath(this);
        try {
            m_videoManager.start(m_videoPath);
        } catch (Exception exc) {
            exc.printStackTrace();
            showError(exc.getLocalizedMessage());
            // Only the freshly created Timer is cancelled; nothing was scheduled on it yet.
            m_timer.cancel();
            return false;
        }
        m_videoGenerator = new VideoGenerator(m_videoPath);

        // Measurement is made to run during recording, so readings keep arriving for the frames
        // and lists.
        startZamerIfNeed();

        // The first tick runs at once (delay 0), then every 500 ms, on the Timer's background
        // thread.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Date now = new Date();
                Date startDate = m_startDate;

                if (startDate == null) {

                } else {
                    // For example, with diff = 125300 ms, minutes = 2 and seconds = (125300 -
                    // 120000) / 1000 = 5, which gives "02:05".
                    long diff = Math.abs(now.getTime() - startDate.getTime());
                    final int minutes = (int) diff / 60000;
                    final int seconds = (int) (diff - minutes * 60000) / 1000;

                    final String timeText = String.format("%02d:%02d", minutes, seconds);

                    // The label is a view, so its update is posted to the main looper rather than
                    // made from the timer thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run()
                        {
                            ((TextView) findViewById(R.id.timerTextView)).setText(timeText);
                        }
                    });

                    // The frame is made on the timer thread, under the lock it shares with
                    // makeLastPhotos.
                    createThumbnail(diff);
                }
            }
        }, 0, 500);

        return true;
    }

    void eraseTimer() {
        ((TextView) findViewById(R.id.timerTextView)).setText("00:00");
    }

    void stopRecordVideo()
    {
        // Measurement is toggled off first. m_startDate is nulled before the timer is cancelled,
        // so a tick already in flight makes no frame.
        stopZamerIfNeed();

        m_startDate = null;
        m_timer.cancel();
        m_timer = null;

        eraseTimer();

        try {
            m_videoManager.stop();

            // The closing frame is made only after the video manager stops. Any failure in either
            // step shows an error and skips the preview.
            makeLastPhotos();
        } catch (Exception exc) {
            exc.printStackTrace();
            showError(exc.getLocalizedMessage());
            return;
        }

        gotoPhotoPreviewMode();
    }

    static final int CAMERA_PERMISSION = 100;
    static final int REQUEST_MICROPHONE = 101;
    /**
     * The permission request below is sent with this code.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    void askForPermissions()
    {
        checkAndRequestPermissions();
    }

    /**
     * Collects whichever of CAMERA and RECORD_AUDIO is not yet granted and requests them in one
     * call. It returns true only when both were already granted, and askForPermissions ignores the
     * result.
     */
    private  boolean checkAndRequestPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results under request code CAMERA_PERMISSION (100) are handled; a denied first
        // result shows a toast.
        switch (requestCode) {
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this,
                            "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }

    void unregisterDataTrasferHandle() {
        DataTransferManager.shared().setHandle(null);
    }

    void registerDataTrasferHandle() {
        // Each message carries "id" (which reading), "txt" and "channel"; some ids also carry
        // "txt1".
        DataTransferManager.shared().setHandle(new DataTransferManager.DataTransferHandle() {
            @Override
            public void message(Message msg) {
                int cmd = msg.getData().getInt("id");
                String txt = msg.getData().getString("txt");
                int channel = msg.getData().getInt("channel");

                Device device = DeviceManager.getInstance(CameraActivity.this).getCurrentDevice();
                // Outside PWR mode, channel 0 always passes, channel 1 passes only when isShowWA
                // is true, and higher channels are dropped; in PWR mode every channel passes.
                if (device.getMode() != Device.ModeType.PWR) {
                    if (channel > 1) {
                        return;
                    } else if (channel == 1 && device.isShowWA() == false) {
                        return;
                    }
                }

                // Message ids reuse view resource ids, with negative ids for extra cases; -2 and
                // -3 update the same labels and lists as current dB and max Hz.
                switch (cmd) {
                    case R.id.textview_cur_db:
                        ((TextView) findViewById(R.id.currentDBTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            // Logged only while recording, stamped with the offset from
                            // m_startDate.
                            m_currentDBVideoInfo.add(newItem(txt));
                        }
                        break;
                    case R.id.textview_work_time:
                        ((TextView) findViewById(R.id.timeTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            m_timeVideoInfo.add(newItem(txt));
                        }
                        break;
                    case R.id.textview_max_hz:
                        ((TextView) findViewById(R.id.maxHzTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            m_maxHZVideoInfo.add(newItem(txt));
                        }
                        break;
                    case R.id.textview_max_db:
                        ((TextView) findViewById(R.id.maxdBTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            m_maxDBVideoInfo.add(newItem(txt));
                        }
                        break;

                    case R.id.timeTextView:
                        // Reverses the device-name styling set in updateControls: a 22sp label
                        // with textView8 shown.
                        TextView primaryView = (TextView) findViewById(R.id.timeTextView);
                        primaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        findViewById(R.id.textView8).setVisibility(View.VISIBLE);
                        primaryView.setText(txt);
                        break;

                    // -1 for other
                    case -1:
                        // The -1 case fills two labels, one from "txt" and one from "txt1".
                        TextView ch1 = (TextView) findViewById(R.id.textView6);
                        TextView ch2 = (TextView) findViewById(R.id.textView10);
                        ch1.setText(txt);
                        ch2.setText(msg.getData().getString("txt1"));
                        break;

                    case -2:
                        ((TextView) findViewById(R.id.currentDBTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            m_currentDBVideoInfo.add(newItem(txt));
                        }
                        break;

                    case -3:
                        ((TextView) findViewById(R.id.maxHzTextView)).setText(txt);
                        if (m_videoIsRecording) {
                            m_maxHZVideoInfo.add(newItem(txt));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Requires a non-null m_startDate, which holds only while recording. A reading at 3.2 s into
     * the recording gets time 3200.
     */
    Bundle newItem(String val) {
        Date now = new Date();
        long diff = now.getTime() - m_startDate.getTime();

        Bundle item = new Bundle();
        item.putString("text", val);
        item.putLong("time", diff);
        return item;
    }

    /**
     * Copies the current text of five labels under the keys current, maxHz, maxdB, time and mode;
     * photos and every video frame are built from this snapshot.
     */
    Bundle makeDataShot() {
        Bundle data = new Bundle();

        TextView currentDBTV = (TextView) findViewById(R.id.currentDBTextView);
        TextView maxHzTV = (TextView) findViewById(R.id.maxHzTextView);
        TextView maxDBTV = (TextView) findViewById(R.id.maxdBTextView);
        TextView timeTV = (TextView) findViewById(R.id.timeTextView);
        TextView rtaMode = (TextView) findViewById(R.id.rtaModeTextView);

        data.putString("current", currentDBTV.getText().toString());
        data.putString("maxHz", maxHzTV.getText().toString());
        data.putString("maxdB", maxDBTV.getText().toString());
        data.putString("time", timeTV.getText().toString());
        data.putString("mode", rtaMode.getText().toString());

        return data;
    }


    /**
     * Sends COMMAND_RUN only if measurement is not running, so it ends up running either way;
     * stopZamerIfNeed below does the reverse.
     */
    void startZamerIfNeed() {
        int mode = DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_PLAY_MODE);
        if (mode != 1) {
            DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_RUN);
        }
        updatePlayMode();
    }

    void stopZamerIfNeed() {
        int mode = DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_PLAY_MODE);
        if (mode == 1) {
            DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_RUN);
        }
        updatePlayMode();
    }


    /**
     * Runs on the timer thread. The time argument is not used; frames are ordered by m_thumbIndex.
     * It shares its lock with makeLastPhotos, and makes nothing once recording has stopped.
     */
    synchronized void createThumbnail(long time)
    {
        if (m_startDate == null) return;
        // The frame size is read from the video manager on every call.
        int w = m_videoManager.getVideoFrameWidth();
        int h = m_videoManager.getVideoFrameHeight();

        Bundle bundle = makeDataShot();
        m_videoGenerator.makePhoto(m_thumbIndex, bundle, w, h);
        m_thumbIndex++;
    }

    /**
     * Runs after the recording stops and uses m_thumbIndex without incrementing it, so the closing
     * frame gets the index right after the last timer frame.
     */
    synchronized void makeLastPhotos() {
        int w = m_videoManager.getVideoFrameWidth();
        int h = m_videoManager.getVideoFrameHeight();

        Bundle bundle = makeDataShot();
        m_videoGenerator.makeLastPhoto(m_videoPath, m_thumbIndex, bundle, w, h);
    }
}
