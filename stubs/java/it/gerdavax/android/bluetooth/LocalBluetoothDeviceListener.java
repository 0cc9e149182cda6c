package it.gerdavax.android.bluetooth;

// Stand-in for the old gerdavax Bluetooth library's adapter listener.

import java.util.ArrayList;

public interface LocalBluetoothDeviceListener {
    void scanStarted();

    void deviceFound(String address);

    void scanCompleted(ArrayList<String> addresses);

    void bluetoothEnabled();

    void bluetoothDisabled();
}
