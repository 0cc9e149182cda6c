/*
 * Runs a thread with its own Looper that owns a Libusb instance and carries out USB commands sent
 * as messages. The constructor starts the thread at once; run initializes the library, connects
 * three ActivityMain pipe pairs, creates the handler and then releases a latch. Callers get the
 * handler through getHandler, which waits on that latch, and post CMD_ codes to it. Replies go to
 * UIHandler as SIG_ codes. device and usbfd must be set before CMD_USB_OPEN, and the public result
 * fields are written on this thread.
 */
package com.jalsatec.processing;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsatec.ActivityMain;
import com.jalsatec.bt.Libusb;

import java.util.concurrent.CountDownLatch;

public class LoopingThread extends Thread {

    private static final String tag = "LoopingThread";
    public UsbDevice device;
    private Handler handler;

    private Libusb mUsb;

    private CountDownLatch syncLatch = new CountDownLatch(1);

    /**
     * -1 stands for not done or failed; commands proceed only while the results they depend on are
     * at least 0.
     */
    public int LibInitResult = -1;
    public long UsbOpenResult = -1;
    public int UsbAudioStartResult = -1;

    public int usbfd = -1;

    public Handler UIHandler = null;

    private short[] arr = new short[128000];
    private short[] file = new short[160000];

    private byte[] shortToByteArray(short n) {
        byte[] ret = new byte[2];
        ret[0] = (byte) (n & 0xff);
        ret[1] = (byte) (n >>> 8 & 0xff);
        return ret;
    }



    /**
     * Starting here means run may send replies before the caller sets UIHandler, and any reply
     * sent while it is null is dropped.
     */
    public LoopingThread() {
        start();
    }


    /**
     * CMD_ values are the message codes the handler accepts; SIG_ values are the codes sent to
     * UIHandler, with failures negative.
     */
    public final int CMD_USB_OPEN = 100;
    public final int CMD_TEST = 101;
    public final int CMD_QUIT = 102;
    public final int CMD_USB_AUDIO_START = 103;
    public final int CMD_USB_AUDIO_STOP = 104;
    public final int SIG_CMD_USB_OPEN_OK = 200;
    public final int SIG_CMD_TEST_OK = 202;
    public final int SIG_CMD_QUIT_OK = 203;
    public final int SIG_CMD_USB_AUDIO_START_OK = 204;
    public final int SIG_CMD_USB_AUDIO_STOP_OK = 205;
    public final int SIG_CMD_FILE_WRITE = 206;
    public final int SIG_CMD_EXCEPTION = 207;
    public final int SIG_CMD_2 = 210;
    public final int SIG_CMD_USB_OPEN_FAILED = -100;
    public final int SIG_CMD_USB_AUDIO_START_FAILED = -101;
    public final int SIG_CMD_USB_AUDIO_STOP_FAILED = -102;

    public void run() {

        try {
            mUsb = new Libusb();
            // A negative result makes CMD_USB_OPEN fail and skips the library exit on quit.
            LibInitResult = mUsb.init(null);

            // An exception here or in init skips the looper entirely: the catch reports
            // SIG_CMD_EXCEPTION and the thread ends.
            ActivityMain.pipein.connect(ActivityMain.pipeout);
            ActivityMain.pipein2.connect(ActivityMain.pipeout2);
            ActivityMain.cmdpipein.connect(ActivityMain.cmdpipeout);

            // Must come before the Handler is built, because a Handler made without a looper binds
            // to the current thread's looper.
            Looper.prepare();

            handler = new Handler() {

                public void handleMessage(Message msg) {
                    // Test only acknowledges, and is checked apart from the chain below.
                    if (msg.what == CMD_TEST) {
                        UISendMsg(SIG_CMD_TEST_OK, 0, 0);
                    }
                    ;

                    // The reply is sent before shutdown; quitting the looper makes Looper.loop
                    // return and run finish.
                    if (msg.what == CMD_QUIT) {
                        UISendMsg(SIG_CMD_QUIT_OK, 0, 0);
                        if (LibInitResult >= 0) {

                            mUsb.exit();

                        }
                        Looper.myLooper().quit();
                    } else if (msg.what == CMD_USB_OPEN) {

                        if (LibInitResult >= 0) {
                            // Uses the device's vendor and product IDs, the stored file descriptor
                            // and the message's arg1.
                            UsbOpenResult = mUsb.open(device.getVendorId(), device.getProductId(), 0, usbfd, msg.arg1);
                        } else {
                            UsbOpenResult = -1;
                        }
                        if (UsbOpenResult >= 0) {

                            UISendMsg(SIG_CMD_USB_OPEN_OK, 0, 0);
                        } else {
                            UISendMsg(SIG_CMD_USB_OPEN_FAILED, 0, 0);
                        }
                    } else if (msg.what == CMD_USB_AUDIO_START) {

                        // Sent before the event loop begins. While handleEvents blocks, this
                        // thread handles no other message, so a queued stop or quit waits until it
                        // returns; afterwards the stop reply is sent whatever the result, and the
                        // result is kept as 0 or -1.
                        UISendMsg(SIG_CMD_USB_AUDIO_START_OK, 0, 0);

                        if ((LibInitResult >= 0) && (UsbOpenResult >= 0)) {
                            System.currentTimeMillis();
                            // blocks while audio events are handled
                            long result = mUsb.handleEvents(ActivityMain.pipeout, ActivityMain.pipeout2, ActivityMain.cmdpipein, 1);

                            if (result < 0) {
                                UsbAudioStartResult = -1;
                            } else {
                                UsbAudioStartResult = 0;

                            }
                            UISendMsg(SIG_CMD_USB_AUDIO_STOP_OK, 0, 0);
                        } else {
                            UISendMsg(SIG_CMD_USB_AUDIO_START_FAILED, 0, 0);
                        }


                    } else if (msg.what == CMD_USB_AUDIO_STOP) {
                        // Only acknowledges; it does not end a running handleEvents call.
                        UISendMsg(SIG_CMD_USB_AUDIO_STOP_OK, 0, 0);
                    }

                }
            };

            // Releases getHandler callers once the handler exists. If run throws before this
            // point, the catch below releases them instead, and getHandler returns null.
            syncLatch.countDown();
            Looper.loop();

        } catch (Exception e) {

            UISendMsg(SIG_CMD_EXCEPTION, 0, 0);
            syncLatch.countDown();

        }
        ;

    }

    /**
     * Returns null if run failed before the handler existed, or if the wait is interrupted.
     */
    public Handler getHandler() {
        try {
            // Once the latch reaches zero, this and later calls return at once.
            syncLatch.await();
            return handler;
        } catch (Exception e) {
            return null;
        }
    }

    public Libusb getLib() {
        return mUsb;
    }

    private void UISendMsg(int what, int arg1, int arg2) {

        // With no UI handler set, the message is discarded.
        if (UIHandler != null) {
            Message msg = UIHandler.obtainMessage(what, arg1, arg2);
            UIHandler.sendMessage(msg);
        }
    }
}
