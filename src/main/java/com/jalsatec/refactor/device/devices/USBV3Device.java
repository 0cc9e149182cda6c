/*
 * Supplies the fixed USB vendor and product IDs this device type reports, plus its correction
 * table. The asset opened depends on ActivityMain.FREE_VERSION_APP, and null is returned if it
 * cannot be opened.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;

import java.io.IOException;
import java.io.InputStream;

public abstract class USBV3Device extends USBDevice2 {

    protected USBV3Device(Context context) {
        super(context);
    }

    @Override
    public InputStream getCorrectionsStream(Context context) {
        try {
            if (!ActivityMain.FREE_VERSION_APP)
                return context.getAssets().open("usb-bass-meter.txt");
            else
                return context.getAssets().open("default.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getProductID() {
        return 0x29b0;
    }

    @Override
    public int getVendorID() {
        return 0x08bb;
    }
}
