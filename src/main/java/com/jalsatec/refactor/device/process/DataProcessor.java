/*
 * Sits between a device and a view listener. State changes, read spectra, written bytes, device
 * names and connection failures pass straight on to the wrapped listener unchanged, while
 * disconnect, permission-request and power-sensor events stop here and reach no one.
 */
package com.jalsatec.refactor.device.process;

import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.util.PowerDataClass;

import java.util.LinkedList;

public class DataProcessor implements DeviceToView {

    /**
     * Receives every forwarded event; the constructor stores it without a null check, so a null
     * listener fails on the first forwarded call.
     */
    private final DeviceToView listener;

    public DataProcessor(DeviceToView listener) {
        this.listener = listener;
    }

    @Override
    public void onStateChanged(Device device, int newState) {
        listener.onStateChanged(device, newState);
    }

    @Override
    public void onMessageRead(Device device, int channel, LinkedList<Integer> resultSpectrum) {
        listener.onMessageRead(device, channel, resultSpectrum);
    }

    @Override
    public void onMessageWrite(Device device, byte[] messageData) {
        listener.onMessageWrite(device, messageData);
    }

    @Override
    public void onDeviceName(Device device, String name) {
        listener.onDeviceName(device, name);
    }

    @Override
    public void onCannotConnect(Device device) {
        listener.onCannotConnect(device);
    }

    @Override
    public void onDisconnect(Device device) {
    }

    @Override
    public void onRequestPermissions(Device d) { }

    @Override
    public void onSendPowerSensor(Device d, int channel, PowerDataClass data) {

    }
}
