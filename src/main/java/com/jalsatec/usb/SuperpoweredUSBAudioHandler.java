/*
 * Callback contract for USB audio and MIDI device attachment and USB device detachment, each
 * identified by an integer device ID.
 */
package com.jalsatec.usb;

public interface SuperpoweredUSBAudioHandler {
    public void onUSBAudioDeviceAttached(int deviceID);
    public void onUSBMIDIDeviceAttached(int deviceID);
    public void onUSBDeviceDetached(int deviceID);
}
