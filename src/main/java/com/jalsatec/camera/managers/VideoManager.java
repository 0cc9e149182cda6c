/*
 * Records camera video to a file through Android's legacy Camera and MediaRecorder. init must run
 * first to store the context, camera manager, orientation source and preview. start then takes the
 * camera from CameraManager, picks a CamcorderProfile, configures and prepares a MediaRecorder,
 * and starts it, while stop ends the recording. Both paths end in releaseMediaRecorder, which
 * hands the camera back to this process. The frame size saved during preparation is the size as
 * displayed after rotation and is read through the two getters.
 */
package com.jalsatec.camera.managers;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.view.SurfaceView;

import com.jalsatec.refactor.device.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VideoManager {
    CameraManager m_cameraManager;
    Camera m_currentCamera;
    SurfaceView m_preview;
    OrientationManager m_orientation;
    /**
     * Set only in prepareVideoRecorder: equal to the profile size for 0 or 180 degrees, swapped
     * for 90 or 270, so a 1280x720 profile recorded at 90 degrees reports 720 wide and 1280 high.
     */
    int m_videoFrameWidth;
    int m_videoFrameHeight;

    public int getVideoFrameWidth() {
        return m_videoFrameWidth;
    }

    public int getVideoFrameHeight() {
        return m_videoFrameHeight;
    }

    Context m_context;

    private MediaRecorder m_mediaRecorder;
    private File m_outputFile;

    private boolean m_isRecording = false;

    public void init(Context context,
                     CameraManager cameraManager,
                     OrientationManager orientationManager,
                     SurfaceView preview) {
        m_context = context;
        m_cameraManager = cameraManager;
        m_preview = preview;
        m_orientation = orientationManager;
    }

    /**
     * Throws if preparation fails, and releases the recorder first; if MediaRecorder.start throws,
     * the recorder is released and the same RuntimeException is rethrown.
     */
    public void start(String path) throws Exception{
        if (prepareVideoRecorder(path)) {
            try {
                m_mediaRecorder.start();
            } catch (RuntimeException exception) {
                releaseMediaRecorder();
                throw exception;
            }
        } else {
            releaseMediaRecorder();
            throw new Exception("Can not prepare video");
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for example
     * right after start; the partial output file is then deleted and a checked Exception is raised
     * instead.
     */
    public void stop() throws Exception {
        try {
            m_mediaRecorder.stop();
            releaseMediaRecorder();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            if (m_outputFile != null) {
                m_outputFile.delete();
            }
            releaseMediaRecorder();
            throw new Exception("Can not stop video");
        }
    }

    /**
     * Does nothing when no recorder exists; otherwise reset and release free the native recorder,
     * and lock takes back the camera unlocked during preparation so the app can use it again.
     */
    private void releaseMediaRecorder() {
        if (m_mediaRecorder != null) {
            m_mediaRecorder.reset();
            m_mediaRecorder.release();
            m_mediaRecorder = null;
            m_currentCamera.lock();
        }
    }

    /**
     * Keeps the first size and replaces it whenever a later one is taller or wider, so the result
     * depends on list order: for 640x480, 1280x720, 1920x1080 it is 1920x1080. An empty list gives
     * null.
     */
    Camera.Size findOptimalSize(Camera.Parameters cameraParameters) {
        List<Camera.Size> supportedVideoSizes = cameraParameters.getSupportedVideoSizes();

        Camera.Size optimalSize = null;
        //find optimal size
        for (int i = 0; i < supportedVideoSizes.size(); i++) {
            if (i == 0) {
                optimalSize = supportedVideoSizes.get(0);
            } else {
                Camera.Size cur = supportedVideoSizes.get(i);
                if ((cur.height > optimalSize.height) || (cur.width > optimalSize.width)) optimalSize = cur;
            }
        }
        return optimalSize;
    }


    private boolean prepareVideoRecorder(String path){

        m_currentCamera = m_cameraManager.getCamera();

        if (m_currentCamera != null) {

            // Tries the qualities in order, stopping at the first profile obtained; any exception
            // is ignored so the next quality is tried.
            CamcorderProfile camcorderProfile = null;
            try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } catch (Exception e) {
            }
            if (camcorderProfile == null) try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            } catch (Exception e) {
            }
            if (camcorderProfile == null) try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } catch (Exception e) {
            }
            if (camcorderProfile == null) try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } catch (Exception e) {
            }
            if (camcorderProfile == null) try {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } catch (Exception e) {
            }
            // Step 1: Unlock and set camera to MediaRecorder
            m_currentCamera.unlock();

            // A new recorder is created on every preparation, since a released one cannot be
            // reused.
            m_mediaRecorder = new MediaRecorder();
            m_mediaRecorder.setCamera(m_currentCamera);

            // Step 2: Set sources
            Boolean hasAudio = hasAudio();
            // MediaRecorder requires the sources to be set before the output format, and the
            // format before encoders, size and rates; reordering these calls throws
            // IllegalStateException.
            m_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The audio source and the audio settings below are both skipped when hasAudio is
            // false, so no audio track is written.
            if (hasAudio) m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            m_mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            m_mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);

            m_mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            m_mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);

            m_mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);

            if (hasAudio) {
                m_mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
                m_mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
                m_mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                m_mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
            }

            m_outputFile = new File(path);
            int orientation = m_orientation.getOrientation();

            // orientation values follow EXIF: 6 = rotate 90, 8 = rotate 270, 3 = rotate 180
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // Front camera images are mirrored, so the hint is the opposite turn: 270 instead
                // of 90.
                if (m_cameraManager.cameraIsFront()) {
                    m_mediaRecorder.setOrientationHint(270);
                } else {
                    m_mediaRecorder.setOrientationHint(90);
                }
                m_videoFrameWidth = camcorderProfile.videoFrameHeight;
                m_videoFrameHeight = camcorderProfile.videoFrameWidth;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                if (m_cameraManager.cameraIsFront()) {
                    m_mediaRecorder.setOrientationHint(90);
                } else {
                    m_mediaRecorder.setOrientationHint(270);
                }
                m_videoFrameWidth = camcorderProfile.videoFrameHeight;
                m_videoFrameHeight = camcorderProfile.videoFrameWidth;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                m_mediaRecorder.setOrientationHint(180);
                m_videoFrameWidth = camcorderProfile.videoFrameWidth;
                m_videoFrameHeight = camcorderProfile.videoFrameHeight;
            } else {
                // Any other orientation value, including normal or undefined, records with no
                // rotation.
                m_mediaRecorder.setOrientationHint(0);
                m_videoFrameWidth = camcorderProfile.videoFrameWidth;
                m_videoFrameHeight = camcorderProfile.videoFrameHeight;
            }

            // The output file must be set before prepare.
            m_mediaRecorder.setOutputFile(m_outputFile.getPath());

            // Step 6: Prepare configured MediaRecorder
            try {
                // On either failure the recorder is released, which relocks the camera, and false
                // makes start throw.
                m_mediaRecorder.prepare();
            } catch (IllegalStateException e) {
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                releaseMediaRecorder();
                return false;
            }
            return true;
        }
        // Reached only when CameraManager has no camera.
        return false;
    }



    /**
     * Returns false when the current device's class simple name is BuiltInMic, ignoring case, or
     * contains usb, so recording with those devices has no microphone track; any other device
     * gives true.
     */
    Boolean hasAudio() {
        String className = DeviceManager.getInstance(m_context).getCurrentDevice().getClass().getSimpleName();
        if (className.equalsIgnoreCase("BuiltInMic")) return false;
        if (className.toLowerCase().contains("usb")) return false;
        return true;
    }
}
