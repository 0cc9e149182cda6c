/*
 * Java side of a native USB binding: the constructor loads the native library, and the other
 * methods are implemented in native code.
 */
package com.jalsatec.bt;

public class Libusb {
	public Libusb() {
		// Loads the native "usb" library
		System.loadLibrary("usb");
	}

	public native int init(String s);

	public native long open (int vendor_id, int product_id,
							 int interfaceNum, int endpoint,
							 int interfaceEndpointNum);

	public native void close();

	public native void exit();

	public native  long handleEvents(Object condition, Object timeout, Object numEvents, long eventList);
}
