package it.gerdavax.android.bluetooth;

// Stand-in for the old gerdavax Bluetooth library's error, thrown as that stack is absent here.

public class BluetoothException extends Exception {

    public BluetoothException(String message) {
        super(message);
    }
}
