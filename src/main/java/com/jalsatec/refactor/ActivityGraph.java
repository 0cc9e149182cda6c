/*
 * Shows live measurement graphs for one device mode chosen by the launching intent, and runs that
 * device's connection, playback and power calibration. onCreate loads options and wires the
 * buttons. Once microphone permission allows it, initDevice builds one RealTimeAnalyzForm per
 * device channel in joint. Device callbacks arrive through the DeviceToView methods and are posted
 * to the UI thread before they touch the forms. The shared isPlayed flag is changed by the start
 * button, remote commands and the forms; applyIsPlayed, stopPlay and onDisconnect keep the button
 * image, the timer and every form in step with it. In PWR mode, per-channel DC offsets are
 * captured, subtracted and saved to preferences.
 */
package com.jalsatec.refactor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalsatec.R;
import com.jalsatec.camera.BaseActivity;
import com.jalsatec.camera.CameraActivity;
import com.jalsatec.camera.managers.DataTransferManager;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.Device.DeviceState;
import com.jalsatec.refactor.device.devices.Device.ModeType;
import com.jalsatec.refactor.device.devices.USBSerial;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.listener.DeviceToForm;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.model.OptionsContainer.PowerHoldModeValue;
import com.jalsatec.refactor.model.OptionsContainer.PowerModeValue;
import com.jalsatec.refactor.model.OptionsContainer.PowerViewModeValue;
import com.jalsatec.refactor.model.OptionsFactory;
import com.jalsatec.refactor.util.PowerDataClass;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;
import com.jalsatec.util.CurDialogPutter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the dialog holder, the device and form listener and the form's callback, so devices and
 * forms report back through this one object.
 */
public class ActivityGraph extends BaseActivity implements CurDialogPutter, DeviceToView, DeviceToForm, RealTimeAnalyzForm.FormToActivity {

    /**
     * Request codes; onRequestPermissionsResult and the USB PendingIntent use these to tell their
     * results apart.
     */
    static final int USB_PERMISSION = 101;
    static final int RECORD_AUDIO_PERMISSION = 102;
    static final int CAMERA_PERMISSION = 100;
    /**
     * Request codes for the options and camera screens, matched in onActivityResult.
     */
    public static final int OPTIONS_REQUEST = 1000;
    public static final int CAMERA_REQUEST = 1001;
    public static final long BASSRIDE_TIME = 30000;
    /**
     * Static so that the static headset receiver can write it and isExternalMicConnected can read
     * it without an instance; it is true while a plugged headset reports a state above zero.
     */
    private static boolean headsetMic = false;
    private Dialog mDialog;
    /**
     * Set only by initDevice; it stays null until the device is set up, which waits for
     * RECORD_AUDIO when the built-in microphone needs that permission.
     */
    private Device mCurrentDevice;
    private DeviceManager deviceManager;
    private PendingIntent permissionIntent;
    /**
     * Options for curModeType; replaced by the result from the options screen and read by nearly
     * every display step.
     */
    private OptionsContainer optionsContainer;
    /**
     * Playback flag shared by the UI thread, the timer task and the remote command handler.
     */
    private boolean isPlayed;
    private long playStartTime;
    private static final String ACTION_USB_PERMISSION = "com.superpowered.USBAudio.USB_PERMISSION";
    private PowerManager.WakeLock wl;
    private ModeType curModeType;
    /**
     * A cancelled java.util.Timer cannot accept new tasks, so every place that cancels it creates
     * a fresh one right after.
     */
    private Timer timer;
    /**
     * Maps a channel index, from 0 up to the device's channel count minus one, to the form that
     * draws that channel.
     */
    private HashMap<Integer, RealTimeAnalyzForm> joint;

    static {
        // Loads the native library when the class is first loaded, before any instance exists.
        System.loadLibrary("SuperpoweredExample");
    }

    /**
     * Gives the Boolean wrapper fields values here because unboxing a null Boolean in an if would
     * throw.
     */
    public ActivityGraph() {
        deviceManager = DeviceManager.getInstance(this);
        isPlayed = false;
        timer = new Timer();
        joint = new HashMap<>();
        m_isPwrCalibMode = false;
        m_checkedUSBPermissions = false;
        m_registerReciver = false;
        m_showVA = true;
        m_usbReceiver = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initButtons and the orientation code look up their
        // views.
        setContentView(R.layout.layout_mode_spl);

        // Two slots per array, one for each power channel; the device's chan values 1 and 2 map to
        // indexes 0 and 1.
        m_pwrCalibV = new double[2];
        m_pwrCalibA = new double[2];
        m_pwrCalibW = new double[2];
        m_pwrCaliByChannels = new boolean[2];
        loadPowerCalibr();

        Intent intent = getIntent();

        int deviceMode = intent.getIntExtra("deviceMode", 0);
        // The extra is an ordinal of ModeType; a missing extra selects the first constant, and an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        curModeType = ModeType.values()[deviceMode];
        optionsContainer = OptionsFactory.getOptions(curModeType).getOptions(this);

        // In PWR mode the reset button starts offset calibration, so it gets a different
        // background.
        if (curModeType == ModeType.PWR)
            findViewById(R.id.button_reset).setBackgroundResource(R.drawable.button_calib_form);
        else
            findViewById(R.id.button_reset).setBackgroundResource(R.drawable.button_reset_form);

        initButtons();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dm = wm.getDefaultDisplay(); // getting an instance of Display object to get parameters of the screen
        LinearLayout layout = findViewById(R.id.layout_spl);
        // Any rotation other than the natural one lays the channel forms out side by side; the
        // natural rotation stacks them.
        if (dm.getOrientation() != Surface.ROTATION_0) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
        }

        // requestMicrophonePermissions returns true only when it has just asked for RECORD_AUDIO,
        // so the device is set up now unless a request is still pending; PWR mode skips the check
        // entirely.
        if (curModeType == ModeType.PWR || !requestMicrophonePermissions()) {
            initDevice(true);
            applyOtions();
            initControls();
            initCommandHandlers();
        } else {
            // the device is initialized once the record audio permission is granted
            applyOtions();
            initControls();
            initCommandHandlers();
        }

        // Registered once per creation; it disconnects a USB serial device when it is unplugged.
        registerUSBDetachReciever();
    }

    /**
     * Reads the saved DC offsets for channels 0 and 1 from this activity's private preferences; a
     * missing key gives 0, so no offset is applied.
     */
    private void loadPowerCalibr() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        for (int i = 0; i < 2; i++) {
            // The keys follow a prefix_index pattern, e.g. index 1 gives pwr_calibr_v_1, and
            // savePowerCalibr writes the same names.
            m_pwrCalibV[i] = prefs.getFloat(String.format("pwr_calibr_v_%d", i), 0);
            m_pwrCalibA[i] = prefs.getFloat(String.format("pwr_calibr_a_%d", i), 0);
            m_pwrCalibW[i] = prefs.getFloat(String.format("pwr_calibr_w_%d", i), 0);
        }
    }

    /**
     * Saves the three offset arrays under the keys loadPowerCalibr reads; values are stored as
     * float, so they lose double precision.
     */
    private void savePowerCalibr() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0; i < 2; i++) {
            editor.putFloat(String.format("pwr_calibr_v_%d", i), (float) m_pwrCalibV[i]);
            editor.putFloat(String.format("pwr_calibr_a_%d", i), (float) m_pwrCalibA[i]);
            editor.putFloat(String.format("pwr_calibr_w_%d", i), (float) m_pwrCalibW[i]);
        }
        // apply writes asynchronously, so this does not block the UI thread that calls it from
        // onSendPowerSensor.
        editor.apply();
    }

    public static boolean isExternalMicConnected() {
        return headsetMic;
    }

    /**
     * Sets the caption from the mode extra and wires the camera button; the caption stays as in
     * the layout when the mode has none of the four listed values.
     */
    void initControls() {
        Intent intent = getIntent();
        TextView captionTextView = findViewById(R.id.captionTextView);
        int deviceMode = intent.getIntExtra("deviceMode", 0);
        if (deviceMode == ModeType.SPL.ordinal())
            captionTextView.setText("SPL");
        else if (deviceMode == ModeType.BASSRIDE.ordinal())
            captionTextView.setText("AVG SPL");
        else if (deviceMode == ModeType.RTA.ordinal())
            captionTextView.setText("RTA");
        else if (deviceMode == ModeType.PWR.ordinal())
            captionTextView.setText("PWR");

        findViewById(R.id.cameraBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before leaving for the camera, so the device is not left
                // streaming.
                stopPlay();
                List<String> permissions = new ArrayList<>();
                boolean allGranted = true;

                if (ContextCompat.checkSelfPermission(ActivityGraph.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.CAMERA);
                    allGranted = false;
                }

                if (ContextCompat.checkSelfPermission(ActivityGraph.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    allGranted = false;
                }

                // WRITE_EXTERNAL_STORAGE is needed only up to API 28, so it is checked only there.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (ContextCompat.checkSelfPermission(ActivityGraph.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        allGranted = false;
                    }
                }

                // The camera screen opens only when every needed permission is already granted;
                // otherwise the missing ones are requested together, and pressing the button again
                // after a grant opens it.
                if (allGranted) {
                    Intent intent = new Intent(ActivityGraph.this, CameraActivity.class);
                    Intent ind = getIntent();
                    int deviceMode = ind.getIntExtra("deviceMode", 0);
                    if (deviceMode == ModeType.SPL.ordinal())
                        intent.putExtra("mode", "SPL mode");
                    else if (deviceMode == ModeType.BASSRIDE.ordinal())
                        intent.putExtra("mode", "AVG mode");
                    else if (deviceMode == ModeType.RTA.ordinal())
                        intent.putExtra("mode", "RTA mode");
                    else if (deviceMode == ModeType.PWR.ordinal())
                        intent.putExtra("mode", "PWR mode");

                    startActivityForResult(intent, CAMERA_REQUEST);
                } else
                    ActivityCompat.requestPermissions(ActivityGraph.this, permissions.toArray(new String[0]), CAMERA_PERMISSION);
            }
        });
    }

    private void initButtons() {
        findViewById(R.id.button_start_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityGraph.this, ActivityGraphOptions.class);
                // Sends both the options handler for the device's current mode and the current
                // values, so the options screen can edit and return them.
                intent.putExtra("options", OptionsFactory.getOptions(mCurrentDevice.getMode()));
                intent.putExtra("options_container", optionsContainer);
                startActivityForResult(intent, OPTIONS_REQUEST);
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In PWR mode with DC or DC_AC power, pressing reset clears both channel flags and
                // enters calibration; onSendPowerSensor then captures the next DC sample of each
                // channel as its offset.
                if (curModeType == ModeType.PWR && optionsContainer.powerMode != PowerModeValue.MODE_AC) {
                    for (int i = 0; i < 2; i++) {
                        m_pwrCaliByChannels[i] = false;
                    }
                    m_isPwrCalibMode = true;
                } else {
                    reset();
                }
            }
        });

        // Hidden at first in PWR mode; play shows it only while running and not in AC mode.
        if (curModeType == ModeType.PWR)
            findViewById(R.id.button_reset).setVisibility(View.GONE);

        ToggleButton button = findViewById(R.id.button_hold);

        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyHold(isChecked);
            }
        });

        // Hold is not offered for averaged SPL.
        if (curModeType == ModeType.BASSRIDE) {
            button.setVisibility(View.GONE);
        }

        button = findViewById(R.id.button_oscillo);
        // Each toggle is checked before its listener is attached, so this initial state does not
        // fire the callback.
        button.setChecked(true);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Collection<RealTimeAnalyzForm> viewGroups = joint.values();
                for (RealTimeAnalyzForm viewGroup : viewGroups) {
                    viewGroup.setOscilloscope(isChecked);
                }
            }
        });

        button = findViewById(R.id.button_spectro);
        button.setChecked(true);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Collection<RealTimeAnalyzForm> viewGroups = joint.values();
                for (RealTimeAnalyzForm viewGroup : viewGroups) {
                    // The same toggle drives the spectrograph in sound modes and the timeline in
                    // PWR mode.
                    if (curModeType != ModeType.PWR) {
                        viewGroup.setSpectrograph(isChecked);
                    } else {
                        viewGroup.setTimeLine(isChecked);
                    }
                }
            }
        });

        button = findViewById(R.id.button_score);
        button.setChecked(true);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Collection<RealTimeAnalyzForm> viewGroups = joint.values();
                for (RealTimeAnalyzForm viewGroup : viewGroups) {
                    viewGroup.setScore(isChecked);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A new dim-screen wake lock is made on every resume and released in onPause, keeping the
        // screen on while the graphs are shown.
        this.wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK), "My Tag");
        this.wl.acquire();

        // Runs on each resume so that options changed elsewhere are applied to the VA display and
        // the device.
        initVA();

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on the application context with the static receiver, so headsetMic keeps
        // updating for as long as the registration lasts.
        getApplicationContext().registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.wl.release();
    }

    @Override
    protected void onStop() {
        getApplicationContext().unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the USB detach receiver registered in onCreate, and the permission receiver if
        // one was registered.
        unregisterUSBPermissions();
        if (bReceiver != null)
            unregisterReceiver(bReceiver);

        // Stops the device and disconnects it after a short delay; see closeDevice.
        closeDevice();
    }

    /**
     * Takes the manager's current device, switches it to this screen's mode, adds a form per
     * channel, then connects if needed; onStateChanged hides the connecting dialog when CONNECTED
     * arrives.
     */
    private void initDevice(Boolean connect) {
        mCurrentDevice = deviceManager.getCurrentDevice();
        mCurrentDevice.setMode(curModeType);
        for (int i = 0; i < mCurrentDevice.getChannelCount(); i++) {
            addGraphView(i, mCurrentDevice);
        }

        mCurrentDevice.setDeviceToViewListener(this);
        if (connect && !mCurrentDevice.isDeviceConnected()) {
            showActivityIndicatorDialog(getString(R.string.connecting));
            mCurrentDevice.connect();
        }

        // Sets up the power labels on the forms just created; applyOtions does the same after
        // options change.
        inicWAControls();
    }

    /**
     * Stops streaming first, then disconnects 300 ms later on a Handler bound to the calling
     * thread's looper; nothing happens when no device was set up.
     */
    public void closeDevice() {
        if (mCurrentDevice != null) {
            mCurrentDevice.stop();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    mCurrentDevice.disconnect();
                }
            }, 300);
        }
    }

    private void addGraphView(int channel, Device device) {
        // Each form gets this activity as form callback and device listener, plus the device and
        // its channel index.
        RealTimeAnalyzForm analyzForm = new RealTimeAnalyzForm("", this, this, device, channel);
        device.setDeviceToViewListener(this);

        LinearLayout layout = findViewById(R.id.layout_spl);
        layout.addView(analyzForm);

        // A form added again for the same channel replaces the earlier map entry, but the earlier
        // view stays in the layout.
        joint.put(channel, analyzForm);

        // PWR mode shows the timeline view in place of the numeric sound readout.
        analyzForm.findViewById(R.id.numbers_view).setVisibility(device.getMode() == ModeType.PWR ? View.GONE : View.VISIBLE);
        analyzForm.findViewById(R.id.timeline_view).setVisibility(device.getMode() == ModeType.PWR ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPTIONS_REQUEST && resultCode == Activity.RESULT_OK) {
            // The options screen returns the edited container under the extra "options"; it is
            // saved for this mode and then applied.
            optionsContainer = (OptionsContainer) data.getExtras().get("options");

            OptionsFactory.getOptions(curModeType).saveOptions(this, optionsContainer);
            applyOtions();
        }
    }

    /**
     * Applies options to every form, passes noise reduction and AC mode to the device's
     * calculator, may clear calibration offsets, then shows only the forms within the selected
     * channel count.
     */
    private void applyOtions() {
        Collection<RealTimeAnalyzForm> viewGroups = joint.values();
        for (RealTimeAnalyzForm viewGroup : viewGroups) {
            OptionsFactory.getOptions(mCurrentDevice.getMode()).applyOptions(viewGroup, optionsContainer);
        }

        // mCurrentDevice is still null while RECORD_AUDIO is pending; joint is empty then too, so
        // the loop above does not run.
        if (mCurrentDevice != null) {
            mCurrentDevice.getP_Calc().setNoiseReduction(optionsContainer.noiseReduction);
            mCurrentDevice.getP_Calc().setACmode(optionsContainer.powerMode);
        }

        // Clears the offsets in memory only; the saved values change only when savePowerCalibr
        // runs after a new calibration.
        if (optionsContainer.pwrResetCalibr) {
            for (int i = 0; i < 2; i++) {
                m_pwrCalibV[i] = 0;
                m_pwrCalibA[i] = 0;
                m_pwrCalibW[i] = 0;
            }
        }

        Set<Integer> set = joint.keySet();
        // A form is shown only if its channel index is below channelCount; e.g. channelCount 1
        // keeps form 0 and hides form 1.
        for (int index : set) {
            if (index >= optionsContainer.channelCount)
                joint.get(index).setVisibility(View.GONE);
            else
                joint.get(index).setVisibility(View.VISIBLE);
        }

        inicWAControls();
    }

    /**
     * Applies isPlayed on the UI thread, because it is called from the timer thread as well as
     * from button handlers.
     */
    private void applyIsPlayed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button startStopButton = findViewById(R.id.button_start_stop);
                // Starting goes through each form's startPlay with this activity as callback; the
                // device itself is started in startPlay below.
                if (isPlayed) {
                    Collection<RealTimeAnalyzForm> viewGroups = joint.values();
                    for (RealTimeAnalyzForm viewGroup : viewGroups) {
                        viewGroup.startPlay(ActivityGraph.this);
                    }
                } else {
                    mCurrentDevice.stop();
                    startStopButton.setBackgroundResource(R.drawable.button_playy);
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    Collection<RealTimeAnalyzForm> viewGroups = joint.values();
                    for (RealTimeAnalyzForm viewGroup : viewGroups) {
                        viewGroup.stopPlay();
                    }
                }
            }
        });
    }

    /**
     * Stops only when playing, so extra calls do nothing; it runs directly on the calling thread,
     * unlike applyIsPlayed.
     */
    void stopPlay() {
        if (isPlayed) {
            Button startStopButton = findViewById(R.id.button_start_stop);
            mCurrentDevice.stop();
            startStopButton.setBackgroundResource(R.drawable.button_playy);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            Collection<RealTimeAnalyzForm> viewGroups = joint.values();
            for (RealTimeAnalyzForm viewGroup : viewGroups) {
                viewGroup.stopPlay();
            }

            isPlayed = false;
        }
    }

    /**
     * Form callback that starts the device, shows the stop image and records the start time used
     * by the timer task.
     */
    @Override
    public void startPlay() {
        Button startStopButton = findViewById(R.id.button_start_stop);
        mCurrentDevice.start();
        startStopButton.setBackgroundResource(R.drawable.button_stope);
        playStartTime = System.currentTimeMillis();
        // Runs every 95 ms on the timer thread; when it stops playback it must go through
        // applyIsPlayed so the views change on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long deltaTime = System.currentTimeMillis() - playStartTime;
                if (deltaTime <= 0) {
                    isPlayed = false;
                    applyIsPlayed();
                }
            }
        }, 95, 95);
    }

    /**
     * Sets hold on every form and calls the device's hold whichever way the toggle moved.
     */
    private void applyHold(final boolean isChecked) {
        Collection<RealTimeAnalyzForm> viewGroups = joint.values();
        for (RealTimeAnalyzForm viewGroup : viewGroups) {
            viewGroup.setHold(isChecked);
        }
        mCurrentDevice.hold();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns whatever dialog was last stored through setCurDialog, whatever the id.
        return (mDialog);
    }

    @Override
    public void setCurDialog(Dialog mDialog) {
        this.mDialog = mDialog;
    }

    @Override
    public void onStateChanged(final Device device, final int newState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (newState == DeviceState.CONNECTED.ordinal())
                    hideActivityIndicatorDialog();
                // Runs on every state change, not only on connect, so the power labels follow the
                // device's current state.
                inicWAControls();
            }
        });
    }

    @Override
    public void onDeviceName(Device device, String deviceName) {}

    @Override
    public void onMessageRead(final Device device, final int channel, final LinkedList<Integer> fftData) {
        Log.d("ActivityGraph", "onMessage Read... size: " + fftData.size() + " channel:" + channel);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // channel must be a key created in initDevice; joint.get returns null for any
                // other value.
                joint.get(channel).incomeDataGraphView(fftData, null);
                joint.get(channel).incomeDataFFTView(fftData, device, channel);
            }
        });
    }

    @Override
    public void onMessageWrite(final Device device, final byte[] command) {}

    @Override
    public void onCannotConnect(Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideActivityIndicatorDialog();
                String msg = getResources().getString(R.string.cannot_connect);
                showError(msg, new AlertResult() {
                    @Override
                    public void OnResult(int result) {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissions(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideActivityIndicatorDialog();
                if (!m_registerReciver) {
                    // Only USB device classes can ask for this, so the device is cast to
                    // USBDeviceBase to get the platform UsbDevice.
                    UsbDevice usbDevice = ((USBDeviceBase)device).getDevice();

                    UsbManager manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
                    // FLAG_IMMUTABLE is required for PendingIntents on recent API levels; the
                    // answer comes back as a broadcast with ACTION_USB_PERMISSION.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(ActivityGraph.this, USB_PERMISSION,
                            new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

                    bReceiver = new UsbReciever();

                    // From API 33 a dynamically registered receiver can state its export flag;
                    // older levels use the plain overload.
                    if (Build.VERSION.SDK_INT >= 33) {
                        registerReceiver(bReceiver, filter, RECEIVER_EXPORTED);
                    }

                    if (Build.VERSION.SDK_INT < 33) {
                        registerReceiver(bReceiver, filter);
                    }
                    manager.requestPermission(usbDevice, permissionIntent);
                    m_registerReciver = true;
                }
            }
        });
    }

    @Override
    public void onDisconnect(Device device) {
        Button startStopButton = findViewById(R.id.button_start_stop);
        startStopButton.setBackgroundResource(R.drawable.button_playy);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        Collection<RealTimeAnalyzForm> viewGroups = joint.values();
        for (RealTimeAnalyzForm viewGroup : viewGroups) {
            viewGroup.stopPlay();
        }

        isPlayed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait are passed to the forms; an undefined orientation changes
        // nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Collection<RealTimeAnalyzForm> viewGroups = joint.values();
            for (RealTimeAnalyzForm viewGroup : viewGroups) {
                viewGroup.setViewOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Collection<RealTimeAnalyzForm> viewGroups = joint.values();
            for (RealTimeAnalyzForm viewGroup : viewGroups) {
                viewGroup.setViewOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void setPlaying(boolean isPlayed) {
        this.isPlayed = isPlayed;
        applyIsPlayed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Refusal ends the activity after the error dialog, because no measurement can run
            // without the permission.
            case USB_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCurrentDevice.connect();
                } else {
                    Toast.makeText(this, "Please grant USB permission", Toast.LENGTH_SHORT).show();
                    String msg = "Please grant USB permission!";
                    showError(msg, new AlertResult() {
                        @Override
                        public void OnResult(int result) {
                            finish();
                        }
                    });
                }
                break;
            case RECORD_AUDIO_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Completes the setup that onCreate put off while the request was pending.
                    initDevice(true);
                    applyOtions();
                } else {
                    String msg = "Please grant record audio permission!";
                    showError(msg, new AlertResult() {
                        @Override
                        public void OnResult(int result) {
                            finish();
                        }
                    });
                }
                break;
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    String msg = "Please grant camera permission!";
                    showError(msg, new AlertResult() {
                        @Override
                        public void OnResult(int result) {
                            finish();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static so the registration can outlive an activity instance; it updates only headsetMic.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", -1);
                headsetMic = state > 0;
            }
        }
    };

    private double[] m_pwrCalibV;
    private double[] m_pwrCalibA;
    private double[] m_pwrCalibW;
    /**
     * Set per channel once that channel's offset has been captured in the current calibration run.
     */
    private boolean[] m_pwrCaliByChannels;
    /**
     * True from a reset press in PWR DC mode until a channel whose offset is already captured
     * reports again.
     */
    private boolean m_isPwrCalibMode;

    @Override
    public void onSendPowerSensor(final Device device, final int chan, final PowerDataClass pd) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    PowerModeValue powerMode = optionsContainer.powerMode;
                    int curChannel = 1;
                    // Channel 2 data goes to the second form only when one exists; with a single
                    // form it is drawn on form 0 and handled as channel 1.
                    RealTimeAnalyzForm analyzForm = joint.get(0);

                    if (joint.size() > 1) {
                        if (chan == 2) {
                            analyzForm = joint.get(1);
                            curChannel = 2;
                        }
                    }

                    // In DC_AC mode channel 1 is measured as DC and channel 2 as AC, so the rest
                    // of this method picks one branch per channel.
                    if (powerMode == PowerModeValue.MODE_DC_AC) {
                        if (curChannel == 1) {
                            powerMode = PowerModeValue.MODE_DC;
                        } else {
                            powerMode = PowerModeValue.MODE_AC;
                        }
                    }

                    if (device.getMode() == ModeType.PWR) {

                        if (powerMode == PowerModeValue.MODE_DC) {

                            // Calibration spans two samples per channel: the first stores the
                            // readings as offsets, and the next sample from an already captured
                            // channel ends the mode and saves. E.g. a DC reading of 12.3 V becomes
                            // the offset, and a later 12.5 V shows as round(0.2) = 0 V.
                            if (m_isPwrCalibMode) {
                                if (m_pwrCaliByChannels[chan - 1]) {
                                    m_isPwrCalibMode = false;
                                    savePowerCalibr();

                                    Toast.makeText(ActivityGraph.this, "Calibrated...", Toast.LENGTH_SHORT).show();

                                } else {
                                    m_pwrCalibV[chan - 1] = pd.Volt;
                                    m_pwrCalibA[chan - 1] = pd.Amp;
                                    m_pwrCalibW[chan - 1] = pd.Watt;
                                    m_pwrCaliByChannels[chan - 1] = true;
                                }
                            }

                            // The offsets are subtracted even during capture, so the captured
                            // sample itself shows as zero.
                            pd.Volt -= m_pwrCalibV[chan - 1];
                            pd.Amp -= m_pwrCalibA[chan - 1];
                            pd.Watt -= m_pwrCalibW[chan - 1];

                            getOrientTextView(analyzForm, R.id.textview_max_db, R.id.textview_max_db_land, String.format("%d W", Math.round(pd.Watt)));
                            getOrientTextView(analyzForm, R.id.textview_max_hz, R.id.textview_max_hz_land, String.format("%d V", Math.round(pd.Volt)));
                            getOrientTextView(analyzForm, R.id.textview_cur_db, R.id.textview_cur_db_land, String.format("%d A", Math.round(pd.Amp)));

                            if (optionsContainer.powerMode == PowerModeValue.MODE_DC_AC) {

                                // Ratio of the last AC volt-amperes to the DC watts; e.g. 90 VA
                                // over 100 W shows 0.90. It stays 0 when watts are not positive.
                                double kpd = 0;

                                if (pd.Watt > 0)
                                    kpd = pow_VA/pd.Watt;

                                getOrientTextView(analyzForm, R.id.tv_power_kpd, R.id.tv_power_kpd_land, String.format("%.2f", kpd));
                            }
                        } else {
                            getOrientTextView(analyzForm, R.id.textview_pwrac_w, R.id.textview_pwrac_w_land, String.format("%d W", Math.round(pd.Watt)));
                            getOrientTextView(analyzForm, R.id.textview_pwrac_va, R.id.textview_pwrac_va_land, String.format("%d VA", Math.round(pd.VoltAmp)));

                            // Watts over volt-amperes, shown as 0 when volt-amperes are 0 to avoid
                            // dividing by zero.
                            double val = (pd.VoltAmp == 0) ? 0 : (pd.Watt / pd.VoltAmp);
                            getOrientTextView(analyzForm, R.id.textview_pwrac_val, R.id.textview_pwrac_val_land, String.format("%.2f", (float) val));

                            getOrientTextView(analyzForm, R.id.textview_pwrac_v, R.id.textview_pwrac_v_land, String.format("%d V", Math.round(pd.Volt)));
                            getOrientTextView(analyzForm, R.id.textview_pwrac_a, R.id.textview_pwrac_a_land, String.format("%d A", Math.round(pd.Amp)));

                            // Volts over amps as ohms; e.g. 230 V and 2 A show 115.00 Ohm, and 0 A
                            // shows 0.
                            val = (pd.Amp == 0) ? 0 : (pd.Volt / pd.Amp);
                            getOrientTextView(analyzForm, R.id.textview_pwrac_ohm, R.id.textview_pwrac_ohm_land, String.format("%.2f Ohm", (float) val));

                            getOrientTextView(analyzForm, R.id.textview_max_hz, R.id.textview_max_hz_land, String.format("%d Hz", Math.round(pd.Freq)));
                            getOrientTextView(analyzForm, R.id.textview_cur_db, R.id.textview_cur_db_land, String.format("%.2f %%", (float) pd.Thd));

                            // Kept for the DC channel's ratio above, so it holds the latest AC
                            // reading.
                            pow_VA = pd.VoltAmp;
                        }

                        // Fed after the DC offsets are subtracted, so its readout is calibrated too.
                        if (curChannel == 1) {
                            analyzForm.incomePwrData(powerMode, pd);
                        }

                        // The graphs are not fed while calibrating, so the zeroed capture samples
                        // are not plotted.
                        if (!m_isPwrCalibMode) {
                            analyzForm.incomeDataGraphView(pd.vData, pd.aData);
                            analyzForm.incomePwrTimelineData(pd.Watt, pd.Amp, pd.Volt);
                        }
                    } else {

                        // Outside PWR mode the power data is drawn as volt-amperes or watts
                        // according to m_showVA, which initVA sets from the options.
                        analyzForm.incomePowerDataForHybridMode(m_showVA, m_showVA ? pd.VoltAmp : pd.Watt);

                        getOrientTextView(analyzForm, R.id.textview_v, R.id.textview_v_land, String.format("%d V", Math.round(pd.Volt)));
                        getOrientTextView(analyzForm, R.id.textview_a, R.id.textview_a_land, String.format("%d A", Math.round(pd.Amp)));

                        if (m_showVA)
                            getOrientTextView(analyzForm, R.id.textview_va, R.id.textview_va_land, String.format("%d VA", Math.round(pd.VoltAmp)));
                        else
                            getOrientTextView(analyzForm, R.id.textview_va, R.id.textview_va_land, String.format("%d W", Math.round(pd.Watt)));
                    }
                } catch (Exception ex) {
                    // Any failure in handling one sample is logged and the sample dropped; later
                    // samples are still handled.
                    Log.e(TAG, ex.getMessage() + ex.getStackTrace());
                }
            }
        });
    }

    /**
     * Writes the same text to a portrait view and its landscape twin; either id may be missing
     * from the form, and a missing one is skipped.
     */
    public void getOrientTextView(RealTimeAnalyzForm anForm, int port_id, int land_id, String val) {

        TextView tv = anForm.findViewById(port_id);
        TextView tv_land = anForm.findViewById(land_id);
        if (tv != null)
            tv.setText(val);

        if (tv_land != null)
            tv_land.setText(val);
    }

    /**
     * Reads the saved options for this mode afresh, not the field, to choose VA or W for the label
     * and m_showVA and to set power hold on the device; it does nothing when the layout has no VA
     * label.
     */
    public void initVA() {
        TextView vaView = findViewById(R.id.textview_va);
        if (vaView != null) {
            OptionsContainer optionsContainer = OptionsFactory.getOptions(curModeType).getOptions(this);
            if (optionsContainer != null && optionsContainer.powerViewMode != null && optionsContainer.powerViewMode != PowerViewModeValue.DISPLAY_VA) {
                vaView.setText(String.format("%d W", 0));
                m_showVA = false;
            } else {
                vaView.setText(String.format("%d VA", 0));
                m_showVA = true;
            }

            // Power hold is on only for the max hold option; any other value turns it off.
            if (optionsContainer.powerHoldMode == PowerHoldModeValue.POWER_HOLD_MAX) {
                mCurrentDevice.setPowerHoldMode(true);
            } else {
                mCurrentDevice.setPowerHoldMode(false);
            }

            mCurrentDevice.getP_Calc().setNoiseReduction(optionsContainer.noiseReduction);
            mCurrentDevice.getP_Calc().setACmode(optionsContainer.powerMode);
        }
    }

    /**
     * Handles the USB permission broadcast: the first one connects the device if it is not yet
     * connected, and any later one, or any other action, ends the activity.
     */
    class UsbReciever extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equalsIgnoreCase(action)) {

                if (m_checkedUSBPermissions) {
                    finish();
                } else {
                    m_checkedUSBPermissions = true;
                    if (!mCurrentDevice.isDeviceConnected()) {
                        showActivityIndicatorDialog(getString(R.string.connecting));
                        mCurrentDevice.connect();
                    }
                }
            } else {
                finish();
            }
        }
    }

    Boolean m_checkedUSBPermissions;
    Boolean m_registerReciver;
    BroadcastReceiver m_usbReceiver;
    UsbReciever bReceiver;
    /**
     * true shows volt-amperes, false shows watts; written by initVA and read by onSendPowerSensor.
     */
    Boolean m_showVA;
    /**
     * Latest AC volt-amperes, used to compute the DC channel's ratio.
     */
    private double pow_VA;

    private static final String TAG = "ActivityGraph";

    void initCommandHandlers() {

        // Remote command codes: 1 toggles playback, 2 resets the forms, and 3 reports playback as
        // 1 or 0; any other code is ignored and returns 0.
        DataTransferManager.shared().setCommandHandle(new DataTransferManager.CommandHandle() {
            @Override
            public int command(int cmd) {
                switch (cmd) {
                    case DataTransferManager.COMMAND_RUN:
                        play();
                        return 0;
                    case DataTransferManager.COMMAND_RESET:
                        reset();
                        return 0;
                    case DataTransferManager.COMMAND_PLAY_MODE:
                        if (isPlayed)
                            return 1;
                        else
                            return 0;
                    default:
                        break;
                }
                return 0;
            }
        });
    }

    void stop() {
        // Does something only when playing, and then only re-applies the current state through
        // applyIsPlayed.
        if (isPlayed)
            applyIsPlayed();
    }

    void play() {
        // A single toggle serves both start and stop; the start button and remote command 1 both
        // come here.
        isPlayed = !isPlayed;

        if (curModeType == ModeType.PWR) {
            Boolean res = isPlayed;

            // Calibration is offered only while running in DC or DC_AC mode, so in AC mode the
            // reset button stays hidden.
            if (optionsContainer.powerMode == PowerModeValue.MODE_AC) {
                res = false;
            }

            findViewById(R.id.button_reset).setVisibility(res ? View.VISIBLE : View.GONE);
        }

        // Warns when the built-in microphone is selected but a headset is plugged in, since
        // headsetMic shows the input may come from the headset.
        if (isPlayed &&  DeviceManager.getInstance(this).getCurrentDevice().getDeviceName().equalsIgnoreCase("Built-In Mic") && isExternalMicConnected())
            Toast.makeText(this, "!WARNING!\nUsing external audio source instead of built-in mic!", Toast.LENGTH_SHORT).show();

        applyIsPlayed();
    }

    /**
     * Clears every form's data; it leaves the device and the playback state as they are.
     */
    void reset() {
        Collection<RealTimeAnalyzForm> viewGroups = joint.values();
        for (RealTimeAnalyzForm viewGroup : viewGroups) {
            viewGroup.reset();
        }
    }

    void registerUSBDetachReciever() {
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        m_usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only USB serial devices are disconnected on detach; other device types ignore
                // it.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    if (mCurrentDevice != null && mCurrentDevice instanceof USBSerial) {
                        mCurrentDevice.disconnect();
                    }
                }
            }
        };
        // Listen for USB devices being detached
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(m_usbReceiver, intentFilter);
    }

    /**
     * Exceptions from unregistering are swallowed, so calling it when the receiver is not
     * registered does not crash.
     */
    void unregisterUSBPermissions() {

        try {
            if (m_usbReceiver != null) {
                unregisterReceiver(m_usbReceiver);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when it has just asked for RECORD_AUDIO; no device, a device other than
     * the built-in microphone, or an existing grant all return false.
     */
    boolean requestMicrophonePermissions() {

        Device device = deviceManager.getCurrentDevice();
        if (device == null)
            return false;

        if (device.getDeviceName().equalsIgnoreCase("Built-In Mic")) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION);
                return true;
            }
        }
        return false;
    }


    /**
     * Sets up the power labels on every form for the current mode; any exception, such as a null
     * option container or a missing view, is dropped silently and the remaining forms are left
     * unchanged.
     */
    void inicWAControls() {

        try {
            int pwrMode = mCurrentDevice != null && mCurrentDevice.getMode() == ModeType.PWR ? 1 : 0;
            // The efficiency label is shown only for PWR mode with DC_AC power and more than one
            // channel enabled.
            int showKPD = optionsContainer.powerMode == PowerModeValue.MODE_DC_AC && optionsContainer.channelCount > 1 && mCurrentDevice.getMode() == ModeType.PWR ? 1 : 0;
            int i = 0;
            for (RealTimeAnalyzForm analyzForm : joint.values()) {
                i++;
                PowerModeValue curMode = optionsContainer.powerMode;

                // In DC_AC mode the first form visited counts as the DC channel and every later
                // one as AC, matching onSendPowerSensor's split.
                if (optionsContainer.powerMode == PowerModeValue.MODE_DC_AC) {
                    curMode = i == 1 ? PowerModeValue.MODE_DC : PowerModeValue.MODE_AC;
                }

                View analyzValuesVA = analyzForm.findViewById(R.id.analyz_values_v_a_w);
                View analyzValuesVA_land = analyzForm.findViewById(R.id.analyz_values_v_a_w_land);

                TextView tv_curMode = analyzForm.findViewById(R.id.tvPwrMode);
                tv_curMode.setVisibility(pwrMode == 1 ? View.VISIBLE : View.GONE);
                tv_curMode.setText(curMode == PowerModeValue.MODE_AC ? "AC" : "DC");

                // The portrait and landscape blocks may each be missing from a form, so each is
                // set up only when found.
                if (analyzValuesVA != null) {
                    analyzForm.findViewById(R.id.tv_power_kpd).setVisibility(showKPD == 1 ? View.VISIBLE : View.GONE);

                    TextView tv_max_hz = analyzForm.findViewById(R.id.textview_max_hz);
                    TextView tv_cur_db = analyzForm.findViewById(R.id.textview_cur_db);

                    // Default colours are set first and then changed for DC, so switching back to
                    // AC restores them.
                    tv_max_hz.setTextColor(0xFFFF00FF);
                    tv_cur_db.setTextColor(0xFFC8701D);

                    // Labels start at zero so no old value shows until onSendPowerSensor sends the
                    // first sample.
                    if (pwrMode == 1) {
                        if (curMode == PowerModeValue.MODE_AC) {
                            analyzForm.findViewById(R.id.ll_max_db).setVisibility(View.GONE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_top).setVisibility(View.VISIBLE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_mid).setVisibility(View.VISIBLE);
                            tv_cur_db.setText("0.00 %");
                        } else {
                            analyzForm.findViewById(R.id.ll_max_db).setVisibility(View.VISIBLE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_top).setVisibility(View.GONE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_mid).setVisibility(View.GONE);

                            tv_max_hz.setText("0 V");
                            tv_max_hz.setTextColor(0xFF00FFFF);
                            tv_cur_db.setText("0 A");
                            tv_cur_db.setTextColor(0xFFFFCCCC);
                        }

                        TextView tv_db = analyzForm.findViewById(R.id.textview_max_db);
                        tv_db.setText("0 W");

                    } else if (mCurrentDevice != null && mCurrentDevice.isShowWA()) {
                        analyzValuesVA.setVisibility(View.VISIBLE);
                    }

                }

                // Same setup as the portrait block above, applied to the landscape views.
                if (analyzValuesVA_land != null) {
                    analyzForm.findViewById(R.id.tv_power_kpd_land).setVisibility(showKPD == 1 ? View.VISIBLE : View.GONE);

                    TextView tv_max_hz = analyzForm.findViewById(R.id.textview_max_hz_land);
                    TextView tv_cur_db = analyzForm.findViewById(R.id.textview_cur_db_land);

                    tv_max_hz.setTextColor(0xFFFF00FF);
                    tv_cur_db.setTextColor(0xFFC8701D);

                    if (pwrMode == 1) {
                        if (curMode == PowerModeValue.MODE_AC) {
                            analyzForm.findViewById(R.id.ll_max_db_land).setVisibility(View.GONE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_top_land).setVisibility(View.VISIBLE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_mid_land).setVisibility(View.VISIBLE);
                            tv_cur_db.setText("0.00 %");
                        } else {
                            analyzForm.findViewById(R.id.ll_max_db_land).setVisibility(View.VISIBLE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_top_land).setVisibility(View.GONE);
                            analyzForm.findViewById(R.id.analyz_values_pwrac_mid_land).setVisibility(View.GONE);

                            tv_max_hz.setText("0 V");
                            tv_max_hz.setTextColor(0xFF00FFFF);
                            tv_cur_db.setText("0 A");
                            tv_cur_db.setTextColor(0xFFFFCCCC);
                        }

                        TextView tv_db_land = analyzForm.findViewById(R.id.textview_max_db_land);
                        tv_db_land.setText("0 W");

                    } else if (mCurrentDevice != null && mCurrentDevice.isShowWA()) {
                        analyzValuesVA_land.setVisibility(View.VISIBLE);
                    }

                }
            }
        } catch (Exception ex) {
        }
    }
}
