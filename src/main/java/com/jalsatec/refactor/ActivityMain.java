/*
 * Main screen that picks the current measuring device, enables menu entries by what that device
 * supports, and opens the graph screen in a chosen mode or the settings screen. When the Bluetooth
 * setting is on, onCreate starts a chain: initDeviceManager, then onBTInited checks permissions,
 * then a device scan, then onScanComplete, then initDeviceFromSettings, which ends in
 * initMainMenu. Permission answers come back through onRequestPermissionsResult, which sets the
 * manager's isBTSkip flag and starts the scan. For USB serial devices, initMainMenu starts a timer
 * that reads battery voltage in the background and shows it through setBatLevel on the UI thread.
 * The timer is cancelled when a menu entry is tapped, in onStop and in onDestroy.
 */
package com.jalsatec.refactor;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalsatec.R;
import com.jalsatec.camera.BaseActivity;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.device.devices.USBSerialBase;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.device.listener.InitBTListener;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.refactor.device.protocol.BTManager;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.usb.SuperpoweredUSBAudioHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMain extends BaseActivity implements OnScanComplete, InitBTListener, SuperpoweredUSBAudioHandler {

    /**
     * Action string for the broadcast PendingIntent handed to UsbManager.requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.superpowered.USBAudio.USB_PERMISSION";
    public static final String TAG = "MainActivity";
    /**
     * Intent extra key whose value is a Device.ModeType ordinal, so the receiving screen must
     * decode it by ordinal and reordering that enum changes what each menu entry opens.
     */
    public static final String DEVICE_MODE = "deviceMode";
    LinearLayout mainMenu, mainMenuExtra;
    RelativeLayout rlBatLevel;
    /**
     * Request code passed to PendingIntent.getBroadcast in checkUsbPermissions and also matched in
     * onRequestPermissionsResult.
     */
    static final int USB_PERMISSION = 101;
    private DeviceManager mDeviceManager;
    private Dialog mDialog;
    private static final int REQUEST_PERMISSIONS = 100;
    private static final int REQUEST_NOTIFICATIONS = 102;

    /**
     * Voltage range for the battery bar: 3.5 V maps to 0 percent and 4.2 V to 100 percent.
     */
    public static final float MIN_BAT_LEVEL = 3.5f;
    public static final float MAX_BAT_LEVEL = 4.2f; //for scaling to 0 - 100 percents
    /**
     * Polling timer, replaced on each initMainMenu call for USB serial devices, with the old one
     * cancelled first so that only one poller runs.
     */
    private Timer m_getBat_timer;

    /**
     * Ensures USB permission is checked at most once for this activity instance.
     */
    private boolean checkedUsbPermissions = false;//CheckedUsbPermissions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StrictMode only logs and writes drop-box entries for slow calls, network use on this
        // thread, and leaked closables or SQLite objects; it does not crash the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectCustomSlowCalls()
                .detectNetwork()
                .penaltyDropBox()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedClosableObjects()
                .detectLeakedSqlLiteObjects()
                .penaltyLog()
                .penaltyDropBox()
                .build());

        setContentView(R.layout.main);
        rlBatLevel = findViewById(R.id.rlBatLevel);

        //If we use BT
        if(SettingsManager.getBtUsing(this)){
            // Without the Bluetooth setting the mDeviceManager field stays null and no scan runs;
            // initMainMenu still works because it fetches the singleton itself.
            initDeviceManager();
        }

        findViewById(R.id.btnSplDevCat).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-shop.example"));
                        startActivity(intent);
                    }
                }
        );
        findViewById(R.id.privacyPolicyBt).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/download/Privacy%20Policy%20for%20Measuring%20Center.html"));
                        startActivity(intent);
                    }
                }
        );

        // POST_NOTIFICATIONS is a runtime permission only from API 33. onRequestPermissionsResult
        // has no branch for REQUEST_NOTIFICATIONS, so the user's answer changes nothing else here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, REQUEST_NOTIFICATIONS);
        }

    }

    /**
     * The indicator shown here is hidden in initDeviceFromSettings once the scan reports back. The
     * activity is passed for both arguments; its onBTInited is the callback that continues the
     * chain.
     */
    private void initDeviceManager() {
        showActivityIndicatorDialog(getString(R.string.scanning));
        mDeviceManager = DeviceManager.getInstance(this);
        mDeviceManager.initBT(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so menu state, device name and battery polling follow any device
        // change made on the settings screen.
        initMainMenu();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Stops background battery reads while the screen is hidden; the next onResume starts them
        // again through initMainMenu.
        if (m_getBat_timer != null) {
            m_getBat_timer.cancel();
        }
    }

    private void initMainMenu() {
        mainMenu = findViewById(R.id.main_menu);
        mainMenuExtra = findViewById(R.id.main_menu_extra);
        // Each child of the main menu gets a listener that dispatches on the tapped view's id.
        for (int i = 0; i < mainMenu.getChildCount(); i++) {
            mainMenu.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Polling stops before another screen opens, so no USB reads compete with the
                    // next activity.
                    if (m_getBat_timer != null) {
                        m_getBat_timer.cancel();
                    }
                    switch (view.getId()) {
                        case R.id.spl_menu_item: {
                            Intent intent = new Intent(ActivityMain.this, ActivityGraph.class);
                            // Passes the ordinal, not the enum, because that is what the extra
                            // carries.
                            intent.putExtra(DEVICE_MODE, Device.ModeType.SPL.ordinal());
                            ActivityMain.this.startActivity(intent);
                            break;
                        }
                        case R.id.rta_menu_item: {
                            Intent intent = new Intent(ActivityMain.this, ActivityGraph.class);
                            intent.putExtra(DEVICE_MODE, Device.ModeType.RTA.ordinal());
                            ActivityMain.this.startActivity(intent);
                            break;
                        }
                        case R.id.bassride_menu_item: {
                            Intent intent = new Intent(ActivityMain.this, ActivityGraph.class);
                            intent.putExtra(DEVICE_MODE, Device.ModeType.BASSRIDE.ordinal());
                            ActivityMain.this.startActivity(intent);
                            break;
                        }
                        case R.id.pwr_menu_item: {
                            Intent intent = new Intent(ActivityMain.this, ActivityGraph.class);
                            intent.putExtra(DEVICE_MODE, Device.ModeType.PWR.ordinal());
                            ActivityMain.this.startActivity(intent);
                            break;
                        }
                        case R.id.settings_menu_item: {
                            ActivityMain.this.startActivity(new Intent(ActivityMain.this, NewSettingsActivity.class));
                            break;
                        }
                    }
                }

            });
        }
        // The extra menu may be absent from the layout, so it is wired only when found.
        if (mainMenuExtra != null) {
            for (int i = 0; i < mainMenuExtra.getChildCount(); i++) {
                mainMenuExtra.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (m_getBat_timer != null) {
                            m_getBat_timer.cancel();
                        }
                        switch (view.getId()) {
                            case R.id.settings_menu_item: {
                                ActivityMain.this.startActivity(new Intent(ActivityMain.this, NewSettingsActivity.class));
                            }
                        }
                    }
                });
            }
        }

        final View splMenuItem = mainMenu.findViewById(R.id.spl_menu_item);
        final View rtaMenuItem = mainMenu.findViewById(R.id.rta_menu_item);
        final View bassrideMenuItem = mainMenu.findViewById(R.id.bassride_menu_item);
        final View pwrMenuItem = mainMenu.findViewById(R.id.pwr_menu_item);

        // The menu is enabled from the singleton's current device, which may be a default one
        // before a scan finishes.
        final Device device = DeviceManager.getInstance(ActivityMain.this).getCurrentDevice();

        // Both SPL and bass ride depend on isSPL; RTA and power each have their own capability
        // flag.
        splMenuItem.setEnabled(device.isSPL());
        bassrideMenuItem.setEnabled(device.isSPL());
        rtaMenuItem.setEnabled(device.isRTA());
        pwrMenuItem.setEnabled(device.isShowWA());
        ((TextView) findViewById(R.id.tvDeviceName)).setText(device.getDeviceName());

        // Only LAN and USB serial devices supply DevInfo; for any other device the battery panel
        // is hidden.
        DevInfo di = null;
        if (device instanceof LanDevice) {
            di = ((LanDevice) device).getDevInfo();
        } else if (device instanceof USBSerialBase) {
            di = ((USBSerialBase)device).getDevInfo();
        }
        if (di != null) {
            setBatLevel(di);
        } else {
            rlBatLevel.setVisibility(View.GONE);
        }

        if (device instanceof USBSerialBase) {

            // Only the first call checks. If permission is missing, the request is sent and this
            // call returns without starting the poller; a later resume starts polling without
            // checking again.
            if(!checkedUsbPermissions){
                checkedUsbPermissions = true; // To proceed one time
                if( !checkUsbPermissions(device)) return;
            }

            if (m_getBat_timer != null) {
                m_getBat_timer.cancel();
            }
            // The first read runs after 1000 ms, then every 2000 ms on the timer's own thread,
            // which is why the UI update goes through runOnUiThread.
            m_getBat_timer = new Timer();
            m_getBat_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "GET BAT METHOD....");
                    try {
                        ((USBSerialBase) device).connect();

                        // Each tick connects and reads a fresh DevInfo, whose voltage text
                        // setBatLevel parses.
                        final DevInfo di = ((USBSerialBase) device).getBat();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBatLevel(di);
                            }
                        });

                    } catch (Exception e) {
                        // An exception from connect or getBat is only logged; the timer keeps
                        // running and the next tick tries again.
                        Log.e(TAG, e.getMessage() + e.getStackTrace());
                    }
                }
            }, 1000, 2000);
        }

    }

    private boolean checkUsbPermissions(Device device) {
        // The cast requires the device to be a USBDeviceBase; the UsbDevice it wraps is what
        // permission is checked and requested for.
        final UsbDevice usbDevice = ((USBDeviceBase) device).getDevice();
        UsbManager manager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);

        Boolean permitted = manager.hasPermission(((USBDeviceBase) device).getDevice());
        if (!permitted) {
            // The user's answer arrives as a broadcast with ACTION_USB_PERMISSION. FLAG_IMMUTABLE
            // sets the mutability that Android 12 and later require on PendingIntents.
            manager.requestPermission(usbDevice, PendingIntent.getBroadcast(this, USB_PERMISSION,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            return false;
        }
        return true;
    }

    /**
     * Shows voltage and percent, clamped to 0–100. For example "3.85" gives (3.85 − 3.5) / 0.7 ×
     * 100 = 50; "4.3" gives about 114, shown as 100; "3.2" is negative and shown as 0 beside the
     * text "3.2V".
     */
    private void setBatLevel(DevInfo di) {
        // Stays 0 when the text does not parse, so a non-numeric or non-positive value leaves the
        // panel unchanged.
        float batLevel = 0;
        String batText = di.getBat();
        try {
            batLevel = Float.parseFloat(batText);
        } catch (Exception e) {
        }
        if (batLevel > 0) {
            rlBatLevel.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvBatLevel)).setText(batText + "V");

            float batLevelPerc = (batLevel - MIN_BAT_LEVEL) / (MAX_BAT_LEVEL -MIN_BAT_LEVEL) * 100.0f;
            batLevelPerc = batLevelPerc > 100 ? 100 : batLevelPerc;
            batLevelPerc = batLevelPerc < 0 ? 0 : batLevelPerc;
            ((ProgressBar)findViewById(R.id.pbBatLevel)).setProgress((int)(batLevelPerc));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the shared device manager when this screen is destroyed, then stops polling.
        DeviceManager.getInstance(this).close();
        if (m_getBat_timer != null) {
            m_getBat_timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onScanComplete(DeviceManager.ManagerType type, ArrayList<Device> devices) {
        initDeviceFromSettings();
    }

    /**
     * An empty or "None" saved device falls back to "BuiltInMic". If the saved class is not in the
     * manager's list, the first listed class becomes current, the saved choice is cleared and
     * settings opens so the user can choose again.
     */
    private void initDeviceFromSettings() {
        hideActivityIndicatorDialog();
        String deviceClass = SettingsManager.getDevice(ActivityMain.this);
        if ("".equals(deviceClass) || "None".equals(deviceClass)) {
            deviceClass = "BuiltInMic";
        }
        // Reads the mDeviceManager field, so this path is only reached after initDeviceManager has
        // set it.
        CharSequence[] classNames = mDeviceManager.getDeviceClassNamesList();
        boolean found = false;
        for (final CharSequence cs : classNames) {
            if (deviceClass != null &&
                    cs.toString().equals(deviceClass)) {
                found = true;
            }
        }
        if (found) {
            mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(deviceClass));
        } else {
            mDeviceManager.setCurrentDevice(mDeviceManager.getDeviceByClassName(mDeviceManager.getDeviceClassNamesList()[0].toString()));
            SettingsManager.clearDevice(ActivityMain.this);
            startActivity(new Intent(ActivityMain.this, NewSettingsActivity.class));
        }
        initMainMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Bluetooth enable request
        if (requestCode == BTManager.REQUEST_ENABLE_BT) {
            // Once the user has enabled Bluetooth, initialization restarts from the beginning.
            // Otherwise the permissions are checked; if all are already granted the scan starts
            // here, and if not the request's answer starts it in onRequestPermissionsResult.
            if (resultCode == RESULT_OK) {
                mDeviceManager.initBT(this, this);
            } else {
                String permissions[] = {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                };
                if(checkPermission(permissions, REQUEST_PERMISSIONS)) {
                    Toast.makeText(this, "BT have been initialized", Toast.LENGTH_SHORT).show();
                    mDeviceManager.scanDevices(this);
                }
            }
        }
    }

    /**
     * @param permissions - помпты все списком.
     * @param requestCode - код запроса
     * @return true - если все разрешения уже имеются, иначе false
     */
    private boolean checkPermission(final String[] permissions, final int requestCode) {
        // Only permissions not yet granted are requested. The method returns true without
        // prompting when nothing is missing. Permissions this Android version lacks are not
        // counted.
        List<String> listPermissionsNeeded = new ArrayList<>();
        // Skips permissions that BTManager reports as absent on this Android version, so they
        // never block the result.
        for (final String permission : permissions) {
            if (!BTManager.existsOnThisVersion(permission))
                continue;
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        // Проверка, что permissions есть, если нет список не пустой
        if (listPermissionsNeeded.isEmpty()) {
            return true;
        }
        // Requests only the missing permissions; the answer arrives in onRequestPermissionsResult
        // with this request code.
        requestPermissions(listPermissionsNeeded.toArray(new String[0]), requestCode);

        return false;
    }


    /**
     * @param requestCode - код запроса
     * @param permissions - запрошенные разрешения
     * @param grantResults - результаты
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Any denied entry in the results marks the Bluetooth scan as restricted.
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean isGranted = true;
            // Проверка, что permission дали, если нет - помечается false
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permissions: <" + permissions[i] + "> granted");
                } else {
                    Log.d(TAG, "Permissions: <" + permissions[i] + "> denied");
                    isGranted = false;
                }
            }

            // Location is checked again directly because the result arrays hold only the
            // permissions just requested, not ones granted earlier.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permissions: <" + Manifest.permission.ACCESS_COARSE_LOCATION + "> denied");
                isGranted = false;
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permissions: <" + Manifest.permission.ACCESS_FINE_LOCATION + "> denied");
                isGranted = false;
            }

            // From API 28 the location setting must also be on; if it is off, the scan runs in
            // skip mode.
            if (isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!isLocationEnabled(this)) {
                    isGranted = false;
                }
            }

            if (mDeviceManager != null) {
                // The scan runs either way; isBTSkip is true when anything needed is missing.
                mDeviceManager.isBTSkip = !isGranted;
                mDeviceManager.scanDevices(this);
            }
        }

        // Reloads the menu, which sets up battery polling again, when the first result for this
        // code is a grant.
        if (requestCode == USB_PERMISSION) {
            //If permission is granted
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initMainMenu();
            }
        }
    }

    /**
     * Reads LOCATION_MODE from secure settings; if the setting is missing, location counts as
     * disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onBTInited() {

        // Below API 28 no permissions are checked here and the scan starts at once.
        boolean isGranted = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String[] permissions = {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // A false result means a permission request is now pending, and its result handler
            // starts the scan.
            isGranted = checkPermission(permissions, REQUEST_PERMISSIONS);
        }

        if (isGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!isLocationEnabled(this)) {
                    mDeviceManager.isBTSkip = true;
                }
            }
            mDeviceManager.scanDevices(this);
        }

    }

    /**
     * USB audio attach and detach events are received but not acted on here.
     */
    @Override
    public void onUSBAudioDeviceAttached(int i) {

    }

    @Override
    public void onUSBMIDIDeviceAttached(int i) {

    }

    @Override
    public void onUSBDeviceDetached(int i) {

    }
}
