package com.jalsatec.camera.managers;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

//create camera class
public class CameraManager implements Camera.AutoFocusCallback, SurfaceHolder.Callback {

	//flash mode (0 - auto, 1 - on, 2 - off)
	int m_cameraFlashMode = 0;

	//orientation
	Boolean m_cameraFront = false;

	//camera
	private Camera m_camera = null;

	//for autofocus
	private boolean meteringAreaSupported;

	//surface view
	SurfaceView m_surfaceView = null;
	SurfaceHolder m_holder = null;
	
	//get camera object
	public Camera getCamera() {
		return m_camera;
	}
	
	//init
	public void init(SurfaceView view) throws IOException {
		m_surfaceView = view;
		// The holder callback must be registered before the surface is created, since surface
		// setup only runs from its surfaceCreated.
		initSurfaceHolder();
		
		//set on touch listener
		m_surfaceView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				//check camera
				if (m_camera != null){
					try {
						// Focus runs with this manager as callback; any failure is logged and the
						// touch falls through as not handled.
						m_camera.autoFocus(CameraManager.this);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			
		});
	}
	
	//toggle flash mode
	public void toggleFlashMode(){
		// Modes cycle 0, 1, 2 then wrap back to 0.
		int nextMode = m_cameraFlashMode + 1;
		if (nextMode > 2) nextMode = 0;
		
		//has flash mode support
		Boolean hasFlashMode = (nextMode == 0 && hasFlashMode(Camera.Parameters.FLASH_MODE_AUTO))
				|| (nextMode == 1 && hasFlashMode(Camera.Parameters.FLASH_MODE_ON))
				|| hasFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		
		//check and set next mode
		if (hasFlashMode && m_cameraFlashMode != nextMode){
			// The camera is reopened only when the mode actually changes and some matching flash
			// mode is reported.
			m_cameraFlashMode = nextMode;
			updateCameraSettings();
		}
	}
	
	//close camera
	public void closeCamera(){
		if (m_camera != null){
			// The preview callback is cleared before stopping and releasing so no frame arrives on
			// a released camera.
			m_camera.setPreviewCallback(null);
    		m_camera.stopPreview();
    		m_camera.release();
			m_camera = null;
    	}
	}
	
	//change camera orientation
	public void changeCameraOrientation(){
		//if camera is open
		if (m_camera != null){
			try {
				//close and toggle orientation
	    		closeCamera();
		        // The facing flag flips only after the old camera is released, so findCameraId
		        // looks for the other side.
		        m_cameraFront = !m_cameraFront;
				
		        //reopen with new orientation
		        openCamera();
				// Needs the holder saved in surfaceCreated; before that it is null.
				surfaceInitialize(m_holder);
	    	} catch(Exception e){
				e.printStackTrace();
				// The side that failed is given up and the previous camera is opened again.
				m_cameraFront = !m_cameraFront;
				updateCameraSettings();
			}
    	}
	}
	
	//get current camera orientation
	public Boolean cameraIsFront() {
		return m_cameraFront;
	}
	
	//get camera flash mode
	public int cameraFlashMode(){
		return m_cameraFlashMode;
	}
	
	//update camera setting after change some parameters
	void updateCameraSettings(){
		try {
			//reopen with new settings
			closeCamera();
			openCamera();
			surfaceInitialize(m_holder);
    	} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//init camera and surface view
	void surfaceInitialize(SurfaceHolder holder) throws IOException {
		m_camera.setPreviewDisplay(holder);
		android.hardware.Camera.Size s = m_camera.getParameters().getPreviewSize();
		// Preview size is reported in landscape terms, so width/height is above 1, e.g. 1280/720
		// gives about 1.78.
		float aspect = (float)s.width/(float)s.height;
		int w = m_surfaceView.getWidth();
		int h = m_surfaceView.getHeight();
		ViewGroup.LayoutParams p = m_surfaceView.getLayoutParams();
        Camera.Parameters pp = m_camera.getParameters();
		
		//portrait orientation
		m_camera.setDisplayOrientation(90);
		
		//portrait orientation
		p.height = h;
		// With the display turned 90 degrees, width is height divided by aspect: height 1920 gives
		// width 1080; if that is narrower than the view, width is pinned and height grows instead.
		p.width = (int)(p.height/aspect);
		if (p.width < w){
			p.width = w;
			p.height = (int)(aspect*p.width);
		}
		m_surfaceView.setLayoutParams(p);
		
		//set flash mode
        if (pp.getSupportedFlashModes() != null){
        	// Falls back auto, then on, then off, taking the first that matches the mode and is
        	// supported.
        	if (m_cameraFlashMode == 0 && hasFlashMode(Camera.Parameters.FLASH_MODE_AUTO, m_camera)) pp.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        	else if (m_cameraFlashMode == 1 && hasFlashMode(Camera.Parameters.FLASH_MODE_ON, m_camera)) pp.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        	else if (hasFlashMode(Camera.Parameters.FLASH_MODE_OFF, m_camera)) pp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
		
		//set parameters
		m_camera.setParameters(pp);
		// Preview starts only after parameters are applied so the flash mode is in effect.
		m_camera.startPreview();
	}
	
	//for has flash mode current camera
	public Boolean hasFlashMode(String type){
		return hasFlashMode(type, m_camera);
	}
	
	//for has flash mode
	public Boolean hasFlashMode(String type, Camera camera){
		Boolean result = false;
        Camera.Parameters pp = camera.getParameters();
        List<String> mFlashModes = pp.getSupportedFlashModes();
        
        //for flash mode
        if (mFlashModes != null){
            Iterator<String> i = mFlashModes.iterator();
            while (i.hasNext()){
            	String model = i.next();
            	// Match ignores case.
            	if (model.equalsIgnoreCase(type)){
            		result = true;
            		break;
            	}
            }
        }
        else if (type.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) result = true;
        
        //result
        return result;
	}
	
	//open camera
	public void openCamera(){
		//if camera is open - close
		if (m_camera != null) closeCamera();
		
		//find camera
	    int cameraId = findCameraId();
	    // findCameraId returns -1 when no camera faces the wanted side; the other side is then
	    // opened and the facing flag follows it.
	    if (cameraId == -1) {
	    	m_cameraFront = !m_cameraFront;
	    	cameraId = findCameraId();
	    }
	    m_camera = Camera.open(cameraId);
	}
	
	//init surface holder
	void initSurfaceHolder() {
		SurfaceHolder surfaceHolder = m_surfaceView.getHolder();
	    surfaceHolder.addCallback(new SurfaceHolder.Callback(){

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The holder is kept so later reopen paths can attach the preview again.
				m_holder = holder;
				
				try {
					surfaceInitialize(holder);
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int f, int w,
					int h) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
	    	
	    });
	    
	    //set type
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	//find camera id for current facing, -1 if none
    private int findCameraId() {
    	// Returns the first camera facing the wanted side, or -1 when none does.
    	int result = -1;
	    int cameraId = Camera.getNumberOfCameras();
		for (int i = 0 ;i < cameraId ;i++) {
		    Camera.CameraInfo ci = new Camera.CameraInfo();
		    Camera.getCameraInfo(i, ci);
		    if (m_cameraFront){
		    	if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
		    }
		    else if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
		}
		
		//result
		return result;
    }

    //surface view callbacks for auto checking
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera.Parameters params = m_camera.getParameters();
        
        //auto focus support
        if (params.getMaxNumMeteringAreas() > 0){
        	// Set once true and never cleared back to false.
        	meteringAreaSupported = true;
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
	
	private Rect calculateTapArea(float x, float y, float coefficient) {
		float focusAreaSize = 10.0f;
		int areaSize = (Float.valueOf(focusAreaSize * coefficient)).intValue();
		int centerX = (int) x;
		int centerY = (int) y;
        // The square is clamped to stay inside the view: size 10 at x=3 gives left 0.
        int left = clamp(centerX - areaSize / 2, 0, m_surfaceView.getWidth() - areaSize);
        int top = clamp(centerY - areaSize / 2, 0, m_surfaceView.getHeight() - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        Matrix matrix = new Matrix();
        // The matrix is identity, so the rectangle stays in view coordinates.
        matrix.mapRect(rectF);
        
        //result
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }
	
    private int clamp(int x, int min, int max) {
    	if (x > max) return max;
        if (x < min) return min;
        return x;
    }
}
