/*
 * Describes a single-channel meter on the USBV2Device transport. It reports RTA support, no SPL
 * and no coefficient setting. Its coefficient is fixed per build.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

public class USBRtaMeterProv2 extends USBV2Device {
    public USBRtaMeterProv2(Context context) {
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

        // Free builds get 0. Every other build reports -45.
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
