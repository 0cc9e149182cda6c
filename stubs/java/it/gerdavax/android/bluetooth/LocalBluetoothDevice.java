package it.gerdavax.android.bluetooth;

// Stand-in for the old gerdavax Bluetooth library's local adapter, on a phone without that stack:
// initLocalDevice fails, and an adapter (were one made) stays off and finds nothing.

import android.content.Context;

public class LocalBluetoothDevice {

    private LocalBluetoothDeviceListener listener = null;

    private LocalBluetoothDevice() {
    }

    /**
     * Always throws: this phone has no such Bluetooth stack.
     */
    public static LocalBluetoothDevice initLocalDevice(Context context) throws BluetoothException {
        throw new BluetoothException("No local Bluetooth stack");
    }

    public void setListener(LocalBluetoothDeviceListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return false;
    }

    public void setEnabled(boolean enabled) throws BluetoothException {
        throw new BluetoothException("No local Bluetooth stack");
    }

    public boolean isScanning() {
        return false;
    }

    public void stopScanning() {
    }

    public void scan() throws BluetoothException {
        throw new BluetoothException("No local Bluetooth stack");
    }

    public RemoteBluetoothDevice getRemoteBluetoothDevice(String address) {
        return new RemoteBluetoothDevice(address);
    }

    public void close() {
        listener = null;
    }
}
