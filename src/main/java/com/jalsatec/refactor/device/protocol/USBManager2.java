/*
 * Scans attached USB devices and groups them by vendor and product id into Device objects,
 * reporting the list to a listener. The SuperpoweredUSBAudioHandler callbacks have empty bodies.
 */
package com.jalsatec.refactor.device.protocol;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.USBDevice2;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.usb.SuperpoweredUSBAudioHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * USB 设备扫描
 */
public class USBManager2 implements SuperpoweredUSBAudioHandler {
	
	private Context context;

	private UsbManager mUsbManager;
	
	private USBDeviceBase currentDevice;

	public USBManager2(Context context){
		this.context=context;
	}
	
	
	public void setCurrrentDevice(USBDeviceBase device){
		currentDevice=device;
	}

	/**
	 * Matches are added to an already listed Device, and new ones come from DeviceFactory. The
	 * listener is called synchronously, even when nothing matches.
	 */
	public void scanDevice(OnScanComplete listener) {
		ArrayList<Device> devices=new ArrayList<Device>();
		mUsbManager=(UsbManager)  context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList=mUsbManager.getDeviceList();
		Iterator<UsbDevice> itor=deviceList.values().iterator();
		while(itor.hasNext()){
			UsbDevice d=itor.next();

			int[] vid_pid=new int[]{d.getVendorId(),d.getProductId()};
			boolean isExist=false;
			for(Device d1:devices){
				if(d1.isEqual(vid_pid)){
					((USBDevice2)d1).addUsbDevice(d);
					isExist=true;
				}
			}
			if(!isExist){
				ArrayList<Device> ds=DeviceFactory.getDevices(context,vid_pid);
				if(ds!=null&&ds.size()>0){
					for(Device d2:ds){
						((USBDeviceBase)d2).addUsbDevice(d);
						{
							devices.add(d2);
						}
					}
				}
			}
		}


		listener.onScanComplete(DeviceManager.ManagerType.USB,devices);
	}
	
	
	public void close(){

	}

	/**
	 * The attach and detach callbacks do nothing, so device changes show up only on the next
	 * scanDevice call.
	 */
	@Override
	public void onUSBAudioDeviceAttached(int i) {

	}

	@Override
	public void onUSBDeviceDetached(int i) {

	}

	@Override
	public void onUSBMIDIDeviceAttached(int i) {

	}
}
