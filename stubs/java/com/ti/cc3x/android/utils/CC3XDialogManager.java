package com.ti.cc3x.android.utils;

// Stand-in for TI's CC3x dialog helper: shows the outcome of a SmartConfig run in an alert.

import android.app.AlertDialog;
import android.content.Context;

public class CC3XDialogManager {

    private final Context context;

    public CC3XDialogManager(Context context) {
        this.context = context;
    }

    /**
     * Shows an alert with OK for a SmartConfig outcome: 6 success, 7 failure, 8 timeout. Other
     * codes show nothing.
     */
    public void showCustomAlertDialog(int code) {
        String message;
        switch (code) {
            case 6:
                message = "The device is configured and connected to the network.";
                break;
            case 7:
                message = "Configuring the device failed.";
                break;
            case 8:
                message = "Configuring the device timed out: no device answered.";
                break;
            default:
                return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
