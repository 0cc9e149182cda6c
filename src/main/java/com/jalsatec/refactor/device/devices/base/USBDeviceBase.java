/*
 * Base for devices reached over USB: it reports ProtocolType.USB and keeps the UsbDevice last
 * passed to addUsbDevice, which getDevice returns, or null before any call.
 */
package com.jalsatec.refactor.device.devices.base;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.jalsatec.refactor.device.devices.Device;

public abstract class USBDeviceBase extends Device {

    protected UsbDevice m_device;

    public USBDeviceBase (Context context)
    {
        super(context);
    }

    public ProtocolType getProtocolType ()
    {
        return ProtocolType.USB;
    }

    public void addUsbDevice (UsbDevice device)
    {
        m_device = device;
    }

    public UsbDevice getDevice ()
    {
        return m_device;
    }
}
