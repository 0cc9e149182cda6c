/*
 * Describes a single-channel USB bass meter on the V5 base that supports SPL only, with no RTA or
 * coefficient support. The non-free build supplies a fixed coefficient and the bass-meter
 * corrections asset; the free build gets 0 and the default asset.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

import java.io.IOException;
import java.io.InputStream;

public class USBBassMeterV5 extends USBV5Device {
    public USBBassMeterV5(Context context) {
        super(context);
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
    public boolean isSPL() {
        return true;
    }

    @Override
    public String getDeviceName() {
        return "USB Bass Meter v2";
    }

    @Override
    public float getCoeff() {
        // Returns 51 in the non-free build and 0 in the free build.
        return !ActivityMain.FREE_VERSION_APP ? 51 : 0;
    }

    @Override
    public InputStream getCorrectionsStream(Context context) {
        try {
            return !ActivityMain.FREE_VERSION_APP ? context.getAssets().open("usb-bass-meter.txt") : context.getAssets().open("default.txt");
        } catch (IOException e) {
            e.printStackTrace();
            // A failed asset open yields null, so callers get no corrections stream.
            return null;
        }
    }

    @Override
    public void setDB(double value) {}

    @Override
    public int getChannelCount() {
        return 1;
    }
}
