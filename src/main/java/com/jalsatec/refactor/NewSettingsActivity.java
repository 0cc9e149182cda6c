/*
 * Runs the settings screen where the user picks the measuring device, the calibration type and the
 * coefficient, and turns LAN and Bluetooth use on or off, saving each choice through
 * SettingsManager. On create it starts a device scan, and onScanComplete then calls setDeviceList.
 * That method restores the saved device and, for the LAN or USB serial device, builds a category
 * with read-only info rows, one clickable sensor-type row per port and an upload row. Uploading
 * turns the port rows' summaries into a tab-separated set_cfg command and sends it over UDPServer
 * or the USB serial link; UDP replies come back through receive and refresh the rows. USB
 * connection attempts park a Result in _result, and the first DeviceToView callback that answers
 * it also clears it. A broadcast receiver and a repeating timer track Wi-Fi and raise the
 * no-network dialog.
 */
package com.jalsatec.refactor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.jalsatec.R;
import com.jalsatec.refactor.base.BasePreferenceActivity;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.device.devices.USBSerial;
import com.jalsatec.refactor.device.devices.USBSerialBase;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.device.listener.InitBTListener;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.refactor.device.protocol.BTManager;
import com.jalsatec.refactor.util.ConnectionWrapper;
import com.jalsatec.refactor.util.PowerDataClass;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.refactor.util.UDPServer;
import com.ti.cc3x.android.utils.CC3XDialogManager;
import com.ti.cc3x.android.utils.CC3XWifiManager;
import com.ti.cc3x.android.utils.CCX300Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

/**
 * One activity serves as the listener for preference changes, scan completion, SmartConfig events,
 * UDP replies, device state and Bluetooth init, so every one of these callbacks lands on this
 * instance and shares its fields.
 */
public class NewSettingsActivity extends BasePreferenceActivity implements  OnPreferenceChangeListener, OnScanComplete, FirstTimeConfigListener, UDPServer.UDPServerListener, DeviceToView, InitBTListener {

    /**
     * Request code of the PendingIntent built in onRequestPermissions for the USB access prompt.
     */
    static final int USB_PERMISSION = 101;
    /**
     * Request code passed to requestPermissions for Bluetooth and location;
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    private static final String TAG = "NewSettingsActivity";

    private static final String SMART_PREF_BTN = "SmartConfigKey";

    private static final String CALIBRAION_TYPE_KEY = "calibraion_type";
    private static final String COEFF_EDIT_KEY = "coeff_edit";

    /**
     * Key of the device list preference; its entry values are device class names, and onStop saves
     * the selected one.
     */
    private static final String DEVICE_SELECT_KEY = "device_select_spinner";

    /**
     * Key of the device config category, which clearLanCategory looks up and removes before each
     * rebuild.
     */
    private static final String LAN_DEV_PARENT = "lan_dev_parent";
    /**
     * Used both as the upload row's key and as the prefix for port row keys: port 3's row has the
     * key "lan_dev_selected_dynamic3", so the upload key never collides with a port key.
     */
    private static final String LAN_DEV_SELECTED = "lan_dev_selected_dynamic";
    /**
     * addLanPrefs and addUsbSerialPrefs look this key up to decide whether the info rows must be
     * created or reused.
     */
    private static final String LAN_DEV_SELECTED1 = "lan_dev_selected1";
    /**
     * Key of the serial number row.
     */
    private static final String LAN_DEV_SELECTED2 = "lan_dev_selected2";
    /**
     * Key of the firmware version row.
     */
    private static final String LAN_DEV_SELECTED3 = "lan_dev_selected3";
    private static final String LAN_DEV_SELECTED4 = "lan_dev_selected4";
    private static final String LAN_DEV_SELECTED5 = "lan_dev_selected5";
    /**
     * Key of the battery status row.
     */
    private static final String LAN_DEV_SELECTED6 = "lan_dev_selected6";
    private static final String LAN_DEV_SELECTED7 = "lan_dev_selected7";
    private static final String LAN_DEV_SELECTED8 = "lan_dev_selected8";

    private static final String BUILT_IN = "Built-in Mic";


    private static final String DEMO = "DEMO";
    private static final String USB1 = "USBv1";
    private static final String USB2 = "USBv2";

    /**
     * The same action string builds the PendingIntent and the receiver's IntentFilter in
     * onRequestPermissions, so the two must stay equal for the permission answer to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.superpowered.USBAudio.USB_PERMISSION";


    /**
     * Switch that mirrors SettingsManager.getLanUsing; its listener writes changes back.
     */
    private SwitchPreference mLanUsing = null;
    /**
     * Switch that mirrors SettingsManager.getBtUsing; it can only be turned on once the Bluetooth
     * permissions are granted.
     */
    private SwitchPreference mBtUsing = null;

    private PreferenceScreen parentCategory = null;
    /**
     * Points at the device config category; it is reassigned by clearLanCategory, addLanPrefs and
     * addUsbSerialPrefs, and the port and upload click handlers read it when they run.
     */
    private PreferenceCategory lanPrefCategory = null;

    private ListPreference calibraionTypeSelect = null;
    private ListPreference powerHoldSelect = null;
    private ListPreference deviceSelect = null;

    /**
     * Coefficient editor; setDevice, prepareUsbSerialCategory and the upload and UDP reply
     * handlers enable or disable it.
     */
    private EditTextPreference coeffEdit = null;

    private static final String WIRELESS_BM = "Wireless Bass Meter";

    /**
     * Created lazily; read it through getWiFiManagerInstance so it is never null at the point of
     * use.
     */
    private CC3XWifiManager mCC3XWifiManager = null;

    private BroadcastReceiver actionFoundReciver = null;
    private BroadcastReceiver actionDiscoverReciver = null;

    /**
     * Obtained while the activity object is being built, with this activity passed as context.
     */
    private DeviceManager mDeviceManager = DeviceManager.getInstance(this);

    /**
     * Runs the repeating Wi-Fi check started in timerDelayForAPUpdate and is cancelled in
     * onDestroy.
     */
    private Timer timer = new Timer();

    /**
     * The Static field used to check whether the network connection Dialog is on
     * or not
     */
    public static boolean sIsNetworkAlertVisible = false;
    /**
     * Dialog id passed to showDialog whenever Wi-Fi is found disconnected.
     */
    private static final int NO_NETWORK_DIALOG_ID = 2;
    /**
     * Set to true by broadcastReceiver when Wi-Fi reaches CONNECTED; while it is true, onResume
     * skips its Wi-Fi check.
     */
    public boolean isNetworkConnecting = false;

    private Preference mUpdateDev;

    private CC3XDialogManager mCC3xDialogManager = null;
    /**
     * Toggle shared by sendPacketData and stopPacketData: true while a SmartConfig transmission is
     * running.
     */
    public boolean isCalled = false;
    /**
     * SmartConfig sender built by getFirstTimeConfigInstance; stopPacketData stops it.
     */
    private FirstTimeConfig firstConfig = null;

    private HashMap<String, ServiceInfo> lanDevices = new HashMap<String, ServiceInfo>();

    /**
     * Receives the codes posted by onFirstTimeConfigEvent (6 success, 7 error, 8 timeout) and
     * passes the same code to the dialog manager as the dialog position.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    showConnectionSuccess(6);
                    break;
                case 7:
                    showFailureAlert(7);
                    break;
                case 8:
                    showConnectionTimedOut(8);
                    break;
            }

            // Runs after every message, unknown codes included, so any SmartConfig outcome ends
            // the transmission.
            stopPacketData();
        }
    };

    /**
     * Keeps the stored SSID and gateway in step with the Wi-Fi state; registered in onCreate and
     * unregistered in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the supplicant reports a lost connection, the stored SSID and gateway are
            // blanked so nothing later reads a stale network.
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                    && !intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                if (!sIsNetworkAlertVisible) {
                    getWiFiManagerInstance().isWifiConnected();
                }
                SettingsManager.setSSID(NewSettingsActivity.this, "");
                SettingsManager.setGateway(NewSettingsActivity.this, "");
            }

            // Only the CONNECTED detailed state writes new values; other states of this action
            // leave the stored ones untouched.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                networkInfo.getType();
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    isNetworkConnecting = true;

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiManager.getConnectionInfo();
                    int gateway = wifiManager.getDhcpInfo().gateway;
                    // Formats the DHCP gateway int as a dotted quad, low byte first: 0x0101A8C0
                    // gives 192.168.1.1. The gateway that is stored comes from the Wi-Fi helper on
                    // the next lines.
                    String.format("%d.%d.%d.%d", gateway & 0xff, (gateway >> 8) & 0xff,
                            (gateway >> 16) & 0xff, (gateway >> 24) & 0xff);

                    SettingsManager.setSSID(NewSettingsActivity.this, getWiFiManagerInstance().getCurrentSSID());
                    SettingsManager.setGateway(NewSettingsActivity.this, getWiFiManagerInstance().getGatewayIpAddress());
                }
            }
        }
    };


    private ConnectionWrapper mConnectionWrapper;
    /**
     * Callback of the pending tryToConnect; the first state callback that answers it sets it to
     * null, and so does onDestroy.
     */
    Result _result = null;
    /**
     * Device of the most recent tryToConnect; UsbReciever reconnects it and onStop closes it if it
     * is still connected.
     */
    USBSerial _usbDev = null;


    /**
     * Order matters: the preferences must be inflated before findPreference, listeners are
     * attached before the scan can finish, and the Wi-Fi receiver registered at the end is the one
     * onDestroy unregisters.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_settings);
        setTitle(R.string.title_main_mode_settings);

        deviceSelect = (ListPreference) findPreference(DEVICE_SELECT_KEY);
        coeffEdit = (EditTextPreference) findPreference(COEFF_EDIT_KEY);


        calibraionTypeSelect = (ListPreference) findPreference(CALIBRAION_TYPE_KEY);

        parentCategory = getPreferenceScreen();

        mLanUsing = (SwitchPreference) findPreference("lanusing_edit");
        mBtUsing = (SwitchPreference) findPreference("btusing_edit");

        final NewSettingsActivity self = this;

        // Manual rescan; the indicator shown here is hidden in onScanComplete. An exception
        // returns false and leaves the indicator up.
        mUpdateDev = findPreference("update_dev_pref");
        mUpdateDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    showActivityIndicatorDialog(getString(R.string.scanning));
                    mDeviceManager.scanDevices(self);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

            }
        });

        deviceSelect.setOnPreferenceChangeListener(this);
        // Shows the current device before the scan finishes; setDeviceList may switch to another
        // one afterwards.
        String selected = mDeviceManager.getCurrentDevice().getDeviceName();
        deviceSelect.setSummary(selected);

        // "#.##" prints at most two decimals and drops trailing zeros: 12.3456 shows as "12.35"
        // and 3.0 as "3".
        DecimalFormat df = new DecimalFormat("#.##");

        coeffEdit.setSummary(df.format(SettingsManager.getCoeff(this)));

        calibraionTypeSelect.setOnPreferenceChangeListener(this);

        // The scan reports back through onScanComplete, which hides this indicator and fills the
        // device list.
        showActivityIndicatorDialog(getString(R.string.scanning));
        mDeviceManager.scanDevices(this);

        mLanUsing.setChecked(SettingsManager.getLanUsing(this));


        // Checked without prompting: if any required permission is missing, the stored Bluetooth
        // flag is forced off before the switch reads it.
        if (!checkBtPermissions(false)) {
            SettingsManager.setBtUsing(this, false);
        }

        mBtUsing.setChecked(SettingsManager.getBtUsing(this));

        setCalibraionTypes();

        mLanUsing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    SettingsManager.setLanUsing(self, (Boolean) newValue);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        // Turning the switch on first asks for any missing permissions; returning false keeps the
        // switch off and false is stored. If the user grants everything later,
        // onRequestPermissionsResult turns it on. Turning it off stores false with no check.
        mBtUsing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    Boolean value = (Boolean) newValue;
                    boolean result = true;

                    if (value) {
                        if (!checkBtPermissions(true)) {
                            value = false;
                            result = false;
                        }
                    }

                    SettingsManager.setBtUsing(self, value);
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        // Accepts only numbers from -200 to 200 inclusive: "12.5" is saved, "250" is rejected and
        // "abc" throws NumberFormatException, which is caught. A false return keeps the old value
        // and summary.
        coeffEdit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;

                try {
                    float a = Float.parseFloat(value);
                    if (a >= -200 && a <= 200) {
                        SettingsManager.setCoeff(self, a);

                        DecimalFormat df = new DecimalFormat("#.##");
                        // The summary is read back from SettingsManager, so it shows the value as
                        // stored.
                        coeffEdit.setSummary(df.format(SettingsManager.getCoeff(self)));
                        return true;
                    } else
                        return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        // Seeds the stored SSID and gateway before the timer's first check, which runs one second
        // later.
        initData();
        timerDelayForAPUpdate();


        // Four Wi-Fi actions are registered, but broadcastReceiver acts only on the supplicant
        // connection change and the network state change.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * From API 28 on, Bluetooth and location permissions are all required; on older versions this
     * always returns true and nothing is requested.
     */
    private boolean checkBtPermissions(boolean request) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return checkPermission(new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,

            }, request);
        } else {
            return true;
        }
    }

    /**
     * Returns true only when every permission is already granted. When request is true, only the
     * missing ones are asked for, and the result comes later in onRequestPermissionsResult.
     * Permissions this Android version lacks are not counted.
     */
    private boolean checkPermission(String[] permissions, boolean request) {
        List<String> needRequest = new ArrayList<>();

        for (String p : permissions) {
            if (!BTManager.existsOnThisVersion(p))
                continue;
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(p);
            }
        }

        // Only the missing permissions are requested, in a single call.
        if (!needRequest.isEmpty() && request) {
            String[] p = new String[needRequest.size()];
            p = needRequest.toArray(p);
            requestPermissions(p, REQUEST_PERMISSIONS);
        }

        return needRequest.isEmpty();
    }

    /**
     * grantResults is not read; the full list is checked again, so the switch turns on only when
     * every required permission is held. A partial grant changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS && checkBtPermissions(false)) {
            mBtUsing.setChecked(true);
            SettingsManager.setBtUsing(this, true);
        }
    }


    /**
     * Creates the helper on first use; from then on every caller shares the same instance.
     */
    public CC3XWifiManager getWiFiManagerInstance() {
        if (mCC3XWifiManager == null) {
            mCC3XWifiManager = new CC3XWifiManager(this);
        }
        return mCC3XWifiManager;
    }

    /**
     * This function is used to initialize the data values
     */
    private void initData() {
        if (getWiFiManagerInstance() != null) {
            if (getWiFiManagerInstance().getCurrentSSID() != null && getWiFiManagerInstance().getCurrentSSID().length() > 0) {
                SettingsManager.setSSID(this, getWiFiManagerInstance().getCurrentSSID());
            }
            SettingsManager.setGateway(this, getWiFiManagerInstance().getGatewayIpAddress());
        }
    }

    /**
     * Offers two fixed types. The stored value is matched case-insensitively, so "MAGNUM" selects
     * "magnum" and shows "Magnum". With no match the summary and value are left unset.
     */
    private void setCalibraionTypes() {
        final CharSequence[] typeNames = {"Classic", "Magnum"};
        final CharSequence[] typeValues = {"classic", "magnum"};

        calibraionTypeSelect.setEntries(typeNames);
        calibraionTypeSelect.setDefaultValue(typeValues[0]);
        calibraionTypeSelect.setEntryValues(typeValues);

        String selecteCal = SettingsManager.getCalibraionType(this);

        for (int index = 0; index < typeValues.length; index++) {
            CharSequence curVal = typeValues[index];
            if (selecteCal.equalsIgnoreCase(curVal.toString())) {
                calibraionTypeSelect.setSummary(typeNames[index]);
                calibraionTypeSelect.setValue(curVal.toString());
            }
        }
    }

    /**
     * Requires the device manager to list at least one class name, since the fallback uses index
     * 0. The stored class name is restored if it is still listed; otherwise the first device is
     * chosen and the stored choice is cleared.
     */
    private void setDeviceList() {

        String type = SettingsManager.getDevice(this);

        deviceSelect.setEntries(mDeviceManager.getDeviceNamesList());
        deviceSelect.setEntryValues(mDeviceManager.getDeviceClassNamesList());

        boolean changed = false;

        for (CharSequence classNameSeq : mDeviceManager.getDeviceClassNamesList()) {

            if (type != null && classNameSeq.toString().equals(type)) {
                // SettingsManager.getDevice is read again instead of using type; both hold the
                // same class name here.
                deviceSelect.setDefaultValue(SettingsManager.getDevice(this));
                setDevice(SettingsManager.getDevice(this));
                changed = true;
                break;
            }

        }

        if (!changed) {
            // Fallback when nothing is stored or the stored class is no longer offered, for
            // example after a scan that no longer finds it.
            type = (String) mDeviceManager.getDeviceClassNamesList()[0];
            deviceSelect.setValue(type);
            setDevice(mDeviceManager.getDeviceClassNamesList()[0].toString());
            SettingsManager.clearDevice(this);
        }


        Device ld = mDeviceManager.getCurrentDevice();
        // The category is always removed first, so each selection rebuilds it from scratch, and
        // devices that are neither LAN nor USB serial end up with no category.
        clearLanCategory();
        // The USB serial device is recognised by a case-insensitive name match, the LAN device by
        // an exact match against the lan_device string resource.
        if (ld != null && ld.getDeviceName().equalsIgnoreCase("NEXT-LAB USB Device")) {
            addUsbSerialPrefs(ld);
        } else if (ld != null && ld.getDeviceName().equals(getString(R.string.lan_device))) {
            addLanPrefs(ld);
        }

    }

    /**
     * Builds the category for a LAN device. The caller must pass a LanDevice whose info is already
     * loaded, because prepareLanCategory reads getDevInfo without a null check.
     */
    private void addLanPrefs(Device d) {
        lanPrefCategory = (PreferenceCategory) parentCategory.findPreference(LAN_DEV_PARENT);
        if (lanPrefCategory == null) {
            lanPrefCategory = new PreferenceCategory(this);
            parentCategory.addPreference(lanPrefCategory);
        }

        lanPrefCategory.setKey(LAN_DEV_PARENT);
        lanPrefCategory.setTitle("NEXT-LAB Config");

        // When this row is missing, is_new is true and prepareLanCategory creates fresh info rows
        // instead of looking them up.
        Preference focusedPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED1);

        // A device that is not a LanDevice throws ClassCastException here.
        LanDevice lanDevice = (LanDevice) d;

        prepareLanCategory(lanPrefCategory, focusedPref == null, lanDevice);

    }

    /**
     * If the USB device has not reported its info yet, the category waits for a connection: on
     * success the rows are built inside the Result callback, on failure the empty category is
     * removed again.
     */
    private void addUsbSerialPrefs(Device d) {
        lanPrefCategory = (PreferenceCategory) parentCategory.findPreference(LAN_DEV_PARENT);
        if (lanPrefCategory == null) {
            lanPrefCategory = new PreferenceCategory(this);
            parentCategory.addPreference(lanPrefCategory);
        }

        lanPrefCategory.setKey(LAN_DEV_PARENT);
        lanPrefCategory.setTitle("NEXT-LAB USB Config");

        Preference focusedPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED1);

        final USBSerial lanDev = (USBSerial) d;

        // is_new is computed inside the callback from focusedPref, which was looked up before the
        // connection attempt started.
        if (lanDev.getDevInfo() == null) {

            tryToConnect(lanDev, new Result() {
                @Override
                public void OnResult(Boolean success) {
                    if (success) {
                        prepareUsbSerialCategory(lanPrefCategory, focusedPref == null, lanDev);
                    } else {
                        parentCategory.removePreference(lanPrefCategory);
                    }
                }
            });
        } else {
            prepareUsbSerialCategory(lanPrefCategory, focusedPref == null, lanDev);
        }

    }


    /**
     * Switches the current device by class name and enables the coefficient editor only for
     * devices that report isCoeff.
     */
    private void setDevice(String className) {
        mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(className));

        if (mDeviceManager.getCurrentDevice().isCoeff()) {
            coeffEdit.setEnabled(true);
        } else {
            coeffEdit.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home button closes the screen; the call still falls through to the base class.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The no-network dialog appears only when no alert is flagged, no CONNECTED broadcast has been
     * seen and the helper reports Wi-Fi as down.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!sIsNetworkAlertVisible) {
            if (!isNetworkConnecting) {
                if (!getWiFiManagerInstance().isWifiConnected()) {
                    showDialog(NO_NETWORK_DIALOG_ID);
                }
            }
            sIsNetworkAlertVisible = false;
        }
    }

    /**
     * Detaches from UDP replies and closes the USB device before the base class stops, then saves
     * the selected device class and ends any SmartConfig transmission.
     */
    @Override
    protected void onStop() {
        UDPServer instance = UDPServer.getInstance();
        if (instance != null) {
            instance.removeListener(this);
        }

        if (this._usbDev != null) {
            if (this._usbDev.isDeviceConnected()) {
                this._usbDev.close();
            }
        }


        super.onStop();

        try {
            // getValue returns the entry value, a class name, which setDeviceList compares against
            // on the next start.
            SettingsManager.setDevice(this, deviceSelect.getValue());
            stopPacketData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two discovery receivers are unregistered only when set, but broadcastReceiver was
     * registered in onCreate and is always unregistered here. Clearing _result makes late device
     * callbacks do nothing.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (actionFoundReciver != null)
            unregisterReceiver(actionFoundReciver);

        if (actionDiscoverReciver != null)
            unregisterReceiver(actionDiscoverReciver);

        timer.cancel();
        _result = null;

        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Retries the connection after the USB permission broadcast, whether or not access was
     * granted, and then unregisters itself. It assumes _usbDev was set by tryToConnect before the
     * request was made.
     */
    class UsbReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            {
                // Unregistering first means each receiver handles exactly one broadcast, since
                // onRequestPermissions registers a new one per request.
                unregisterReceiver(this);

                if (!_usbDev.isDeviceConnected()) {
                    _usbDev.connect();
                }


            }
        }
    }


    /**
     * Shared listener for the device list and the calibration list. Any preference other than the
     * two lists is treated as the device list, with newValue a class name. Returning true lets the
     * list store the new value.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (powerHoldSelect == preference) {
            String selected = (String) newValue;
            int index;

            // Finds the entry whose value equals the choice, ignoring case, and shows its label as
            // the summary.
            for (index = 0; index < powerHoldSelect.getEntryValues().length; index++) {
                CharSequence curVal = powerHoldSelect.getEntryValues()[index];
                if (selected.equalsIgnoreCase(curVal.toString())) {
                    powerHoldSelect.setSummary(powerHoldSelect.getEntries()[index]);
                }
            }

            SettingsManager.setPowerHold(this, selected);

        } else if (calibraionTypeSelect == preference) {

            String selected = (String) newValue;
            int index;

            // Same lookup as above: a new value of "classic" shows the summary "Classic".
            for (index = 0; index < calibraionTypeSelect.getEntryValues().length; index++) {
                CharSequence curVal = calibraionTypeSelect.getEntryValues()[index];
                if (selected.equalsIgnoreCase(curVal.toString())) {
                    calibraionTypeSelect.setSummary(calibraionTypeSelect.getEntries()[index]);
                }
            }

            SettingsManager.setCalibraionType(this, selected);
        } else {

            // Rebuilds the config category for the newly selected device, following the same rules
            // as the end of setDeviceList.
            String className = (String) newValue;

            setDevice(className);

            Device ld = mDeviceManager.getCurrentDevice();
            clearLanCategory();
            if (ld != null && ld.getDeviceName().equalsIgnoreCase("NEXT-LAB USB Device")) {
                addUsbSerialPrefs(ld);
            } else if (ld.getDeviceName().equals(getString(R.string.lan_device))) {
                addLanPrefs(ld);
            }

            // The summary shows the device's display name, not the class name that was stored.
            deviceSelect.setSummary(ld.getDeviceName());

        }

        return true;
    }


    /**
     * The type and device list arguments are not used; setDeviceList reads the results from the
     * device manager.
     */
    @Override
    public void onScanComplete(DeviceManager.ManagerType type, ArrayList<Device> devices) {
        hideActivityIndicatorDialog();
        setDeviceList();
    }

    /**
     * Removes the category by key; lanPrefCategory still points at the removed object until
     * addLanPrefs or addUsbSerialPrefs reassigns it.
     */
    private void clearLanCategory() {
        lanPrefCategory = (PreferenceCategory) parentCategory.findPreference(LAN_DEV_PARENT);
        if (lanPrefCategory != null) {
            parentCategory.removePreference(lanPrefCategory);
        }
    }


    /**
     * With is_new false, the info rows are fetched by key from lanPrefCategory and added to
     * lanCat; port rows are reused by key or created. Choosing a sensor only changes a row's
     * summary, and nothing reaches the device until the upload row is clicked.
     */
    private void prepareLanCategory(PreferenceCategory lanCat, boolean is_new, LanDevice ld) {

        // The three info rows are disabled, so they show values but cannot be clicked.
        Preference sernoPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED2);
        lanCat.addPreference(sernoPref);
        sernoPref.setKey(LAN_DEV_SELECTED2);
        sernoPref.setTitle("Serial number");
        sernoPref.setSummary(ld.getDevInfo().getSerial_number());
        sernoPref.setEnabled(false);

        Preference verPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED3);
        lanCat.addPreference(verPref);
        verPref.setKey(LAN_DEV_SELECTED3);
        verPref.setTitle("Firmware version");
        verPref.setSummary(ld.getDevInfo().getSoft_ver());
        verPref.setEnabled(false);


        Preference batPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED6);
        lanCat.addPreference(batPref);
        batPref.setKey(LAN_DEV_SELECTED6);
        batPref.setTitle("Battery status");
        batPref.setSummary(ld.getDevInfo().getBat());
        batPref.setEnabled(false);


        // One row per channel: a channelCount of 2 gives rows keyed "...dynamic1" and
        // "...dynamic2". Only ports 1 to 4 get a summary from the device's port codes.
        for (int indx = 1; indx <= ld.getDevInfo().channelCount(); indx++) {
            Preference linePref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

            if (linePref == null) {
                linePref = new Preference(this);
                lanPrefCategory.addPreference(linePref);
                linePref.setKey(LAN_DEV_SELECTED + Integer.toString(indx));
            }
            linePref.setTitle("Sensor type on port " + Integer.toString(indx));
            switch (indx) {
                case 1:
                    linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort1()));
                    break;
                case 2:
                    linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort2()));
                    break;
                case 3:
                    linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort3()));
                    break;
                case 4:
                    linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort4()));
                    break;
                default:
                    break;
            }


            // self is captured so the dialog builder gets the activity rather than the anonymous
            // listener.
            final NewSettingsActivity self = this;

            final int selectedDev = indx;
            linePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference lineDevPreference) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(self);


                    final String devices[];

                    // Port 1 has no "None" choice, port 2 offers four sensors, and ports 3 and 4
                    // allow only None or SPL Sensor.
                    switch (selectedDev) {
                        case 1:
                            devices = new String[]{"SPL Sensor", "RTA Microphone", "Power Sensor"};
                            break;
                        case 2:
                            devices = new String[]{"None", "SPL Sensor", "RTA Microphone", "Power Sensor"};
                            break;
                        case 3:
                            devices = new String[]{"None", "SPL Sensor"};
                            break;
                        case 4:
                            devices = new String[]{"None", "SPL Sensor"};
                            break;
                        default:
                            devices = null;
                            break;
                    }


                    builder.setTitle("Select device").setItems(devices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            // The row summary is the only place the choice is kept; the upload
                            // handler reads the summaries back and converts them to codes.
                            Preference currentPreffered = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(selectedDev));
                            currentPreffered.setSummary(devices[which]);


                        }
                    });

                    Dialog alertDialog = builder.create();
                    alertDialog.show();

                    return true;
                }
            });

        }


        // The upload row is reused if it exists; its listener is set again either way, replacing
        // the earlier one.
        Preference uploadConfigPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED);

        if (uploadConfigPref == null) {
            uploadConfigPref = new Preference(this);
            lanPrefCategory.addPreference(uploadConfigPref);
            uploadConfigPref.setKey(LAN_DEV_SELECTED);
        }

        uploadConfigPref.setTitle("Upload sensor configuration");


        final NewSettingsActivity self = this;


        uploadConfigPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Builds "set_cfg", then "\tbus_devN='code'" for each port row found, then "\n";
                // each code comes from codeLanDeviceByName applied to the row's summary.
                StringBuilder command = new StringBuilder("set_cfg");


                // Ports 1 to 4 are tried, and missing rows are skipped, so a two-port device sends
                // two fields.
                for (int indx = 1; indx < 5; indx++) {
                    Preference readPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

                    if (null != readPref) {
                        String dname = readPref.getSummary().toString();
                        String code = SettingsManager.codeLanDeviceByName(dname);
                        command.append("\t");
                        command.append("bus_dev" + Integer.toString(indx) + "=" + "'" + code + "'");
                    }
                }

                command.append("\n");


                UDPServer instance = UDPServer.getInstance();

                if (instance != null) {

                    // The listener is added before sending so the reply reaches receive, which
                    // removes it once a bus_dev reply or an error arrives.
                    instance.addListener(self);
                    instance.sendMessage(command.toString());


                    // Hidden again by receive, receiveError, sendMesageError or receivePacket; if
                    // UDPServer has no instance, nothing is sent and no indicator is shown.
                    showActivityIndicatorDialog(getString(R.string.scanning));
                }


                return true;
            }
        });

    }

    /**
     * Builds nothing when the device has no info. The coefficient editor follows the device's
     * hasRTA flag. Info rows are also made non-selectable, and the upload goes over the serial
     * link instead of UDP.
     */
    private void prepareUsbSerialCategory(PreferenceCategory lanCat, boolean is_new, USBSerial ld) {

        if (ld.getDevInfo() != null) {

            if (ld.getDevInfo().hasRTA()) {
                coeffEdit.setEnabled(true);
            } else {
                coeffEdit.setEnabled(false);
            }

            Preference sernoPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED2);
            lanCat.addPreference(sernoPref);
            sernoPref.setKey(LAN_DEV_SELECTED2);
            sernoPref.setTitle("Serial number");
            sernoPref.setSummary(ld.getDevInfo().getSerial_number());
            sernoPref.setSelectable(false);
            sernoPref.setEnabled(false);


            Preference verPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED3);
            lanCat.addPreference(verPref);
            verPref.setKey(LAN_DEV_SELECTED3);
            verPref.setTitle("Firmware version");
            verPref.setSummary(ld.getDevInfo().getSoft_ver());
            verPref.setSelectable(false);
            verPref.setEnabled(false);

            Preference batPref = is_new ? new Preference(this) : lanPrefCategory.findPreference(LAN_DEV_SELECTED6);
            lanCat.addPreference(batPref);
            batPref.setKey(LAN_DEV_SELECTED6);
            batPref.setTitle("Battery status");
            batPref.setSummary(ld.getDevInfo().getBat());
            batPref.setSelectable(false);
            batPref.setEnabled(false);


            // Same per-port rows and key scheme as prepareLanCategory.
            for (int indx = 1; indx <= ld.getDevInfo().channelCount(); indx++) {
                Preference linePref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

                if (linePref == null) {
                    linePref = new Preference(this);
                    lanPrefCategory.addPreference(linePref);
                    linePref.setKey(LAN_DEV_SELECTED + Integer.toString(indx));
                }
                linePref.setTitle("Sensor type on port " + Integer.toString(indx));
                switch (indx) {
                    case 1:
                        linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort1()));
                        break;
                    case 2:
                        linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort2()));
                        break;
                    case 3:
                        linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort3()));
                        break;
                    case 4:
                        linePref.setSummary(SettingsManager.nameLanDeviceByCode(ld.getDevInfo().getPort4()));
                        break;
                    default:
                        break;
                }


                final NewSettingsActivity self = this;

                final int selectedDev = indx;
                linePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference lineDevPreference) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(self);


                        final String devices[];

                        // Port 1 always offers three sensors; from port 2 on, the list exists only
                        // while port 1's row exists, and otherwise null is passed to setItems.
                        if ((selectedDev < 2)) {
                            devices = new String[]{"SPL Sensor", "RTA Microphone", "Power Sensor"};
                        } else {
                            Preference readPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(1));
                            if (null != readPref) {
                                String dname = readPref.getSummary().toString();
                                String code = SettingsManager.codeLanDeviceByName(dname);
                                if (selectedDev == 2)
                                    devices = new String[]{"None", "SPL Sensor", "RTA Microphone", "Power Sensor"};
                                else
                                    devices = new String[]{"None", "SPL Sensor"};
                            } else {
                                devices = null;
                            }

                        }


                        builder.setTitle("Select device").setItems(devices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Preference currentPreffered = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(selectedDev));
                                // Only the summary changes here; the upload row converts it to a
                                // code later.
                                currentPreffered.setSummary(devices[which]);

                                Boolean needUpload = false;
                                Preference readPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(1));
                                if (null != readPref) {
                                    String dname = readPref.getSummary().toString();
                                    String code = SettingsManager.codeLanDeviceByName(dname);
                                }

                                Preference readPref2 = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(1));
                                if (null != readPref2) {
                                    String dname = readPref2.getSummary().toString();
                                    String code = SettingsManager.codeLanDeviceByName(dname);
                                }

                            }
                        });

                        Dialog alertDialog = builder.create();
                        alertDialog.show();

                        return true;
                    }
                });

            }


            Preference uploadConfigPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED);

            if (uploadConfigPref == null) {
                uploadConfigPref = new Preference(this);
                lanPrefCategory.addPreference(uploadConfigPref);
                uploadConfigPref.setKey(LAN_DEV_SELECTED);
            }

            uploadConfigPref.setTitle("Upload sensor configuration");

            uploadConfigPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // command is sent to the device and defaultCfg keeps the same fields without
                    // the "set_cfg" prefix. Every port row that exists is included.
                    StringBuilder command = new StringBuilder("set_cfg");
                    StringBuilder defaultCfg = new StringBuilder("");

                    String codes = null;

                    for (int indx = 1; indx <= 4; indx++) {
                        Preference readPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

                        if (null != readPref) {
                            String dname = readPref.getSummary().toString();
                            String code = SettingsManager.codeLanDeviceByName(dname);

                            if (!code.equalsIgnoreCase("0")) {
                                if (codes == null) {
                                    codes = code;
                                }
                            }
                            // Fields are written for every found row whatever its code, so a port
                            // showing "None" is still sent with its code.
                            command.append("\t");
                            command.append("bus_dev" + Integer.toString(indx) + "=" + "'" + code + "'");
                            defaultCfg.append("\t");
                            defaultCfg.append("bus_dev" + Integer.toString(indx) + "=" + "'" + code + "'");
                        }
                    }

                    command.append("\n");

                    defaultCfg.append("\n");

                    // The field list, for example "\tbus_dev1='…'\n", is saved in the default
                    // shared preferences under "config_device_info".
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewSettingsActivity.this);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString("config_device_info", defaultCfg.toString());
                    editor.apply();


                    // Hidden again inside the send result, on the UI thread.
                    showActivityIndicatorDialog("Re-configuration NEXT-LAB USB Device...");

                    // Sends through ld, the device this category was built for; its info was
                    // read over the connection it still holds.
                    ld.sendMessageInBackground(command.toString(), new USBSerialBase.Result() {

                        @Override
                        public void OnResult(Boolean success) {

                            // The send result may arrive off the UI thread, so dialogs and
                            // preference changes are posted to it.
                            NewSettingsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    hideActivityIndicatorDialog();

                                    if (success) {
                                        // The coefficient editor is enabled only when some field
                                        // of the sent command carries the code '2'.
                                        if (command.toString().contains("'2'")) {
                                            coeffEdit.setEnabled(true);
                                        } else {
                                            coeffEdit.setEnabled(false);
                                        }

                                    } else {
                                        showError("Can not re-configuration NEXT-LAB USB Device.");
                                    }

                                }
                            });

                        }
                    });

                    return true;
                }
            });

        }

    }

    /**
     * Applies a get_cfg style reply to the rows: a LanDevice reloads its port info from it, and
     * each bus_devN with a value updates or creates row N. lanPrefCategory must be set, because it
     * is used without a null check.
     */
    private void updatePefDeviceInfo(String response) {
        Device ld = mDeviceManager.getCurrentDevice();

        if (ld instanceof LanDevice) {
            ((LanDevice) ld).getDevInfo().loadPortsInfo(response);
        }

        for (int indx = 1; indx < 5; indx++) {

            String devCode = SettingsManager.paramByStringId(response, "bus_dev" + Integer.toString(indx));

            // An empty value means the reply had no field for this port, so its row is left as it
            // was.
            if (devCode.length() > 0) {
                Preference linePref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

                if (linePref == null) {
                    linePref = new Preference(this);
                    lanPrefCategory.addPreference(linePref);
                    linePref.setKey(LAN_DEV_SELECTED + Integer.toString(indx));
                }
                linePref.setTitle("Sensor type on port " + Integer.toString(indx));
                linePref.setSummary(SettingsManager.nameLanDeviceByCode(devCode));

                final NewSettingsActivity self = this;

                final int selectedDev = indx;
                linePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference lineDevPreference) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(self);

                        final String devices[];

                        // Same choices per port as prepareLanCategory.
                        switch (selectedDev) {
                            case 1:
                                devices = new String[]{"SPL Sensor", "RTA Microphone", "Power Sensor"};
                                break;
                            case 2:
                                devices = new String[]{"None", "SPL Sensor", "RTA Microphone", "Power Sensor"};
                                break;
                            case 3:
                                devices = new String[]{"None", "SPL Sensor"};
                                break;
                            case 4:
                                devices = new String[]{"None", "SPL Sensor"};
                                break;
                            default:
                                devices = null;
                                break;
                        }


                        builder.setTitle("Select device").setItems(devices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                Preference currentPreffered = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(selectedDev));
                                currentPreffered.setSummary(devices[which]);


                            }
                        });

                        Dialog alertDialog = builder.create();
                        alertDialog.show();

                        return true;
                    }
                });

            }

        }


        // The upload row gets the same UDP listener as in prepareLanCategory, replacing any
        // earlier one.
        Preference uploadConfigPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED);

        if (uploadConfigPref == null) {
            uploadConfigPref = new Preference(this);
            lanPrefCategory.addPreference(uploadConfigPref);
            uploadConfigPref.setKey(LAN_DEV_SELECTED);
        }

        uploadConfigPref.setTitle("Upload sensor configuration");


        final NewSettingsActivity self = this;


        uploadConfigPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                StringBuilder command = new StringBuilder("set_cfg");


                for (int indx = 1; indx < 5; indx++) {
                    Preference readPref = lanPrefCategory.findPreference(LAN_DEV_SELECTED + Integer.toString(indx));

                    if (null != readPref) {
                        String dname = readPref.getSummary().toString();
                        String code = SettingsManager.codeLanDeviceByName(dname);
                        command.append("\t");
                        command.append("bus_dev" + Integer.toString(indx) + "=" + "'" + code + "'");
                    }
                }

                command.append("\n");


                UDPServer instance = UDPServer.getInstance();

                if (instance != null) {

                    instance.addListener(self);
                    instance.sendMessage(command.toString());


                    showActivityIndicatorDialog(getString(R.string.scanning));
                }


                return true;
            }
        });


    }

    /**
     * Runs the UDP reply on the UI thread. A reply that contains "bus_dev" is treated as the
     * configuration; any other reply triggers a "get_cfg" request, and the listener stays
     * registered until a bus_dev reply or an error comes back.
     */
    public void receive(UDPServer server, String message, String error) {

        final NewSettingsActivity self = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (message.contains("bus_dev")) {
                    updatePefDeviceInfo(message);
                    server.removeListener(self);
                    hideActivityIndicatorDialog();
                    Toast.makeText(self, R.string.data_updatet_suc, Toast.LENGTH_LONG).show();

                    // The editor follows the reply: it is enabled only if some field carries the
                    // code '2'.
                    if (message.contains("'2'")) {
                        coeffEdit.setEnabled(true);
                    } else {
                        coeffEdit.setEnabled(false);
                    }
                } else {
                    UDPServer instance = UDPServer.getInstance();
                    if (instance != null) {
                        instance.sendMessage("get_cfg\n");
                    }
                }
            }
        });
    }

    /**
     * Ends the exchange on a receive error: shows the message, detaches the listener and hides the
     * indicator.
     */
    @Override
    public void receiveError(UDPServer server, String message) {
        final NewSettingsActivity self = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, message, Toast.LENGTH_LONG).show();
                server.removeListener(self);
                hideActivityIndicatorDialog();

            }
        });
    }

    /**
     * A failed send is handled like a receive error.
     */
    @Override
    public void sendMesageError(UDPServer server, String message) {
        final NewSettingsActivity self = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(self, message, Toast.LENGTH_LONG).show();
                server.removeListener(self);
                hideActivityIndicatorDialog();

            }
        });
    }

    /**
     * Any raw packet only hides the indicator; the content is not read.
     */
    @Override
    public void receivePacket(UDPServer server, byte[] buff, String ip, int port) {

        hideActivityIndicatorDialog();
    }

    /**
     * This method is used to show the connection timed message.
     */
    private void showConnectionTimedOut(int position) {
        // All three show methods create the dialog manager on first use and share it.
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(NewSettingsActivity.this);
        }
        mCC3xDialogManager.showCustomAlertDialog(position);
    }

    /**
     * This method is used to show the connection failed message.
     */
    private void showFailureAlert(int position) {
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(NewSettingsActivity.this);
        }
        mCC3xDialogManager.showCustomAlertDialog(position);
    }

    /**
     * This method is used to show the connection success message.
     */
    private void showConnectionSuccess(int position) {
        if (mCC3xDialogManager == null) {
            mCC3xDialogManager = new CC3XDialogManager(NewSettingsActivity.this);
        }
        mCC3xDialogManager.showCustomAlertDialog(position);
    }

    /**
     * This method is used to send the packet data to configure the Device.
     */
    private void sendPacketData() throws Exception {
        // Works as a toggle: the first call builds a sender and starts transmitting, and a call
        // while isCalled is true stops the running transmission.
        boolean state = false;

        if (false == isCalled) {
            state = true;
            isCalled = true;
        } else {
            state = false;
        }

        if (state) {
            try {
                firstConfig = getFirstTimeConfigInstance(this);
            } catch (Exception e) {
                // The exception is only logged, and the code goes on to use firstConfig.
                Log.e("sendPacketData error", e.getLocalizedMessage());
            }
            firstConfig.transmitSettings();
            // The indicator can be cancelled; the handler ends the transmission when SmartConfig
            // reports an outcome.
            showActivityIndicatorDialogCancelable(getString(R.string.configuring));
        } else {
            if (null != firstConfig) {
                stopPacketData();
            }
        }

    }

    /**
     * Does nothing unless a transmission is running. The flag is cleared before stopping, so it is
     * reset even if stopTransmitting throws.
     */
    private void stopPacketData() {
        if (isCalled) {
            try {
                isCalled = false;
                firstConfig.stopTransmitting();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * This method is used return the instance of the First Time Config.
     */
    private FirstTimeConfig getFirstTimeConfigInstance(final FirstTimeConfigListener listener) throws Exception {
        // The sender is built from the stored SSID, password and gateway, so initData and
        // broadcastReceiver must have stored them first.
        final String ssid = SettingsManager.getSSID(this);
        final String pass = SettingsManager.getPass(this);

        final String gateway = SettingsManager.getGateway(this);

        return new FirstTimeConfig(listener, pass, null, gateway, ssid);
    }

    /**
     * First check after 1 second, then every 180 seconds on the Timer thread; the check itself is
     * posted to the UI thread because it may show a dialog.
     */
    void timerDelayForAPUpdate() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!sIsNetworkAlertVisible) {
                            if (!getWiFiManagerInstance().isWifiConnected()) {
                                if (!sIsNetworkAlertVisible) {
                                    sIsNetworkAlertVisible = false;
                                    showDialog(NO_NETWORK_DIALOG_ID);
                                }
                            }
                        }

                    }
                });
            }
        }, 1 * 1000, 180 * 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The result of isScreenXLarge is not kept; nothing else here depends on orientation.
        super.onConfigurationChanged(newConfig);

        CCX300Utils.isScreenXLarge(getApplicationContext());

    }

    /**
     * Maps each SmartConfig event to a handler code (error 7, success 6, timeout 8) so the dialogs
     * are shown through the handler.
     */
    @Override
    public void onFirstTimeConfigEvent(FtcEvent event, Exception error) {

        try {
            // error can be null for non-error events; the resulting NullPointerException is caught
            // and ignored.
            error.printStackTrace();
        } catch (Exception e) {

        }

        switch (event) {
            case FTC_ERROR:
                handler.sendEmptyMessage(7);
                break;
            case FTC_SUCCESS:
                handler.sendEmptyMessage(6);
                break;
            case FTC_TIMEOUT:
                handler.sendEmptyMessage(8);
                break;
            default:
                break;
        }

    }

    /**
     * the interface Result
     */
    public interface Result {
        public void OnResult(Boolean success);
    }

    /**
     * Bluetooth setup is complete, so the waiting indicator is hidden.
     */
    @Override
    public void onBTInited() {
        hideActivityIndicatorDialog();
    }


    /**
     * Replaces any earlier pending Result and device, registers this screen as the device's
     * listener and starts connecting; the indicator stays up until a state callback answers.
     */
    void tryToConnect(USBSerial anInstance, Result anResult) {

        showActivityIndicatorDialog("Connecting to NEXT-LAB USB Device...");

        _result = anResult;
        _usbDev = anInstance;
        _usbDev.setDeviceToViewListener(this);
        _usbDev.connect();
    }

    /**
     * Only reacts while a connect request from tryToConnect is pending (_result is set) and only
     * to the CONNECTED state. After reporting success it disconnects again, so the connection
     * exists just long enough to read the device info. Each answer clears _result, so the
     * device's later reports no longer act on this screen.
     */
    @Override
    public void onStateChanged(Device device, int stateCode) {
        if (_result != null) {
            if (stateCode == Device.DeviceState.CONNECTED.ordinal()) {
                // Taking the callback and clearing the field before posting means a repeated
                // CONNECTED report cannot answer twice.
                final Result result = _result;
                _result = null;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.OnResult(true);
                    }
                });

                if (_usbDev != null) {
                    if (_usbDev.isDeviceConnected()) {
                        _usbDev.disconnect();
                    }
                }

                hideActivityIndicatorDialog();
            }
        }
    }

    /**
     * Data callbacks are no-ops here; this screen needs only connection state.
     */
    @Override
    public void onMessageRead(Device dev, int type, LinkedList<Integer> spl) {

    }

    @Override
    public void onMessageWrite(Device dev, byte[] data) {

    }

    @Override
    public void onSendPowerSensor(Device dev, int perc, PowerDataClass data) {

    }

    @Override
    public void onDeviceName(Device dev, String devName) {
    }

    /**
     * On failure the caller receives false, which for addUsbSerialPrefs removes the category, and
     * the device list falls back to its first entry.
     */
    @Override
    public void onCannotConnect(Device device) {
        if (_result != null) {
            final Result result = _result;
            _result = null;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.OnResult(false);

                    hideActivityIndicatorDialog();

                    showError("Can not to connect to NEXT-LAB USB Device...");
                    selectFirstDevice();
                }
            });
        }
    }

    /**
     * A disconnect while a connect request is pending is handled the same way as a failed connect.
     */
    @Override
    public void onDisconnect(Device device) {
        if (_result != null) {
            // Same claim-and-clear as onCannotConnect, so only one of the failure callbacks
            // answers.
            final Result result = _result;
            _result = null;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result.OnResult(false);

                    hideActivityIndicatorDialog();

                    showError("Can not to connect to NEXT-LAB USB Device...");
                    selectFirstDevice();
                }
            });

        }
    }

    /**
     * Asks the system for USB access to the device. A new UsbReciever is registered on every
     * request and unregisters itself when the permission broadcast arrives, after which it
     * retries connect on _usbDev.
     */
    @Override
    public void onRequestPermissions(Device device) {
        // The device must be a USBDeviceBase; any other type throws ClassCastException here.
        UsbDevice usbDevice = ((USBDeviceBase) device).getDevice();
        UsbManager mUsbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);

        // The PendingIntent carries only ACTION_USB_PERMISSION, which matches the filter
        // registered below.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, USB_PERMISSION, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        UsbReciever mUsbReceiver = new UsbReciever();

        // Only one of these two registrations runs: API 33 and later pass the RECEIVER_EXPORTED
        // flag those versions expect, older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        }

        if (Build.VERSION.SDK_INT < 33) {
            registerReceiver(mUsbReceiver, filter);
        }

        // The system asks the user and then fires permissionIntent, which reaches the UsbReciever
        // registered above.
        mUsbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Resets the selection to the first listed class and clears the stored device. Requires a
     * non-empty class list; the summary is set to that class name.
     */
    void selectFirstDevice() {

        String type = (String) mDeviceManager.getDeviceClassNamesList()[0];
        deviceSelect.setValue(type);
        setDevice(mDeviceManager.getDeviceClassNamesList()[0].toString());
        SettingsManager.clearDevice(this);
        deviceSelect.setSummary(type);

    }


}
