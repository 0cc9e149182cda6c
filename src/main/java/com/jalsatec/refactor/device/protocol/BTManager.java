/*
 * Keeps one process-wide Bluetooth helper that holds the default adapter, checks whether it is on
 * and scans for meters. A scan registers two broadcast receivers, lists bonded devices at once and
 * then starts discovery. When discovery finishes, or at once if the adapter is missing or off,
 * both receivers are unregistered and the collected list goes to the scan listener. Device names
 * become device objects through DeviceFactory, and each object carries the Bluetooth address.
 */
package com.jalsatec.refactor.device.protocol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.BTDevice;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.listener.InitBTListener;
import com.jalsatec.refactor.device.listener.OnScanComplete;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTManager {

    private static final String TAG = "BTManager";
    public static final int REQUEST_ENABLE_BT = 20025;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter bluetoothAdapter;
    private boolean isBTInited = false;
    private ArrayList<Device> devices = new ArrayList<>();
    private OnScanComplete mListener;
    /**
     * Created on the first getInstance call; the context from that call is used for all later
     * receiver registration and device creation, and contexts passed later are ignored.
     */
    private static BTManager instance;
    public static final boolean IS_CHECK_BT = false;
    private BTDevice mCurrentDevice;
    private final Context mContext;

    private BTManager(Context context) {
        init(context);

        mContext = context;
    }

    public static BTManager getInstance(Context v) {
        if (instance == null)
            instance = new BTManager(v);
        return instance;
    }

    private void init(Context v) {
        initDevice(v);
    }

    /**
     * Reports the adapter's live enabled state rather than the isBTInited field, and false when no
     * adapter was obtained.
     */
    public boolean isBTinited() {
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * With no adapter the listener is never called. Since IS_CHECK_BT is false, a disabled adapter
     * still gets onBTInited, with no enable prompt and without isBTInited being set.
     */
    public void initBT(Activity view, InitBTListener listener) {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                if (IS_CHECK_BT) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    view.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    listener.onBTInited();
                }
            } else {
                this.isBTInited = true;
                listener.onBTInited();
            }
        }
    }

    /**
     * Any failure to get the default adapter leaves it null, which later methods treat as
     * Bluetooth being unavailable.
     */
    private void initDevice(Context v) {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e1) {
            bluetoothAdapter = null;
        }
    }

    /**
     * Receivers are registered before the adapter check so that doneScanDevices can always
     * unregister both; a missing or disabled adapter therefore ends the scan at once with an empty
     * list. An exception is printed and ends the scan with the devices found so far.
     */
    public void scanDevices(OnScanComplete listener) {
        devices.clear();
        mListener = listener;
        try {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(this.actionFoundReciver, filter);
            IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(this.actionDiscoverReciver, filter1);

            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                doneScanDevices(devices);
                return;
            }

            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

            for (BluetoothDevice device : pairedDevices) {
                addDevice(device.getName(), device.getAddress());
            }

            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            adapter.startDiscovery();

        } catch (Exception e) {
            e.printStackTrace();
            doneScanDevices(devices);
        }
    }

    private BroadcastReceiver actionFoundReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            device.getBondState();
        }
    };
    private BroadcastReceiver actionDiscoverReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            doneScanDevices(devices);
        }
    };

    /**
     * One name can match several device classes, so a single bonded device may yield several
     * entries that share one address; every object returned must be a BTDevice or the cast fails.
     */
    public void addDevice(String deviceName, String address) {
        ArrayList<Device> btDevices = DeviceFactory.getDevices(mContext, deviceName);
        for (Device device : btDevices) {
            BTDevice btDevice = (BTDevice) device;
            btDevice.setAddress(address);
            devices.add(device);
        }
    }

    /**
     * Must run only after scanDevices has registered both receivers, because unregistering a
     * receiver that is not registered throws IllegalArgumentException. The listener gets the
     * shared devices field itself, which the next scan clears.
     */
    private void doneScanDevices(ArrayList<Device> devices) {
        mContext.unregisterReceiver(this.actionFoundReciver);
        mContext.unregisterReceiver(this.actionDiscoverReciver);
        mListener.onScanComplete(DeviceManager.ManagerType.BT, devices);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    /**
     * The current device changes only when the remote device is bonded; otherwise the previous
     * choice stays.
     */
    public void setBTDevice(Device device) {
        BTDevice btDevice = (BTDevice) device;
        if (btDevice.getRemoteDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            this.mCurrentDevice = btDevice;
        }
    }

    public static UUID getMyUuid() {
        return MY_UUID;
    }

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so below that they are neither
     * checked nor asked for.
     */
    public static boolean existsOnThisVersion(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !(permission.equals(Manifest.permission.BLUETOOTH_SCAN)
                || permission.equals(Manifest.permission.BLUETOOTH_CONNECT));
    }
}
