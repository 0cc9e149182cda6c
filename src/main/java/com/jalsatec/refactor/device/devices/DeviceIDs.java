/*
 * Integer codes, one for each named device kind.
 */
package com.jalsatec.refactor.device.devices;

public class DeviceIDs {
    public static final int DEMO = 0;
    public static final int USB_BASS_METER = 1;
}
