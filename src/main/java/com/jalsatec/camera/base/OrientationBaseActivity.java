/*
 * Keeps the camera screen's controls turned to match the device's orientation. onCreate
 * initialises the OrientationManager, onResume registers it and installs a delegate, and onStop
 * unregisters it. Each orientation callback stores the latest portrait and up flags. The first
 * callback schedules a one-second delayed task that maps those flags to an angle, and
 * setOrientation then resizes, rotates and shifts the tablo layout and rotates three buttons.
 */
package com.jalsatec.camera.base;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalsatec.R;
import com.jalsatec.camera.BaseActivity;
import com.jalsatec.camera.managers.OrientationManager;
import com.jalsatec.main.SPLApplication;

//---------------------------------------------

public class OrientationBaseActivity extends BaseActivity {
	
	protected OrientationManager		m_orientation = new OrientationManager();
	
	/**
	 * Latest flags from the delegate, read when the delayed task runs.
	 */
	Boolean				m_isPortain=false;
	Boolean				m_isUp=false;
	/**
	 * True while a delayed apply is pending, so callbacks in that second only update the flags.
	 */
	Boolean 			m_lock=false;

	//---------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_orientation.init(this);
	}
	
	//---------------------------------------------
	// on resume
	
	@Override
	protected void onResume() {
	
		super.onResume();
		
		try {
			m_orientation.register();
			m_orientation.setDelegate(new OrientationManager.OrientationManagerNotify(){

				@Override
				public void didChangeOrientation(Boolean isPortrait, Boolean isUp) {
					applayOrientation(isPortrait,isUp);
				}});
			
		} catch (Exception e){
		}
	}
	
	//---------------------------------------------

	@Override 
    protected void onStop() {
		super.onStop();
		m_orientation.unregister();
	}
	
	//---------------------------------------------
	
	void setOrientation(int angle) {
		float sp=getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = SPLApplication.getAppContext().getResources().getDisplayMetrics();
		
		int screenWidth  = metrics.widthPixels;

		int w = (int) (160*sp),h = (int) (80*sp);
		int offset = (int) (36*sp);		// property offset

		int sw = 0;
		if(angle == 90 || angle == 270){
			// With density 2 and height 1920 this gives 1920 - 160 - 72 - 44 = 1644 pixels. An
			// angle other than 0, 90, 180 or 270 leaves it 0.
			sw = metrics.heightPixels - h - offset - (int)(22*sp);
		}
		else if(angle == 0 || angle == 180){
			sw = metrics.widthPixels;
		}
		
		LinearLayout v = (LinearLayout) findViewById(R.id.tabloLlinearLayout);
		// Width is the strip length sw and height is w (160dp), before rotation.
		android.widget.FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( sw, w);
		v.setLayoutParams(param);
		v.setRotation(angle);			// rotation

		int correctionX = 0;
		
		// correction原点
		
		if(angle==90){
			// Rotation turns the view about its centre, so it is shifted by half the size
			// difference. With sw 1644 and w 320 this gives X = -662 and Y = 662 + 72 = 734.
			v.setTranslationX(-(sw-w)/2 + correctionX );		// x 補正x
			v.setTranslationY(-(w-sw)/2 + offset);              // y 補正 (上)
		}
		else if(angle==270){
			v.setTranslationX(-(sw-w)/2 + screenWidth - w + correctionX );		// x 補正x
			v.setTranslationY(-(w-sw)/2 + offset);              // y 補正 (上)
		}
		else if(angle==0){
			v.setTranslationX(correctionX);
			v.setTranslationY(metrics.heightPixels - w - h - (int) (0*sp) );
		}
		else if(angle==180){
			v.setTranslationX(correctionX);
			v.setTranslationY(offset);
		}
		
		findViewById(R.id.cameraModeimageButton).setRotation(angle);
		findViewById(R.id.cameraOrienationModeBt).setRotation(angle);
		findViewById(R.id.cameraFlashModeBt).setRotation(angle);
		
	}
	
	//---------------------------------------------

	protected void setOrientation90(){
		setOrientation(90);
	}
	
	protected void setOrientation0(){
		setOrientation(0);
	}
	
	protected void setOrientation180(){
		setOrientation(180);
	}
	protected void setOrientation270(){
		setOrientation(270);
	}
	
	//---------------------------------------------

	 void applayOrientation(Boolean isPortrait,Boolean isUp) {
		
		// onChange parameter.
		m_isPortain=isPortrait;
		m_isUp=isUp;
		
		// apply the latest orientation after a delay, at most once per second
		if(!m_lock){
			// The lock is set before posting, so a burst of changes leads to one apply that uses
			// the last values.
			m_lock=true;
			Handler handle = new Handler();
			handle.postDelayed(new Runnable(){
		
				@Override
				public void run() {
				
					if(m_isPortain){
						if(m_isUp){
							// [pattern 1]
							OrientationBaseActivity.this.setOrientation0();
						}else{
							// [pattern 2]
							OrientationBaseActivity.this.setOrientation180();
						}
					}else{
						// In landscape, up selects 90 and not up selects 270.
						if(!m_isUp){
							// [pattern 3]
							OrientationBaseActivity.this.setOrientation270();
						}
						else{
							// [pattern 4]
							OrientationBaseActivity.this.setOrientation90();
						}
					}
					// Releasing the lock lets the next callback schedule another apply.
					m_lock=false;
				}}, 1000);	
			
		}
		
	}
	
	//---------------------------------------------

}
