/*
 * Maps each supported mode to a new option set: BASSRIDE gets AVGSPLOptions, and any other mode
 * yields null, which callers must handle.
 */
package com.jalsatec.refactor.model;

import com.jalsatec.refactor.device.devices.Device;

public class OptionsFactory {
	public static Options getOptions(Device.ModeType mode) {
		if (mode.equals(Device.ModeType.SPL)) {
			return new SPLOptions();
		} else if (mode.equals(Device.ModeType.BASSRIDE)) {
			return new AVGSPLOptions();
		} else if (mode.equals(Device.ModeType.RTA)) {
			return new RTAOptions();
		} else if (mode.equals(Device.ModeType.PWR)) {
			return new PWROptions();
		}
		return null;
	}
}
