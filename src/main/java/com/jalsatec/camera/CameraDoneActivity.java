/*
 * Shows a just-captured photo or video and lets the user save it or go back. A photo is loaded
 * from MediaManager's photo path with the data panel hidden. A video is fitted to the screen by
 * its aspect ratio and starts playing once it is prepared. Save turns a video into its output
 * through the static m_vidGen set by CameraActivity, using the "path" and "info" extras, and it
 * stores a photo in the media store under a time-stamped title. Retake finishes the screen, and
 * back is ignored.
 */
package com.jalsatec.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalsatec.R;
import com.jalsatec.camera.generators.VideoGenerator;
import com.jalsatec.camera.managers.MediaManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraDoneActivity extends BaseActivity {

    /**
     * Static, so the generator built in CameraActivity reaches this screen without going through
     * the Intent; it must be set before save is pressed for a video.
     */
    public static VideoGenerator m_vidGen = null;

    /**
     * Set from the "isVideo" extra only when extras are present.
     */
    Boolean m_isVideo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_done);

        findViewById(R.id.saveBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (m_isVideo) {
                        Bundle extras = getIntent().getExtras();
                        Bundle bundle = extras.getBundle("info");
                        // The screen finishes only if generate returns true; otherwise it stays
                        // open for another try.
                        Boolean res = m_vidGen.generate(extras.getString("path"), bundle);
                        if (res) {
                            finish();
                        }
                    } else {
                        Bitmap bitmap = MediaManager.getBitmap(CameraDoneActivity.this);
                        Date now = new Date();
                        // The title becomes "spl-lab_" plus year, month, day, hour, minute and
                        // second separated by underscores, plus ".jpg".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        String currentDateandTime = sdf.format(now);

                        String title = "spl-lab_" + currentDateandTime + ".jpg";
                        CapturePhotoUtils.insertImage(getContentResolver(), bitmap, title, "");
                        finish();
                    }
                } catch (Exception exc) {
                    // A failure in either branch is shown to the user, and the screen stays open.
                    exc.printStackTrace();
                    showError(exc.getLocalizedMessage());
                }
            }
        });

        findViewById(R.id.reTakeBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Boolean isVideo = extras.getBoolean("isVideo");
            if (isVideo) {
                loadVideo(extras.getString("path"));
            } else {
                loadPhoto();
            }
            m_isVideo = isVideo;
        }
    }

    /**
     * Reads one frame of the file for the video's pixel size, then sizes and centres the VideoView
     * to keep its aspect ratio within the display.
     */
    void loadVideo(String path) {
        float density = getResources().getDisplayMetrics().density;

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        File file = new File(path);
        if (file.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime();
            try {
                retriever.release();
            } catch (IOException e) {
            }

            int videoW = bitmap.getWidth();
            int videoH = bitmap.getHeight();

            int marginLeft = 0;
            int marginRight = 0;
            int marginBottom = 0;
            int marginTop = 0;

            // height of the video view; the display height stays in 'height'
            int viewHeight;

            // Wider video fits the screen width. On a 1080x2340 display with 1920x1080 video, the
            // ratio is 1.777…, the height is 607 and marginTop = (2340 - 607) / 2, which gives
            // 866.
            if (videoW > videoH) {
                // landscale
                double ratio = ((double)videoW / videoH);
                int tmpHeight = (int) (width / ratio);

                marginTop = (int) ((height - tmpHeight) / 2.0);
                viewHeight = tmpHeight;
            } else {
                // portrait
                double ratio = ((double)videoW / videoH);
                // Taller video first tries to fit the height. For 1080x1920 video on a 1080x2340
                // display, tmpWidth = 1316 > 1080, so it fits the width instead: the height is
                // 1920 and marginTop is 210.
                int tmpWidth = (int) (height * ratio);
                if (tmpWidth > width) {
                    int tmpHeight = (int) (width / ratio);

                    marginTop = (int) ((height - tmpHeight) / 2.0);
                    viewHeight = tmpHeight;

                } else {
                    // When the height fits, width becomes the video's scaled width and the view is
                    // centred horizontally.
                    marginLeft = (int) ((width - tmpWidth) / 2.0);
                    width = tmpWidth;
                    viewHeight = height;
                }
            }


            VideoView view = (VideoView) findViewById(R.id.videoView);
            MediaController mc = new MediaController(this);
            mc.setAnchorView(view);
            Uri uri = Uri.fromFile(file);

            view.setMediaController(mc);

            final  FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, viewHeight);
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            view.setLayoutParams(lp);
            view.setVideoURI(uri);
            view.requestFocus();


            // This controller is the one that stays on the view: 160dp tall, with a bottom margin
            // of the display height minus 160dp.
            MediaController mediaController = new MediaController(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(160 * density));
            mediaController.setLayoutParams(params);
            params.setMargins(0, 0, 0, (height-(int)(160 * density)));
            view.setMediaController(mediaController);

            // Playback starts on its own once the player is prepared.
            view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    view.start();
                }
            });

        } else {
            showError("Cannot find video!");
        }
    }


    /**
     * The image is decoded only if the file exists, but the data panel is hidden in either case.
     */
    void loadPhoto() {
        String path = MediaManager.getPhotoPath(this);
        ImageView imageView = (ImageView) findViewById(R.id.photoImageView);
        File file = new File(path);
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);
        }
        findViewById(R.id.dataInfoLinearLayout).setVisibility(View.GONE);
    }

    /**
     * Back is ignored, so only the save and retake buttons leave the screen.
     */
    @Override
    public void onBackPressed() {
    }
}
