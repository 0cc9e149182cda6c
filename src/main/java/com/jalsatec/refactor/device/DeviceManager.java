/*
 * Keeps the list of meters the app can use and the one currently chosen. The built-in microphone
 * and the demo device need no scan and are always listed; a scan adds what the USB, Bluetooth and
 * LAN managers find and reports once, on the main thread, when every started sub-scan has answered.
 */
package com.jalsatec.refactor.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalsatec.refactor.device.devices.BuiltInMic;
import com.jalsatec.refactor.device.devices.DemoDevice;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.listener.InitBTListener;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.refactor.device.protocol.BTManager;
import com.jalsatec.refactor.device.protocol.LanManager;
import com.jalsatec.refactor.device.protocol.USBManager2;
import com.jalsatec.refactor.util.SettingsManager;

import java.util.ArrayList;
import java.util.EnumSet;

public class DeviceManager {

    public enum ManagerType { USB, BT, LAN }

    private static DeviceManager instance;

    /**
     * Set by the main screen when Bluetooth permissions or location are missing; the next scans
     * leave Bluetooth out.
     */
    public boolean isBTSkip = false;

    /**
     * May be an activity that is not attached yet, so nothing is called on it until a device or a
     * scan needs the application context.
     */
    private final Context mContext;
    private ArrayList<Device> builtInDevices;
    private ArrayList<Device> devices;
    private Device currentDevice;
    private USBManager2 usbManager;
    private boolean lanConfigured = false;

    private DeviceManager(Context context) {
        mContext = context;
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null)
            instance = new DeviceManager(context);
        return instance;
    }

    private Context appContext() {
        return mContext.getApplicationContext();
    }

    private ArrayList<Device> getDevices() {
        if (devices == null) {
            builtInDevices = new ArrayList<>();
            builtInDevices.add(new BuiltInMic(appContext()));
            builtInDevices.add(new DemoDevice(appContext()));
            devices = new ArrayList<>(builtInDevices);
        }
        return devices;
    }

    /**
     * Before any choice it is the saved device among those listed, else the built-in microphone.
     */
    public Device getCurrentDevice() {
        if (currentDevice == null) {
            currentDevice = getDeviceByClassName(SettingsManager.getDevice(appContext()));
            if (currentDevice == null)
                currentDevice = getDevices().get(0);
        }
        return currentDevice;
    }

    public void setCurrentDevice(Device device) {
        currentDevice = device;
        switch (device.getProtocolType()) {
            case USB:
                getUsbManager().setCurrrentDevice((USBDeviceBase) device);
                break;
            case BT:
                BTManager.getInstance(appContext()).setBTDevice(device);
                break;
            case LAN:
                LanManager.getInstance(appContext()).setLanDevice(device);
                break;
        }
    }

    public Device getDeviceByClassName(String className) {
        for (Device device : getDevices()) {
            if (device.getClass().getSimpleName().equals(className))
                return device;
        }
        return null;
    }

    public CharSequence[] getDeviceClassNamesList() {
        ArrayList<Device> list = getDevices();
        CharSequence[] names = new CharSequence[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.get(i).getClass().getSimpleName();
        return names;
    }

    public CharSequence[] getDeviceNamesList() {
        ArrayList<Device> list = getDevices();
        CharSequence[] names = new CharSequence[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.get(i).getDeviceName();
        return names;
    }

    private USBManager2 getUsbManager() {
        if (usbManager == null)
            usbManager = new USBManager2(appContext());
        return usbManager;
    }

    public void scanDevices(OnScanComplete listener) {
        getDevices();
        Context ctx = appContext();
        boolean bt = SettingsManager.getBtUsing(ctx) && !isBTSkip;
        LanManager lanManager = LanManager.getInstance(ctx);
        boolean lan = lanManager.isEnabled();

        EnumSet<ManagerType> started = EnumSet.of(ManagerType.USB);
        if (bt)
            started.add(ManagerType.BT);
        if (lan)
            started.add(ManagerType.LAN);
        Scan scan = new Scan(listener, started);

        getUsbManager().scanDevice(scan);
        if (bt)
            BTManager.getInstance(ctx).scanDevices(scan);
        if (lan) {
            lanManager.setUdpServerConfig(SettingsManager.getLanPort(ctx), SettingsManager.getLan(ctx));
            lanConfigured = true;
            lanManager.scanDevices(scan);
        }
    }

    public void initBT(Activity activity, InitBTListener listener) {
        BTManager btManager = BTManager.getInstance(appContext());
        if (btManager.getBluetoothAdapter() == null) {
            // BTManager does not answer without an adapter.
            listener.onBTInited();
        } else {
            btManager.initBT(activity, listener);
        }
    }

    public void close() {
        if (lanConfigured)
            LanManager.getInstance(appContext()).stopScanning();
    }

    /**
     * One scan: gathers the answers of its sub-scans, ignores repeated or late ones, and reports
     * when all have answered.
     */
    private class Scan implements OnScanComplete {
        private final OnScanComplete listener;
        private final EnumSet<ManagerType> waiting;
        private final ArrayList<Device> found = new ArrayList<>();

        Scan(OnScanComplete listener, EnumSet<ManagerType> waiting) {
            this.listener = listener;
            this.waiting = waiting;
        }

        @Override
        public void onScanComplete(final ManagerType type, ArrayList<Device> result) {
            if (!waiting.remove(type))
                return;
            found.addAll(result);
            if (!waiting.isEmpty())
                return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Device> list = new ArrayList<>(builtInDevices);
                    list.addAll(found);
                    devices = list;
                    listener.onScanComplete(type, list);
                }
            });
        }
    }
}
