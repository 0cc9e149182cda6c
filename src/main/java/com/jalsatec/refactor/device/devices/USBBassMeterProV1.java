/*
 * Configures a two-channel USB meter on the USBV1Device base. It reports SPL only, setDB does
 * nothing, and it is named "USB Bass Meter (Pro Edition)". When ActivityMain.FREE_VERSION_APP is
 * set, the coefficient is 0 and corrections come from default.txt; otherwise the coefficient is 45
 * and corrections come from usb-bass-meter.txt.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

import java.io.IOException;
import java.io.InputStream;

public class USBBassMeterProV1 extends USBV1Device {

    public USBBassMeterProV1(Context context) {
        super(context);
    }


    @Override
    public void setDB(double val) {

    }

    @Override
    public String getDeviceName() {
        return "USB Bass Meter (Pro Edition)";
    }


    @Override
    public float getCoeff() {
        return ActivityMain.FREE_VERSION_APP ? 0 :  45f;
    }


    @Override
    public boolean isSPL() {
        return true;
    }

    @Override
    public boolean isRTA() {
        return false;
    }

    @Override
    public boolean isCoeff() {
        return false;
    }

    @Override
    public InputStream getCorrectionsStream(Context context) {
        try {
            // Called from the Device constructor, so the flag's value at construction decides the
            // table; an IOException returns null.
            return ActivityMain.FREE_VERSION_APP ? context.getAssets().open("default.txt") :  context.getAssets().open("usb-bass-meter.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getChannelCount() {
        return 2;
    }

}
