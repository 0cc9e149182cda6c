/*
 * Runs the sound-level measuring screen: onCreate reads the mode from the launching intent, loads
 * saved settings and calls startConnect, which maps the two configured devices to ids, sets
 * waitCount and picks a library mode from the number of USB ids. Each onStateChanged report with
 * state 3 counts waitCount down, and at zero the progress dialog closes through a handler. The
 * start/stop button flips isPlayed, and applyIsPlayed starts or stops every form in joint and runs
 * a 95 ms Timer that posts the elapsed time, or in BASSRIDE the remaining time, to a main-looper
 * handler. Any connect failure or disconnect finishes the activity, and onDestroy stops the
 * services and the timer.
 */
package com.jalsatec;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlenix.Util;
import com.jalsatec.bt.BTComplexHandler;
import com.jalsatec.bt.BluetoothService;
import com.jalsatec.bt.EncapsBluetooth;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;
import com.jalsatec.util.AppSettings;
import com.jalsatec.util.CurDialogPutter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySPL extends Activity implements BTComplexHandler, CurDialogPutter {

    /**
     * Countdown length in milliseconds for BASSRIDE mode: the timer task shows 30000 minus the
     * elapsed time, so the display counts down from 30 seconds and playback stops at zero.
     */
    public final static long BASSRIDE_TIME = 30000;

    private ProgressDialog progressDialog = null;

    /**
     * Set by startConnect to the number of device ids found and counted down in onStateChanged.
     */
    private int waitCount = 0; // пока не дойдет до 0, окно ожидания не заткнется

    /**
     * Chosen in startConnect from the mode type and the number of USB ids; the mono value stays
     * when no USB id is configured or the mode is neither SPL, BASSRIDE nor RTA.
     */
    private int SetLibMode = ActivityMain.LIB_MODE_16KHZ_TO_512HZ_MONO;

    /**
     * Services stopped and cleared in onDestroy under a lock on this set.
     */
    private final HashSet<BluetoothService> liveServices = new HashSet<BluetoothService>();
    /**
     * Pairs each service with the form that shows its data; every read of it is made while holding
     * a lock on the map itself, by the toggle listeners, applyHold, applyIsPlayed and the service
     * callbacks.
     */
    private final HashMap<BluetoothService, RealTimeAnalyzForm> joint = new HashMap<BluetoothService, RealTimeAnalyzForm>();
    /**
     * Written by the button click on the UI thread and by the timer task when the BASSRIDE
     * countdown ends.
     */
    private boolean isPlayed = false;
    /**
     * Replaced with a new Timer after every cancel, because a cancelled java.util.Timer accepts no
     * further tasks.
     */
    private Timer timer = new Timer();
    private long playStartTime;

    public Dialog curDialog = null;

    private Device.ModeType curModeType = Device.ModeType.SPL;

    private AppSettings settings;

    private static final String TAG = "ActSPL";

    /**
     * Bound to the main looper so that the timer thread can ask for applyIsPlayed, which changes
     * views, to run on the UI thread.
     */
    private Handler isPlayedApplyHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            applyIsPlayed();
        }
    };

    /**
     * Expects the formatted time string in msg.obj and writes it into the work-time text view on
     * the main thread.
     */
    private Handler setTimeHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TextView workTime = findViewById(R.id.textview_work_time);
            workTime.setText((String) msg.obj);
        }
    };

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * activity; disableProgress posts to it so that innerCloseProgressDialog runs on that thread.
     */
    private Handler disableProgressHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            innerCloseProgressDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_mode_spl);

        Util.init(this, ActivityError.class);

        // The extra is an index into ModeType.values(); a missing extra gives 0, the first
        // constant, and an index outside the array would throw.
        int modeTypeInt = getIntent().getIntExtra("modeType", 0);
        curModeType = Device.ModeType.values()[modeTypeInt];

        EncapsBluetooth.init();

        settings = new AppSettings(this);

        // Settings must be loaded before startConnect, which reads both device names from them.
        settings.load();

        // finish() inside startConnect does not end this method, so the listeners below are still
        // attached.
        startConnect();

        final Button buttonStartStop = findViewById(R.id.button_start_stop);

        buttonStartStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPlayed = !isPlayed;

                applyIsPlayed();
            }
        });

        ToggleButton viewHold = findViewById(R.id.button_hold);
        viewHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyHold(isChecked);
            }
        });

        ToggleButton oscilloBtn = findViewById(R.id.button_oscillo);
        // Both toggles are checked before their listeners are attached, so this initial setChecked
        // sends nothing to the forms.
        oscilloBtn.setChecked(true);

        oscilloBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                synchronized (joint) {
                    for (RealTimeAnalyzForm rtaForm : joint.values()) {
                        rtaForm.setOscilloscope(isChecked);
                    }
                }
            }
        });

        ToggleButton fftBtn = findViewById(R.id.button_spectro);
        fftBtn.setChecked(true);

        fftBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                synchronized (joint) {
                    for (RealTimeAnalyzForm rtaForm : joint.values()) {
                        rtaForm.setSpectrograph(isChecked);
                    }
                }
            }
        });

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        LinearLayout layoutSPL = findViewById(R.id.layout_spl);

        // Rotation 0 gives a vertical layout and every other rotation a horizontal one; later
        // changes are handled in onConfigurationChanged by orientation instead.
        if (display.getRotation() == Surface.ROTATION_0) {
            layoutSPL.setOrientation(LinearLayout.VERTICAL);
        } else {
            layoutSPL.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    private void applyHold(boolean isHolder) {
        synchronized (joint) {
            for (RealTimeAnalyzForm rtaForm : joint.values()) {
                rtaForm.setHold(isHolder);
            }
        }
    }

    /**
     * Applies the current isPlayed value; called from the button and from isPlayedApplyHandler
     * after the countdown ends.
     */
    private void applyIsPlayed() {
        Button buttonStartStop = findViewById(R.id.button_start_stop);

        if (isPlayed) {
            synchronized (joint) {
                for (RealTimeAnalyzForm rtaForm : joint.values()) {
                    rtaForm.startPlay(null);
                }
            }

            buttonStartStop.setBackgroundResource(R.drawable.button_stope);

            playStartTime = System.currentTimeMillis();

            // The first run comes after 95 ms and then every 95 ms until the stop branch cancels
            // the timer.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Example in BASSRIDE mode with 12345 ms elapsed: passTime becomes 17655,
                    // giving hundredths 1765 % 100 = 65, seconds 17 and minutes 0, shown as
                    // "00:17:65".
                    long passTime = System.currentTimeMillis() - playStartTime;

                    if (curModeType == Device.ModeType.BASSRIDE) {
                        passTime = BASSRIDE_TIME - passTime;
                        if (passTime < 0)
                            passTime = 0;
                    }

                    int ms = (int) ((passTime / 10) % 100);
                    int ss = (int) ((passTime / 1000) % 60);
                    int mm = (int) ((passTime / 1000 / 60));

                    String workTime = ((mm < 10) ? "0" : "") + mm + ":" + ((ss < 10) ? "0" : "") + ss + ":" + ((ms < 10) ? "0" : "") + ms;

                    Message mes = new Message();
                    mes.obj = workTime;
                    setTimeHandler.sendMessage(mes);

                    // In other modes passTime is the elapsed time, which is already positive at
                    // the first run, so only the clamped BASSRIDE countdown reaches this stop.
                    if (passTime <= 0) { //Останавливаем через таймаут, если таймаут есть
                        isPlayed = false;
                        isPlayedApplyHandler.sendEmptyMessage(0);
                        Util.showToast(R.string.info_ride_done);
                    }
                }
            }, 95, 95);
        } else {
            synchronized (joint) {
                for (RealTimeAnalyzForm rtaForm : joint.values()) {
                    rtaForm.stopPlay();
                }
            }

            // In the stop branch the forms stop, the button returns to its play image and the
            // timer is swapped for a fresh one so the next start can schedule again.
            buttonStartStop.setBackgroundResource(R.drawable.button_playy);

            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
        }
    }

    /**
     * Shows the progress dialog only if none is open, then turns the two configured names into
     * device ids; with no usable id it closes the dialog, shows a toast and finishes.
     */
    private void startConnect() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_info), true);
        }

        if (EncapsBluetooth.isPresent()) {
            try {
                // Errors from fetching the adapter are ignored.
                EncapsBluetooth.getDefaultAdapter();
            } catch (Exception e) {
            }
        }

        LinkedList<String> connectedDevices = new LinkedList<String>();

        tryAddDevice(connectedDevices, settings.firstDeviceName);
        tryAddDevice(connectedDevices, settings.secondDeviceName);

        if (connectedDevices.size() <= 0) {
            disableProgress();
            Util.showToastLong(R.string.toast_no_devices_settings);
            finish();
            return;
        }

        waitCount = connectedDevices.size();

        // Example: ids "usb" and "usbch2" give a count of 2, which selects stereo in SPL or
        // BASSRIDE; one USB id selects mono; in RTA the 44 kHz mono mode is chosen whatever the
        // count.
        int usbSumI = 0;
        for (String dev : connectedDevices) {
            if (dev.equals("usb") || dev.equals("usbch2")) {
                usbSumI++;
            }
        }

        if (usbSumI > 0) {

            if (curModeType == Device.ModeType.SPL || curModeType == Device.ModeType.BASSRIDE)
                if (usbSumI == 1) {
                    SetLibMode = ActivityMain.LIB_MODE_16KHZ_TO_512HZ_MONO;
                } else {
                    SetLibMode = ActivityMain.LIB_MODE_16KHZ_TO_512HZ_STEREO;
                }
            else if (curModeType == Device.ModeType.RTA)
                SetLibMode = ActivityMain.LIB_MODE_44KHZ_TO_44KHZ_MONO;
        }

        if (usbSumI > 0 && curModeType == Device.ModeType.RTA) {
            for (String dev : connectedDevices) {
                if (dev.equals("usb")) {
                    break;
                }
            }
        } else {
            for (String dev : connectedDevices) {
            }
        }
    }

    /**
     * Maps a stored device name to an id: the demo name gives "demo", the four first-channel USB
     * names give "usb" and the four second-channel names give "usbch2". Any other name of at least
     * 17 characters is kept only if its last 17 characters split on ':' into six parts, as in the
     * name, newline, address entries that ActivitySettings lists. Shorter names add nothing, and a
     * null name would throw on the first equals call.
     */
    private void tryAddDevice(LinkedList<String> devices, String deviceNameOrId) {
        if (deviceNameOrId.equals(getString(R.string.device_demo))) {
            devices.add("demo");
        } else if (deviceNameOrId.equals(getString(R.string.device_usb_bass_meter)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_v2)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_pro)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_pro_v2))) {
            devices.add("usb");
        } else if (deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_v2_ch2)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_ch2)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_pro_ch2)) || deviceNameOrId.equals(getString(R.string.device_usb_bass_meter_pro_v2_ch2))) {
            devices.add("usbch2");
        } else if (deviceNameOrId.length() >= 17) {
            String macAdr = deviceNameOrId.substring(deviceNameOrId.length() - 17);
            if (macAdr.split(":").length == 6) {
                devices.add(macAdr);
            }
        }
    }

    private void doneConnect() {
        disableProgress();
    }

    /**
     * Posts a message rather than closing the dialog directly, so the dismiss runs on the
     * handler's thread.
     */
    private void disableProgress() {
        disableProgressHandler.sendEmptyMessage(0);
    }

    /**
     * Clearing the field makes repeated calls do nothing and lets startConnect open a new dialog
     * later.
     */
    private void innerCloseProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    /**
     * Each report with state 3 counts as one device ready, so the same service reporting it twice
     * counts twice.
     */
    public void onStateChanged(BluetoothService service, int state) {
        if (state == 3) {
            waitCount--;
            if (waitCount <= 0) {
                doneConnect();
            }
        }
    }

    public void onMessageWrite(BluetoothService service, byte[] writeBuf) {
    }

    public void onMessageRead(BluetoothService service, LinkedList<Integer> intArray) {
        synchronized (joint) {
            RealTimeAnalyzForm rta = joint.get(service);
            if (rta == null) {
                return;
            }
        }
    }

    /**
     * Passes the name to the form paired with the service; services with no form are ignored.
     */
    public void onDeviceName(BluetoothService service, String deviceName) {
        synchronized (joint) {
            RealTimeAnalyzForm rta = joint.get(service);
            if (rta == null) {
                return;
            }

            rta.setDeviceName(deviceName);
        }
    }

    /**
     * A failure on any one service closes the whole screen.
     */
    public void onCannotConnect(BluetoothService service) {
        Util.showToastLong(R.string.toast_device_no_connect);
        finish();
    }

    public void onDisconnect(BluetoothService service) {
        Util.showToastLong(R.string.toast_disconnect);
        finish();
    }

    /**
     * Services and the timer are stopped inside a try so that an exception appears as a toast with
     * its stack trace and super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            innerCloseProgressDialog();

            synchronized (liveServices) {
                for (BluetoothService service : liveServices) {
                    service.stop();
                }
                liveServices.clear();
            }

            if (timer != null) {
                timer.cancel();
            }

            timer = null;
        } catch (Exception e) {
            Util.showToast(Util.getStackTrace(e));
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout layoutSPL = findViewById(R.id.layout_spl);

        // Landscape gives a horizontal layout; portrait and any other orientation give a vertical
        // one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutSPL.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            layoutSPL.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Returns whatever dialog setCurDialog stored last, whatever the id, and null if none was
     * stored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return curDialog;
    }

    public void setCurDialog(Dialog curDlg) {
        curDialog = curDlg;
    }
}
