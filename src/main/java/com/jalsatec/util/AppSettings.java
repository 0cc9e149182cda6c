/*
 * Keeps two device names in a Properties file in the app's private storage. Call load before
 * reading the fields, or they stay empty strings. save writes the fields back over the previous
 * file contents.
 */
package com.jalsatec.util;

import android.app.Activity;
import android.content.Context;

import com.jalsatec.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppSettings {
	public String firstDeviceName = "";
	public String secondDeviceName = "";
	private Activity activity;
	
	public AppSettings(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Any failure, such as a missing file on first run or a read error, sets both names to the
	 * device_none string. A key that is missing from a file that loads without error gets the same
	 * default.
	 */
	public void load()
	{
		try 
		{
	        FileInputStream fis = activity.openFileInput("settings.dat");
	        Properties props = new Properties();
	        props.load(fis);
	        fis.close();
	        firstDeviceName = props.getProperty("firstDeviceName", activity.getString(R.string.device_none));
	        secondDeviceName = props.getProperty("secondDeviceName", activity.getString(R.string.device_none));

		} 
		catch (Exception e) 
		{
			firstDeviceName = activity.getString(R.string.device_none);
			secondDeviceName = activity.getString(R.string.device_none);
		}	       
	}
	
	/**
	 * Failures while opening or writing the file go to the caller and are not caught here.
	 */
	public void save() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("firstDeviceName", firstDeviceName);
		props.setProperty("secondDeviceName", secondDeviceName);
        FileOutputStream fos = activity.openFileOutput("settings.dat", Context.MODE_PRIVATE);
        props.store(fos, "");	
		fos.close();
	}
}
