/*
 * Turns an identifying value, such as a Bluetooth device name or a LAN label, into the device
 * objects that claim it. A fixed registry of device classes is filled once, when the class loads.
 * Each lookup builds a fresh instance of every class and keeps those whose isEqual accepts the
 * value, so callers get new objects on every call and may get several.
 */
package com.jalsatec.refactor.device.protocol;

import android.content.Context;

import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.device.devices.USBBassMeterProV1;
import com.jalsatec.refactor.device.devices.USBBassMeterProV2;
import com.jalsatec.refactor.device.devices.USBBassMeterProV3;
import com.jalsatec.refactor.device.devices.USBBassMeterProV4;
import com.jalsatec.refactor.device.devices.USBBassMeterProV5;
import com.jalsatec.refactor.device.devices.USBBassMeterV1;
import com.jalsatec.refactor.device.devices.USBBassMeterV2;
import com.jalsatec.refactor.device.devices.USBBassMeterV3;
import com.jalsatec.refactor.device.devices.USBBassMeterV4;
import com.jalsatec.refactor.device.devices.USBBassMeterV5;
import com.jalsatec.refactor.device.devices.USBNoiseMeterProV1;
import com.jalsatec.refactor.device.devices.USBNoiseMeterProV2;
import com.jalsatec.refactor.device.devices.USBNoiseMeterProV3;
import com.jalsatec.refactor.device.devices.USBNoiseMeterProV4;
import com.jalsatec.refactor.device.devices.USBNoiseMeterProV5;
import com.jalsatec.refactor.device.devices.USBRtaMeterProV1;
import com.jalsatec.refactor.device.devices.USBRtaMeterProv2;
import com.jalsatec.refactor.device.devices.USBRtaMeterProv3;
import com.jalsatec.refactor.device.devices.USBRtaMeterProv4;
import com.jalsatec.refactor.device.devices.USBRtaMeterProv5;
import com.jalsatec.refactor.device.devices.USBSerial;
import com.jalsatec.refactor.device.devices.WirelessBassMeter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class DeviceFactory {
    /**
     * Order matters because results come back in this order: the serial device is checked first,
     * and newer versions come before older ones. Every class listed needs a public constructor
     * that takes a Context, or getDevices skips it.
     */
    private static ArrayList<Class<?>> available = new ArrayList<Class<?>>();
    static {
        //Serial
        available.add(USBSerial.class);

        //Bass meter v5
        available.add(USBBassMeterV5.class);
        available.add(USBBassMeterProV5.class);
        available.add(USBRtaMeterProv5.class);
        available.add(USBNoiseMeterProV5.class);

        //Bass meter v4
        available.add(USBBassMeterV4.class);
        available.add(USBBassMeterProV4.class);
        available.add(USBRtaMeterProv4.class);
        available.add(USBNoiseMeterProV4.class);

        //Bass meter v3
        available.add(USBBassMeterV3.class);
        available.add(USBBassMeterProV3.class);
        available.add(USBRtaMeterProv3.class);
        available.add(USBNoiseMeterProV3.class);

        //Bass meter v2
        available.add(USBBassMeterV2.class);
        available.add(USBBassMeterProV2.class);
        available.add(USBRtaMeterProv2.class);
        available.add(USBNoiseMeterProV2.class);

        //Bass meter v1
        available.add(USBBassMeterV1.class);
        available.add(USBBassMeterProV1.class);
        available.add(USBRtaMeterProV1.class);
        available.add(USBNoiseMeterProV1.class);

        //Wireless
        available.add(WirelessBassMeter.class);

        //LAN
        available.add(LanDevice.class);
    }

    /**
     * A name accepted by two of the classes yields a list of two new devices in registry order,
     * and a name that no class accepts yields an empty list, never null. Every class is
     * instantiated on each call, even when it does not match.
     */
    public static ArrayList<Device> getDevices(Context ctx, Object payload) {
        ArrayList<Device> devices = new ArrayList<Device>();
        for (Class<?> it : available) {
            try {
                // Reflection failures, including a missing Context constructor or an exception
                // thrown inside a constructor, are printed and that class is skipped; a
                // ClassCastException for a class that is not a Device is not caught and ends the
                // call.
                Device tmp = (Device) it.getConstructor(Context.class).newInstance(ctx);
                if (tmp.isEqual(payload)) {
                    devices.add(tmp);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }
}
