/*
 * Callback with one no-argument method, onUSBDeviceOpened, which returns nothing.
 */
package com.jalsatec.refactor.device.listener;

public interface OnUSBDeviceOpen {
    void onUSBDeviceOpened();
}
