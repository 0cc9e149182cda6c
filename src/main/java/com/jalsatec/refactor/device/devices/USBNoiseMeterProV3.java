/*
 * Single-channel RTA noise meter on the V3 USB base. It reports coefficient support but no SPL,
 * and its coefficient follows the user's stored setting.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;
import com.jalsatec.refactor.util.SettingsManager;

public class USBNoiseMeterProV3 extends USBV3Device {
    public USBNoiseMeterProV3(Context context) {
        super(context);
    }

    @Override
    public boolean isRTA() {
        return true;
    }

    @Override
    public boolean isCoeff() {
        return true;
    }

    @Override
    public boolean isSPL() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return "USB Noise Meter v2 (Pro Edition)";
    }

    @Override
    public float getCoeff() {
        // The stored SettingsManager coefficient minus 163, e.g. a stored 100 gives -63; the free
        // build returns 0.
        return !ActivityMain.FREE_VERSION_APP ? SettingsManager.getCoeff(this.context) + -163 : 0;
    }

    @Override
    public void setDB(double value) {
    }

    @Override
    public int getChannelCount() {
        return 1;
    }
}
