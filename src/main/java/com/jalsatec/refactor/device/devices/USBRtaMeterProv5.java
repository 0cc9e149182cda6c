/*
 * RTA-only, one-channel meter profile over the USBV5Device transport. It uses a fixed coefficient
 * chosen by the build flag.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

public class USBRtaMeterProv5 extends USBV5Device {
    public USBRtaMeterProv5(Context context) {
        super(context);
    }

    @Override
    public String getDeviceName() {
        return "USB RTA Meter v2 (Pro Edition)";
    }

    @Override public void setDB(double dB) {

    }

    @Override
    public boolean isRTA() {
        return true;
    }

    @Override
    public float getCoeff() {

        // The result is 0 in the free build and -45 otherwise.
        return  ActivityMain.FREE_VERSION_APP ? 0f : -45f;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public boolean isCoeff() {
        return false;
    }

    @Override
    public boolean isSPL() {
        return false;
    }
}
