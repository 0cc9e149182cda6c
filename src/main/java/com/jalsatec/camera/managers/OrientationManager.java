/*
 * Sorts accelerometer readings into flat, portrait or landscape, each with an up flag, and tells
 * an optional delegate after every reading that is not flat. getOrientation turns the stored state
 * into an EXIF orientation code. init must run first, since it gets the sensor service and starts
 * listening; register and unregister then resume and pause the listener.
 */
package com.jalsatec.camera.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;

//class for orientation
public class OrientationManager implements SensorEventListener {

	//delegate
	public interface OrientationManagerNotify {
		void didChangeOrientation(Boolean vertical, Boolean right);
	}
	OrientationManagerNotify delegate = null;
	
	//for sensor
	SensorManager mSensorManager = null;
    Sensor mOrientation = null;
    
    //orientation
    Boolean m_isPortain = true;
    Boolean m_isUp = true;
    Boolean m_isFlat = false;
    
    /**
     * Flat means each value below is under 3 m/s²: the distance of |z| from 10 (about one g), and
     * the whole-number magnitudes of x and y.
     */
    static private final float FLAT_ORIENTATION_DETECT = 3;
    
    //init
    Context m_context = null;
    public void init(Context context){
    	//init sensors
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_NORMAL);
        m_context = context;
    }
    
    //resume
    public void register(){
		mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_NORMAL);
	}
    
	//pause 
	public void unregister(){
		mSensorManager.unregisterListener(this);
	}
	
	//set delegate
	public void setDelegate(OrientationManagerNotify newdelegate){
		delegate = newdelegate;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
        //check attitude
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
        //for vertical
        int ix = (int)x;
        int iy = (int)y;
		
        //get abs
        if (z < 0) z = -z;
        // After this, z holds ||z| - 10|, so lying face up and face down both read near 0. For
        // example, z = -9.6 gives 0.4.
        z -= 10;
        if (z < 0) z = -z;
        if (ix < 0) ix = -ix;
        if (iy < 0) iy = -iy;
        
        //flat
        if (z < FLAT_ORIENTATION_DETECT && ix < FLAT_ORIENTATION_DETECT && iy < FLAT_ORIENTATION_DETECT){
        	// A flat reading forces portrait, keeps the previous up flag and notifies no one.
        	m_isFlat = true;
        	m_isPortain = true;
        }
        else {
        	m_isFlat = false;
            //portrait
            if (ix < 5 && iy > 5){
            	m_isPortain = true;
            	if (y > 0) m_isUp = true;
            	else m_isUp = false;
            }
            
            //landscape
            else {
            	m_isPortain = false;
            	if (x > 0) m_isUp = true;
            	else m_isUp = false;
            }
            // Fires on every non-flat sample, even when the state is unchanged.
            if (delegate != null) delegate.didChangeOrientation(m_isPortain, m_isUp);
        }
	}
	
	//get orientation as exif orientation code
	public int getOrientation(){
		// Portrait up maps to ROTATE_90, portrait down to ROTATE_270, landscape down to
		// ROTATE_180, and landscape up to UNDEFINED.
		if (m_isPortain) {
			if (m_isUp) return ExifInterface.ORIENTATION_ROTATE_90;
			else return ExifInterface.ORIENTATION_ROTATE_270;
		}
		else {
			if (m_isUp) return ExifInterface.ORIENTATION_UNDEFINED;
			else return ExifInterface.ORIENTATION_ROTATE_180;
		}
	}

}
