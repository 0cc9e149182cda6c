/*
 * Callback that receives the scanning manager's type and the list of Device objects it found.
 */
package com.jalsatec.refactor.device.listener;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;

import java.util.ArrayList;

public interface OnScanComplete {
    void onScanComplete(DeviceManager.ManagerType manager_type, ArrayList<Device> devices);
}
