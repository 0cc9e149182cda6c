package com.jalsatec.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens the video file named in the "filename" extra in an external player, then closes at once.
 */
public class ClickActivity extends Activity {

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String filename = extras.getString("filename");

        File galleryZamersFile = new File(filename);
        if (galleryZamersFile.exists() ) {
            try {
                // The file goes to the player as a content Uri of the app's file provider, with
                // read access granted. A failure to start the player is ignored.
                Uri path = FileProvider.getUriForFile(this, "com.jalsatec.fileprovider", galleryZamersFile);
                Intent intent = new Intent(Intent.ACTION_VIEW, path);
                intent.setDataAndType(path, "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("android.intent.extra.finishOnCompletion", false);
                startActivity(intent);
            } catch (Exception exc) {

            }

        }
        finish();
    }
}
