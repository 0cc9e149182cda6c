package com.jalsatec.refactor.base;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalsatec.camera.BaseActivity;

/**
 * Base of the settings screens: shows the up arrow in the action bar, and gives a progress dialog
 * and error alerts that may be asked for from any thread; the work is done on the main thread.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows a modal progress dialog with the message, or changes the message of the one showing.
     */
    public void showActivityIndicatorDialog(String message) {
        showProgressDialog(message, false);
    }

    /**
     * Same as showActivityIndicatorDialog, but the back key closes the dialog.
     */
    public void showActivityIndicatorDialogCancelable(String message) {
        showProgressDialog(message, true);
    }

    /**
     * Closes the progress dialog; does nothing when none is showing.
     */
    public void hideActivityIndicatorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = BaseActivity.dismissProgressDialog(mProgressDialog);
            }
        });
    }

    /**
     * Shows the message in an alert with an OK button.
     */
    public void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BasePreferenceActivity.this);
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing would leak the activity's window.
        mProgressDialog = BaseActivity.dismissProgressDialog(mProgressDialog);
        super.onDestroy();
    }

    private void showProgressDialog(final String message, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = BaseActivity.showProgressDialog(BasePreferenceActivity.this, mProgressDialog, message, cancelable);
            }
        });
    }
}
