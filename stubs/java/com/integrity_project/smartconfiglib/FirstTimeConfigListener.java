package com.integrity_project.smartconfiglib;

// Stand-in for the SmartConfig library's listener: receives the outcome of a Wi-Fi provisioning run.

public interface FirstTimeConfigListener {

    enum FtcEvent {
        FTC_SUCCESS,
        FTC_ERROR,
        FTC_TIMEOUT
    }

    void onFirstTimeConfigEvent(FtcEvent event, Exception error);
}
