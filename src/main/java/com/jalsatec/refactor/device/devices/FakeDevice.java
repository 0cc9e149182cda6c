/*
 * A Device with no behaviour that reports the built-in protocol: its control methods do nothing,
 * it never reports a connection, it names itself "None", and it answers zero or false to every
 * channel and capability query, although the base constructor still loads the default corrections.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

public class FakeDevice extends Device {

    public FakeDevice(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BUILTIN;
    }

    @Override
    public void start() {

    }

    @Override
    public void setDB(double val) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isDeviceConnected() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return "None";
    }

    @Override
    public void setReady(boolean ready) {

    }

    @Override
    public boolean isEqual(Object val) {
        // Returns false for every argument, so this device matches nothing.
        return false;
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public float getCoeff() {
        return 0;
    }

    @Override
    public boolean isSPL() {
        return false;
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
    public void hold() {

    }
}
