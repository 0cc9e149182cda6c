package com.jalsatec.bt;

/**
 * A connection to one Bluetooth meter, reported to a BTComplexHandler. Only the type and stop()
 * are used: no connection is opened through it.
 */
public class BluetoothService {

    /**
     * Ends the connection; does nothing when none is open.
     */
    public void stop() {
    }
}
