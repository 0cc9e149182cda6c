package com.jalsatec.camera.managers;

import android.hardware.Camera;

//class for photo mode
public class PhotoManager implements Camera.AutoFocusCallback, Camera.PictureCallback {

	//handle
	PictureTakenHandle m_pictureTakenHandle = null;
	public interface PictureTakenHandle {
		void pictureTaken(byte[] data);
	}
	
	//camera manager
	CameraManager m_cameraManager = null;
	
	//init
	public void init(CameraManager cameraManager){
		m_cameraManager = cameraManager;
	}

	//take picture callback
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// The JPEG bytes from the final callback go to the handle given in takePicture.
		if (m_pictureTakenHandle != null) m_pictureTakenHandle.pictureTaken(data);
	}
	
	// auto focus callback
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
	
	//start take picture
	public void takePicture(PictureTakenHandle handle) {
		m_pictureTakenHandle = handle;
		try {
			//do photo
			m_cameraManager.getCamera().takePicture(null, null, null, this);
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
