/*
 * Models a USB serial meter whose RTA, SPL and channel count are found at run time. Each query
 * parses the device info string into DevInfo and adds the config string's port data when present.
 * The coefficient depends on the current mode.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.ActivityMain;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.util.SettingsManager;

import java.io.IOException;
import java.io.InputStream;

public class USBSerial extends USBSerialBase {

	public USBSerial(Context context) {
		super(context);
	}

	@Override
	public String getDeviceName() {
		return "NEXT-LAB USB Device";
	}

	@Override
	public float getCoeff() {
		return getCoeff(context, getMode());
	}

	/**
	 * The NEXT-LAB meter's coefficient for a mode, on USB and on the LAN alike.
	 */
	static float getCoeff(Context context, ModeType mode) {
		// In RTA mode the stored setting is used, or -30 when it is 0. For example, a stored -28
		// gives -28. BASSRIDE gives 51.1, and any other mode gives 51.4.
		switch (mode) {
			case RTA:
				return SettingsManager.getCoeff(context) == 0 ? -30f : SettingsManager.getCoeff(context);
			case BASSRIDE:
				return 51.1f;
			default:
				return 51.4f;
		}
	}

	@Override
	public boolean isRTA() {
		// Free builds return false without querying the device.
		if (ActivityMain.FREE_VERSION_APP)
			return false;

		String s;
		DevInfo devInfo;
		// With no device info the answer is false. Config info is optional and only adds port
		// details.
		s = getDeviceInfo();
		if (s != null) {
			devInfo = new DevInfo(s);
			s = getDeviceConfigInfo();
			if (s != null)
				devInfo.loadPortsInfo(s);
			return (devInfo.hasRTA());
		}

		return false;
	}

	@Override
	public boolean isSPL() {
		if (ActivityMain.FREE_VERSION_APP)
			return false;

		String s;
		DevInfo devInfo;
		s = getDeviceInfo();
		if (s != null) {
			devInfo = new DevInfo(s);
			s = getDeviceConfigInfo();
			if (s != null)
				devInfo.loadPortsInfo(s);
			return (devInfo.hasSPL());
		}

		return false;
	}

	@Override
	public boolean isCoeff() {
		return false;
	}

	@Override
	public int getVendorID() {
		return 0x0483;
	}

	@Override
	public int getProductID() {
		return 0x5740;
	}

	@Override
	public int getChannelCount() {
		// PWR and RTA take their own counts from DevInfo. Other modes give 2 for two-channel
		// hardware, else 1. The default is also 1 when no info is read.
		int ch = 1;
		String s;
		DevInfo devInfo;
		s = getDeviceInfo();
		if (s != null) {
			devInfo = new DevInfo(s);
			s = getDeviceConfigInfo();
			if (s != null)
				devInfo.loadPortsInfo(s);
			if (getMode() == ModeType.PWR)
				ch = devInfo.getPWRChannels();
			else if (getMode() == ModeType.RTA)
				ch = devInfo.getRTAChannels();
			else if (devInfo.hasTwoChannel())
				ch = 2;
		}
		return ch;
	}

	@Override
	public InputStream getCorrectionsStream(Context context) {
		try {
			// On an IOException the trace is printed and null is returned, so callers must handle
			// null.
			return context.getAssets().open("next_lab_spl.txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
