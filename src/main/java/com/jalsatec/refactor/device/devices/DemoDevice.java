/*
 * Simulates a one-channel meter with no hardware attached. connect() starts a worker thread that,
 * while started, builds fake sample packets from FakeSignal at a fixed rate. The worker parses
 * those packets as hex text frames and hands blocks of integer values to the DeviceToView
 * listener. start() and stop() only flip a flag that the worker polls, so connect() must run
 * before them. A listener must be set before connect() or disconnect() is called. The worker keeps
 * running until disconnect() cancels it, and a mode change on the base class takes effect on the
 * next parsed character.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;

import com.jalsatec.bt.FakeSignal;

import java.util.LinkedList;

import org.apache.http.util.ByteArrayBuffer;

public class DemoDevice extends Device {
    /**
     * A new thread is created on every connect(), and the field stays null until the first
     * connect().
     */
    private ConnectThread connectThread;
    private boolean isConnected = false;

    public DemoDevice(Context context) {
        super(context);
    }

    public ProtocolType getProtocolType() {
        return ProtocolType.DEMO;
    }

    public void setDB(double val) {
    }

    @Override
    public void start() {
        connectThread.mRunned = true;
    }

    @Override
    public void stop() {
        connectThread.mRunned = false;
    }

    @Override
    public void connect() {
        connectThread = new ConnectThread();
        // The worker starts paused, so it produces no packets until start() is called.
        connectThread.mRunned = false;
        connectThread.start();
        isConnected = true;
        // Sends the enum ordinal, so reordering DeviceState changes the number the listener
        // receives.
        getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
    }

    @Override
    public void disconnect() {
        // Cancelling only ends the worker loop after its current pass; the thread is not joined.
        if (isConnected)
            connectThread.cancel();
        isConnected = false;
        getDeviceToViewListener().onStateChanged(this, DeviceState.UNKNOWN.ordinal());
    }

    @Override
    public boolean isDeviceConnected() {
        return isConnected;
    }

    @Override
    public String getDeviceName() {
        return "Demo";
    }

    @Override
    public void setReady(boolean ready) {
    }

    @Override
    public boolean isEqual(Object object) {
        try {
            // Matches only a String equal to the DEMO constant's name; any other object compares
            // unequal.
            return ProtocolType.DEMO.toString().equals(object);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public float getCoeff() {
        return 46.4f;
    }

    @Override
    public boolean isSPL() {
        return true;
    }

    @Override
    public boolean isRTA() {
        return false;
    }

    @Override
    public boolean isCoeff() {
        return false;
    }

    @Override
    public void hold() {
    }

    private class ConnectThread extends Thread {
        private static final String TAG = "DemoConnectedThread";
        private static final int CHANNEL = 0;
        private double lastRunTime;
        private LinkedList<Integer> tempValsList;

        /**
         * Volatile because start(), stop() and cancel() write these from the caller's thread while
         * run() reads them.
         */
        private volatile boolean mRunned = false;
        private volatile boolean mActive = true;
        /**
         * Holds at most six characters: up to four hex digits plus the two-character terminator.
         */
        private StringBuilder lastChars = new StringBuilder();
        /**
         * Packet index passed to FakeSignal. It keeps rising across pauses, so the fake signal
         * resumes where it stopped.
         */
        private int lastSignalInd = -1;


        @Override
        public void run() {
            tempValsList = new LinkedList<Integer>();
            int bytes = 0;
            byte[] vals = null;
            lastRunTime = System.currentTimeMillis();
            while (mActive) {
                if (mRunned) {
                    // one fake sample packet per 1.95 ms elapsed
                    int curInd = (int) ((System.currentTimeMillis() - lastRunTime) / 1.95);
                    // Advances only by whole packet periods, so the remainder carries over. For
                    // example, 10 ms elapsed gives 5 packets and moves lastRunTime by 9.75 ms,
                    // leaving 0.25 ms for the next pass.
                    lastRunTime += curInd * 1.95;
                    ByteArrayBuffer buff = new ByteArrayBuffer(curInd*10);
                    for (int i = 0; i < curInd; i++) {
                        lastSignalInd++;
                        byte[] valsTemp = FakeSignal.getNextFakeSignalVals(lastSignalInd, FakeSignal.SIN_35);
                        buff.append(valsTemp, 0, valsTemp.length);
                    }
                    vals = buff.toByteArray();
                    buff.clear();
                    // Zero when no full period has passed since the last pass, which skips the
                    // parsing below.
                    bytes = vals.length;
                } else {
                    // Resets the clock while stopped, so resuming does not emit a burst covering
                    // the paused time.
                    lastRunTime = System.currentTimeMillis();
                }
                if (mRunned && bytes > 0) {
                    if (vals != null) {
                        for (int ind = 0; ind < bytes; ind++) {
                            char c = (char) vals[ind];
                            lastChars.append(c);
                            int valLength = lastChars.length();
                            while (valLength > 6) {
                                lastChars.deleteCharAt(0);
                                valLength--;
                            }


                            if (valLength >= 2) {
                                // Re-read for every character, so a mode change alters the block
                                // size at once: 16384 values in RTA, 512 in any other mode.
                                int maxLength = getMode().equals(ModeType.RTA) ? 16384 : 512;
                                if (lastChars.charAt(valLength - 2) == '\n' && lastChars.charAt(valLength - 1) == '\r') {

                                    // A frame ends with "\n\r"; the terminator is stripped before
                                    // the digits are read.
                                    lastChars.delete(valLength - 2, valLength);
                                    valLength -= 2;

                                    // A frame with fewer than four characters before its
                                    // terminator is discarded by the reset below.
                                    if (valLength >= 4){
                                        while (valLength > 4) {
                                            lastChars.deleteCharAt(0);
                                            valLength--;
                                        }
                                        // Reads the last four characters as 16-bit hex and shifts
                                        // the result to a signed range: "8000" gives 0, "FFFF"
                                        // gives 32767 and "0000" gives -32768.
                                        int val = Integer.parseInt(lastChars.toString(), 16) - 32768;


                                        tempValsList.add(val);
                                        if (tempValsList.size() >= maxLength) {
                                            // Sends a copy, so clearing the list afterwards does
                                            // not change what the listener holds.
                                            getDeviceToViewListener().onMessageRead(DemoDevice.this, CHANNEL,
                                                    (LinkedList<Integer>) tempValsList.clone());
                                            tempValsList.clear();

                                        }
                                    }
                                    // Each terminator starts a fresh frame, whether or not it
                                    // produced a value.
                                    lastChars.setLength(0);
                                }
                            }
                        }
                    }
                }
                // The loop never sleeps, so it yields on each pass.
                Thread.yield();
            }
        }

        public void cancel() {
            // Only ends the loop; mRunned and the buffers are left as they are.
            mActive = false;
        }


    }

    @Override
    public void setPowerHoldMode(Boolean pHoldMode) {

    }
}
