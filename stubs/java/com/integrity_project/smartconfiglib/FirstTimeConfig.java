package com.integrity_project.smartconfiglib;

// Stand-in for the SmartConfig library: provisions no Wi-Fi module, since no machine here has one.

import java.util.concurrent.TimeoutException;

public class FirstTimeConfig {

    /** How long a transmission waits for a module before it reports FTC_TIMEOUT. */
    private static final long TIMEOUT_MS = 5000;

    private final FirstTimeConfigListener listener;
    private final String ssid;
    private Thread worker = null;
    private volatile boolean transmitting = false;

    public FirstTimeConfig(FirstTimeConfigListener listener, String pass, String key, String gateway,
            String ssid) {
        this.listener = listener;
        this.ssid = ssid;
    }

    /**
     * Starts a transmission on a background thread. Without an SSID it reports FTC_ERROR at once;
     * otherwise, as no module ever answers, it reports FTC_TIMEOUT after TIMEOUT_MS, unless
     * stopTransmitting comes first. A second call while transmitting does nothing.
     */
    public synchronized void transmitSettings() {
        if (transmitting) {
            return;
        }
        transmitting = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ssid == null || ssid.length() == 0) {
                    report(FirstTimeConfigListener.FtcEvent.FTC_ERROR,
                            new IllegalStateException("No Wi-Fi network to send"));
                    return;
                }
                try {
                    Thread.sleep(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                report(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT,
                        new TimeoutException("No module answered"));
            }
        }, "FirstTimeConfig");
        worker.start();
    }

    /**
     * Stops the transmission; no event is reported after it. Harmless when nothing is sent.
     */
    public synchronized void stopTransmitting() {
        transmitting = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void report(FirstTimeConfigListener.FtcEvent event, Exception error) {
        synchronized (this) {
            if (!transmitting) {
                return;
            }
            transmitting = false;
            worker = null;
        }
        if (listener != null) {
            listener.onFirstTimeConfigEvent(event, error);
        }
    }
}
