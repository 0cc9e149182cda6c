/*
 * Single-channel RTA meter on the V1 USB base with no SPL and no coefficient support, using a
 * fixed coefficient.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

public class USBRtaMeterProV1 extends USBV1Device {
    public USBRtaMeterProV1(Context context) {
        super(context);
    }

    @Override
    public boolean isRTA() {
        return true;
    }

    @Override
    public boolean isCoeff() {
        return false;
    }

    @Override
    public boolean isSPL() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return "USB RTA Meter (Pro Edition)";
    }

    @Override
    public float getCoeff() {
        // Returns a fixed -45 in the non-free build and 0 in the free build, even though isCoeff
        // reports false.
        return !ActivityMain.FREE_VERSION_APP ? -45 : 0;
    }

    @Override
    public void setDB(double value) {
    }

    @Override
    public int getChannelCount() {
        return 1;
    }
}
