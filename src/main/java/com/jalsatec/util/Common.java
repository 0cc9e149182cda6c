/*
 * Holds device type codes with their reference levels, and fills the shared correction table for a
 * chosen device. actualizeCorrections picks a text asset by device code, parses it and installs
 * the result in DeviceConsts.AMP_CORRECTORS_BY_FREQ for the rest of the program to read.
 */
package com.jalsatec.util;

import android.content.res.AssetManager;

import com.ixlenix.Util;

import it.gerdavax.android.bluetooth.LocalBluetoothDevice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class Common {
    public static LocalBluetoothDevice localBluetoothDevice = null;
    
    private static final String TAG = "COMMON";	
    
    public static final int DEVICE_DEFAULT = 0;
    public static final int DEVICE_WIRELESS_BASS_METER = 1;
    public static final int DEVICE_USB_BASS_METER = 2;
    public static final int DEVICE_USB_BASS_METER_PRO = 3;    
    public static final int DEVICE_USB_BASS_METER_V2 = 4;
    public static final int DEVICE_USB_BASS_METER_PRO_V2 = 5;
     
    public static final float DEFAULT_REFERENCE = 0;    
    public static final float WIRELESS_BASS_METER_REFERENCE = 46.4f;
    public static final float USB_BASS_METER_REFERENCE = 45.2f;
    public static final float USB_BASS_METER_PRO_REFERENCE = 45.2f;
    public static final float USB_BASS_METER_V2_REFERENCE = 50.8f;
    public static final float USB_BASS_METER_PRO_V2_REFERENCE = 50.8f;

    /**
     * Plain and PRO USB devices of either version all read usb-bass-meter.txt; unknown codes,
     * DEVICE_DEFAULT among them, read default.txt.
     */
    public static void actualizeCorrections(AssetManager am, int device){
    	try {
    		InputStream is;
    		if (device == DEVICE_WIRELESS_BASS_METER) is = am.open("wireless.txt");
    		else if (device == DEVICE_USB_BASS_METER || device == DEVICE_USB_BASS_METER_V2) is = am.open("usb-bass-meter.txt");
    		else if (device == DEVICE_USB_BASS_METER_PRO || device == DEVICE_USB_BASS_METER_PRO_V2) is = am.open("usb-bass-meter.txt");
    		else is = am.open("default.txt");
    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		LinkedList<Float> buffer = new LinkedList<Float>();
    		String line;
    		while((line = br.readLine()) != null)	buffer.add(Float.valueOf(line.split(" ")[0]));
    		// Starting at -1 lets the pre-increment fill index 0 first, keeping the file's line
    		// order.
    		int i = -1;
    		DeviceConsts.AMP_CORRECTORS_BY_FREQ = new float[buffer.size()];
    		for (float d : buffer) DeviceConsts.AMP_CORRECTORS_BY_FREQ[++i] = d;
    		br.close();
    	}
    	catch (Exception e) {Util.showToast("Error actualizeCorrections\n"+Util.getStackTrace(e));	}
	}
}
