package com.ti.cc3x.android.utils;

// Stand-in for TI's CC3x screen helper.

import android.content.Context;
import android.content.res.Configuration;

public class CCX300Utils {

    private CCX300Utils() {
    }

    /**
     * True when the screen is of the extra-large size class.
     */
    public static boolean isScreenXLarge(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
