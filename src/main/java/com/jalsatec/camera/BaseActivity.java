package com.jalsatec.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

/**
 * Base of the app's activities: a modal progress dialog, error alerts, a wake lock and a few
 * boolean flags kept in the default SharedPreferences. The dialog methods may be called from any
 * thread; they do their work on the main thread.
 */
public class BaseActivity extends Activity {

    /**
     * Told once when an error alert closes. result is DialogInterface.BUTTON_POSITIVE when OK
     * closed it, 0 when it was cancelled or could not be shown.
     */
    public interface AlertResult {
        void OnResult(int result);
    }

    private ProgressDialog mProgressDialog = null;
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Shows a modal progress dialog with the message, or changes the message of the one showing.
     */
    public void showActivityIndicatorDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = showProgressDialog(BaseActivity.this, mProgressDialog, message, false);
            }
        });
    }

    /**
     * Closes the progress dialog; does nothing when none is showing.
     */
    public void hideActivityIndicatorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = dismissProgressDialog(mProgressDialog);
            }
        });
    }

    /**
     * Shows the dialog, made for the activity when null, with the message; on the main thread.
     * Also serves the settings screens, which are not BaseActivity.
     */
    public static ProgressDialog showProgressDialog(Activity activity, ProgressDialog dialog, String message, boolean cancelable) {
        if (activity.isFinishing()) {
            return dialog;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.setCancelable(cancelable);
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Closes the dialog if it shows; returns null for the caller to keep.
     */
    public static ProgressDialog dismissProgressDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        return null;
    }

    public void showError(String message) {
        showError(message, null);
    }

    /**
     * Shows the message in an alert with an OK button. The callback, if any, is told once when the
     * alert closes, however it closes; when the activity is finishing no alert is shown and the
     * callback is told at once.
     */
    public void showError(final String message, final AlertResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    if (result != null) {
                        result.OnResult(0);
                    }
                    return;
                }
                final int[] button = new int[] {0};
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        button[0] = which;
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (result != null) {
                            result.OnResult(button[0]);
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Keeps the CPU and screen on until unlockCPU; a second call while held does nothing.
     */
    public void lockCPU() {
        if (mWakeLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "jalsatec:BaseActivity");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }

    /**
     * Releases the wake lock taken by lockCPU; does nothing when none is held.
     */
    public void unlockCPU() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    /**
     * Stored flag; true when it was never stored.
     */
    public Boolean getBoolean(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(key, true);
    }

    public void putBoolean(String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    protected void onDestroy() {
        // A dialog left showing would leak the activity's window.
        mProgressDialog = dismissProgressDialog(mProgressDialog);
        super.onDestroy();
    }
}
