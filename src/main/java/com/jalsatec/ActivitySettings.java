/*
 * Lets the user choose the first and second measuring device and saves the choice. onCreate
 * prepares one of two Bluetooth discovery paths: broadcast receivers for device-found and
 * discovery-finished events when the platform API is present, otherwise a listener on the shared
 * local Bluetooth device. Each onStart reloads settings, builds the list adapter and calls
 * startLoadDevices, which rebuilds tempDevices with the fixed entries, adds bonded devices and
 * starts a scan. Found devices go through tryAddDevice, and doneLoadDevices closes the progress
 * dialog and gives the list to the adapter. onStop saves the selections from the adapter, and
 * onDestroy releases the receivers or the listener.
 */
package com.jalsatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.ixlenix.Util;
import com.jalsatec.adapter.AdapterUni;
import com.jalsatec.bt.EncapsBluetooth;
import com.jalsatec.util.AppSettings;
import com.jalsatec.util.Common;

import it.gerdavax.android.bluetooth.BluetoothException;
import it.gerdavax.android.bluetooth.LocalBluetoothDeviceListener;
import it.gerdavax.android.bluetooth.RemoteBluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedList;

public class ActivitySettings extends Activity {
    private static final String TAG = "ActSett";
    /**
     * The list the adapter currently shows; doneLoadDevices replaces it with the finished scan
     * list.
     */
    private LinkedList<String> devices = new LinkedList<String>();
    /**
     * The list being built by the running scan; startLoadDevices replaces it with a new one each
     * time.
     */
    private LinkedList<String> tempDevices = new LinkedList<String>();

    private ProgressDialog progressDialog = null;

    private AppSettings settings;

    private AdapterUni adapterUni = null;

    private BroadcastReceiver actionFoundReciver = null;
    private BroadcastReceiver actionDiscoverReciver = null;
    /**
     * Kept so that startLoadDevices can attach it again, because scanCompleted clears the listener
     * once it finishes.
     */
    private LocalBluetoothDeviceListener localListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_settings);

        Util.init(this, ActivityError.class);

        try {
            settings = new AppSettings(this);
            EncapsBluetooth.init();

            if (EncapsBluetooth.isPresent()) {
                // Bonded devices are skipped here because startLoadDevices has already added them
                // from the bonded list.
                actionFoundReciver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Get the BluetoothDevice object from the Intent
                        Parcelable bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

                        // 12 = bonded
                        if (EncapsBluetooth.getDeviceBondState(bluetoothDevice) != BluetoothDevice.BOND_BONDED) {
                            tryAddDevice(EncapsBluetooth.getDeviceName(bluetoothDevice),
                                    EncapsBluetooth.getDeviceAdress(bluetoothDevice));
                        }
                    }
                };

                // Register the BroadcastReceiver
                IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
                registerReceiver(actionFoundReciver, filter);

                // Any discovery-finished broadcast publishes the list as it stands.
                actionDiscoverReciver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        doneLoadDevices(tempDevices);
                    }
                };

                IntentFilter filterDiscover = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
                registerReceiver(actionDiscoverReciver, filterDiscover);
            } else {
                // With neither the platform API nor a local device no listener is created, and
                // localListener stays null.
                if (Common.localBluetoothDevice != null) {
                    Common.localBluetoothDevice.setListener(localListener = new LocalBluetoothDeviceListener() {
                        public void scanStarted() {
                        }

                        public void deviceFound(String address) {
                        }

                        // Addresses whose name lookup throws are skipped. Corrections are
                        // refreshed only if at least one name was read. The listener is cleared
                        // afterwards so later scans from elsewhere do not reach this activity;
                        // startLoadDevices sets it again for its own scan.
                        public void scanCompleted(ArrayList<String> result) {
                            boolean anyNameRead = false;
                            for (String address : result) {
                                RemoteBluetoothDevice rbd = Common.localBluetoothDevice.getRemoteBluetoothDevice(address);

                                try {
                                    String name = rbd.getName();
                                    tryAddDevice(name, address);
                                    anyNameRead = true;
                                } catch (BluetoothException e) {
                                }
                            }

                            if (anyNameRead) {
                                Common.actualizeCorrections(ActivityMain.assets, Common.DEVICE_WIRELESS_BASS_METER);
                            }

                            doneLoadDevices(tempDevices);

                            Common.localBluetoothDevice.setListener(null);
                        }

                        public void bluetoothEnabled() {
                        }

                        public void bluetoothDisabled() {
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Any exception during setup is reduced to this toast, possibly after some receivers
            // are already registered.
            Util.showToast("Error onCreate");
        }
    }

    /**
     * Keeps only devices with both name and address whose name contains "WIRELESS BASS METER",
     * stored as name, newline, address; nothing removes duplicates, so a device reported twice is
     * listed twice.
     */
    private void tryAddDevice(String devName, String devAddr) {
        if (devName != null && devAddr != null && (devName.contains("WIRELESS BASS METER"))) {
            tempDevices.add(devName + "\n" + devAddr);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloaded on every start so the adapter begins with the saved first and second device.
        settings.load();

        ListView settingsList = findViewById(R.id.settings_list);

        // The adapter starts with the previous list; the new scan replaces it through
        // doneLoadDevices.
        adapterUni = new AdapterUni(this, settingsList, settings.firstDeviceName, settings.secondDeviceName, devices);

        adapterUni.add(new AdapterUni.ItemClass(R.string.button_devices_upd, R.drawable.icon_update) {
            public void onClick(View v) {
                startLoadDevices();
            }
        });
        adapterUni.add(new AdapterUni.ItemClass(0, 0, 1) {
            public void onClick(View v) {
            }
        });
        adapterUni.add(new AdapterUni.ItemClass(0, 0, 2) {
            public void onClick(View v) {
            }
        });

        // Every onStart starts a fresh scan.
        startLoadDevices();
    }

    /**
     * Opens the progress dialog once, then starts the list with the "none" and demo entries and
     * the two USB entries for ActivityMain.UsbDeviceType; any other type adds no USB entries.
     */
    private void startLoadDevices() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_wait), true);
        }

        tempDevices = new LinkedList<String>();

        tempDevices.add(getString(R.string.device_none));
        tempDevices.add(getString(R.string.device_demo));

        if (ActivityMain.UsbDeviceType == Common.DEVICE_USB_BASS_METER) {
            tempDevices.add(getString(R.string.device_usb_bass_meter));
            tempDevices.add(getString(R.string.device_usb_bass_meter_ch2));
        } else if (ActivityMain.UsbDeviceType == Common.DEVICE_USB_BASS_METER_V2) {
            tempDevices.add(getString(R.string.device_usb_bass_meter_v2));
            tempDevices.add(getString(R.string.device_usb_bass_meter_v2_ch2));
        } else if (ActivityMain.UsbDeviceType == Common.DEVICE_USB_BASS_METER_PRO) {
            tempDevices.add(getString(R.string.device_usb_bass_meter_pro));
            tempDevices.add(getString(R.string.device_usb_bass_meter_pro_ch2));
        } else if (ActivityMain.UsbDeviceType == Common.DEVICE_USB_BASS_METER_PRO_V2) {
            tempDevices.add(getString(R.string.device_usb_bass_meter_pro_v2));
            tempDevices.add(getString(R.string.device_usb_bass_meter_pro_v2_ch2));
        }

        if (EncapsBluetooth.isPresent()) {
            // An error while fetching the adapter leaves this null, which the next check treats as
            // Bluetooth being off.
            Object mBluetoothAdapter = null;

            try {
                mBluetoothAdapter = EncapsBluetooth.getDefaultAdapter();
            } catch (Exception ex) {
            }

            try {

                // With Bluetooth missing or off, only the fixed entries are published and no scan
                // starts.
                if (mBluetoothAdapter == null || !EncapsBluetooth.isEnabledBTAdapter(mBluetoothAdapter)) {
                    Util.showToastLong(R.string.no_bluetooth);
                    doneLoadDevices(tempDevices);
                    return;
                }

                // Loop through paired devices
                for (Object device : EncapsBluetooth.getBondedDevicesBTAdapter(mBluetoothAdapter)) {
                    tryAddDevice(EncapsBluetooth.getDeviceName(device), EncapsBluetooth.getDeviceAdress(device));
                }

                // A discovery already running is cancelled so that a new one starts from the
                // beginning.
                if (EncapsBluetooth.isDiscoveringBTAdapter(mBluetoothAdapter)) {
                    EncapsBluetooth.cancelDiscoveryBTAdapter(mBluetoothAdapter);
                }

                EncapsBluetooth.startDiscoveryBTAdapter(mBluetoothAdapter);

            } catch (Exception e) {
                Util.showError("Error" + "\n" + Util.getStackTrace(e));
                doneLoadDevices(tempDevices);
            }

        } else {
            try {
                if (Common.localBluetoothDevice == null || !Common.localBluetoothDevice.isEnabled()) {
                    Util.showToastLong(R.string.no_bluetooth);
                    doneLoadDevices(tempDevices);
                    return;
                }

                // A running scan is stopped before the listener is attached again and a new scan
                // starts.
                if (Common.localBluetoothDevice.isScanning())
                    Common.localBluetoothDevice.stopScanning();

                Common.localBluetoothDevice.setListener(localListener);
                Common.localBluetoothDevice.scan();
            } catch (Exception e) {
                Util.showError("Error" + "\n" + Util.getStackTrace(e));
                doneLoadDevices(tempDevices);
            }
        }
    }

    /**
     * The adapter is null until the first onStart, so a list arriving earlier is only stored.
     */
    private void doneLoadDevices(LinkedList<String> list) {
        innerCloseDialog();

        devices = list;

        if (adapterUni != null) {
            adapterUni.setDevicesList(devices);
        }
    }

    private void innerCloseDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    /**
     * Copies both selections from the adapter and saves them; settings is recreated if onCreate
     * failed before assigning it, and a missing adapter throws and ends in the toast.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (settings == null)
                settings = new AppSettings(this);

            settings.firstDeviceName = adapterUni.firstDevName;
            settings.secondDeviceName = adapterUni.secondDevName;

            settings.save();
        } catch (Exception e) {
            Util.showToast("Error save settings");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still open so it does not outlive the activity.
        innerCloseDialog();

        // Receivers are registered only when the platform API is present, so they are unregistered
        // only under that same check. A scan still running is stopped with them.
        if (EncapsBluetooth.isPresent()) {
            if (actionFoundReciver != null) {
                unregisterReceiver(actionFoundReciver);
            }
            if (actionDiscoverReciver != null) {
                unregisterReceiver(actionDiscoverReciver);
            }
            try {
                EncapsBluetooth.cancelDiscoveryBTAdapter(EncapsBluetooth.getDefaultAdapter());
            } catch (Exception e) {
            }
        } else if (Common.localBluetoothDevice != null) {
            Common.localBluetoothDevice.stopScanning();
            Common.localBluetoothDevice.setListener(null);
        }
    }
}
