/*
 * A BTDevice subclass that supplies a fixed display name, reads its corrections from the app asset
 * wireless.txt, ignores setDB, and reports isCoeff false alongside a fixed coefficient.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class WirelessBassMeter extends BTDevice {
    public WirelessBassMeter(Context context) {
        super(context);
    }

    @Override
    public String getDeviceName() {
        return "Wireless Bass Meter";
    }

    @Override
    public InputStream getCorrectionsStream(Context context) {
        // Callers must handle null, because an IOException while opening the asset is printed and
        // then null is returned.
        try {
            return context.getAssets().open("wireless.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setDB(double db) {

    }

    @Override
    public boolean isCoeff() {
        return false;
    }

    @Override
    public float getCoeff() {
        return 46.5f;
    }
}
