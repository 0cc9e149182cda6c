package com.jalsatec.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static wrapper over android.bluetooth. Adapters and devices are passed around as Object, so
 * callers compile and load without naming the platform classes; they use it only when isPresent()
 * is true.
 */
public class EncapsBluetooth {

    private static boolean present = false;

    /**
     * Checks whether android.bluetooth is available; callers run it before isPresent().
     */
    public static void init() {
        try {
            Class.forName("android.bluetooth.BluetoothAdapter");
            present = true;
        } catch (ClassNotFoundException e) {
            present = false;
        }
    }

    public static boolean isPresent() {
        return present;
    }

    /**
     * The BluetoothAdapter, or null when the device has none.
     */
    public static Object getDefaultAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isEnabledBTAdapter(Object adapter) {
        return ((BluetoothAdapter) adapter).isEnabled();
    }

    /**
     * The bonded BluetoothDevices; empty when the adapter gives none.
     */
    public static Set<Object> getBondedDevicesBTAdapter(Object adapter) {
        Set<Object> result = new LinkedHashSet<Object>();
        Set<BluetoothDevice> devices = ((BluetoothAdapter) adapter).getBondedDevices();
        if (devices != null) {
            result.addAll(devices);
        }
        return result;
    }

    public static boolean isDiscoveringBTAdapter(Object adapter) {
        return ((BluetoothAdapter) adapter).isDiscovering();
    }

    public static boolean cancelDiscoveryBTAdapter(Object adapter) {
        return ((BluetoothAdapter) adapter).cancelDiscovery();
    }

    public static boolean startDiscoveryBTAdapter(Object adapter) {
        return ((BluetoothAdapter) adapter).startDiscovery();
    }

    /**
     * BluetoothDevice.BOND_NONE (10), BOND_BONDING (11) or BOND_BONDED (12).
     */
    public static int getDeviceBondState(Object device) {
        return ((BluetoothDevice) device).getBondState();
    }

    public static String getDeviceName(Object device) {
        return ((BluetoothDevice) device).getName();
    }

    public static String getDeviceAdress(Object device) {
        return ((BluetoothDevice) device).getAddress();
    }
}
