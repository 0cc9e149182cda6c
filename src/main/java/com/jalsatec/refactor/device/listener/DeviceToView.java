/*
 * Callback for device events, where each method receives the Device concerned: state changes, the
 * reported name, permission requests, connect failure, disconnect, read data per channel,
 * power-sensor data per channel, and bytes written.
 */
package com.jalsatec.refactor.device.listener;

import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.util.PowerDataClass;

import java.util.LinkedList;

public interface DeviceToView {
    void onStateChanged(Device device, int state);

    void onDeviceName(Device device, final String name);

    void onRequestPermissions (Device device);

    void onCannotConnect(Device device);

    void onDisconnect(Device device);

    void onMessageRead(Device device, int channel_id, LinkedList<Integer> data);

    void onSendPowerSensor(Device device, int channel_id, final PowerDataClass data);

    void onMessageWrite(Device device, final byte[] data);
}
