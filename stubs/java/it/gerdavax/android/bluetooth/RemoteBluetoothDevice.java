package it.gerdavax.android.bluetooth;

// Stand-in for the old gerdavax Bluetooth library's remote device: this phone lacks that stack,
// so no name can be read.

public class RemoteBluetoothDevice {

    private final String address;

    RemoteBluetoothDevice(String address) {
        this.address = address;
    }

    public String getName() throws BluetoothException {
        throw new BluetoothException("No Bluetooth stack to read the name of " + address);
    }
}
