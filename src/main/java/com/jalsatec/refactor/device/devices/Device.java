/*
 * Abstract base for every meter source. Subclasses supply connection handling, naming and
 * capability answers. The base loads an amplitude correction table during construction, holds the
 * listener that receives data and state, and keeps the current measurement mode. The mode drives
 * the sizing getters (buffer length, sample size, sleep time, block size, work rate and frequency
 * step), so callers should read those values after setMode. Subclasses choose the correction file
 * by overriding getCorrectionsStream.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.util.PowerCalculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

public abstract class Device {

    /**
     * Holds one correction per line of the corrections file, in file order. It stays {0} if
     * reading the file fails with an IOException.
     */
    private float[] ampCorrectionsByFreq = {0};

    protected PowerCalculator p_Calc;

    protected Context context;

    private DeviceToView deviceToViewListener;

    private ModeType mode = ModeType.SPL;

    // arg1 == 1 marks the device as ready
    public Handler mReadyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            boolean ready = message.arg1 == 1;
            setReady(ready);
        }
    };


    public abstract ProtocolType getProtocolType();

    public abstract void start();

    public abstract void setDB(double val);

    public abstract void stop();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isDeviceConnected();

    public abstract String getDeviceName();

    public abstract void setReady(boolean ready);

    public abstract boolean isEqual(Object val);

    public abstract int getChannelCount();

    public abstract float getCoeff();

    public abstract boolean isSPL();

    public abstract boolean isRTA();

    public abstract boolean isCoeff();

    public abstract void hold();

    public void setPowerHoldMode(Boolean  val) {
    }

    public Device(Context context) {
        this.context = context;
        // Calls the overridable getCorrectionsStream before any subclass fields are initialised,
        // so overrides must not depend on those fields.
        initCorrections(context);
        p_Calc = new PowerCalculator();
    }

    private void initCorrections(Context context) {
        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(getCorrectionsStream(context)));
            String line;
            String[] splittedLine;
            LinkedList<Float> templist = new LinkedList<Float>();
            while ((line = bReader.readLine()) != null) {
                // Keeps only the first space-separated token of each line: "1.5 20" yields 1.5.
                splittedLine = line.split(" ");
                templist.add(Float.valueOf(splittedLine[0]));
            }

            // Copies the list into an array sized to the number of lines read.
            ampCorrectionsByFreq = new float[templist.size()];
            int i = -1;
            for (float val : templist) {
                i++;
                ampCorrectionsByFreq[i] = val;
            }
            bReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public PowerCalculator getP_Calc() {
        return p_Calc;
    }

    public int getBufferLength() {
        switch (getMode()) {
            case SPL:
                return 256;
            case BASSRIDE:
                return 128;
            case RTA:
                return 8192;
            case PWR:
                // No buffer in PWR mode.
                return 0;
        }
        return 0;
    }

    public int getSampleSize() {
        // 44100 Hz samples of one block's time: a second in SPL, half a second in bass ride.
        if (getMode() == ModeType.SPL)
            return 44100;
        else if (getMode() == ModeType.BASSRIDE)
            return 22050;
        else if (getMode() == ModeType.RTA)
            return 16384;
        return 16384;
    }

    public int getSleepTime() {
        if (getMode() == ModeType.SPL || getMode() == ModeType.BASSRIDE)
            return 0;
        else if (getMode() == ModeType.RTA)
            return 333;
        return 333;
    }

    public InputStream getCorrectionsStream(Context context) {
        try {
            return context.getAssets().open("default.txt");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the array itself, so a change made by one caller is seen by every other reader.
     */
    public float[] getCorrections() {
        return ampCorrectionsByFreq;
    }

    public int getBlockSize() {
        if (getMode().equals(ModeType.SPL))
            return 512;
        else if (getMode().equals(ModeType.BASSRIDE))
            return 256;
        else if (getMode().equals(ModeType.RTA))
            return 16384;
        else if (getMode().equals(ModeType.PWR))
            return 16384;
        // Returned only when the mode matches none of the cases above.
        return -1;
    }

    public int getWorkRate() {
        if (getMode().equals(ModeType.BASSRIDE))
            return 512;
        else if (getMode().equals(ModeType.SPL))
            return 512;
        else if (getMode().equals(ModeType.RTA))
            return 44100;
        else if (getMode().equals(ModeType.PWR))
            return 30000;
        return -1;
    }

    public float getFreqStep() {
        // For example, SPL gives 512/512 = 1.0, BASSRIDE gives 512/256 = 2.0 and RTA gives
        // 44100/16384 ≈ 2.69.
        return (float) getWorkRate() / (float) getBlockSize();
    }

    public ModeType getMode() {
        return mode;
    }

    public void setMode(ModeType mode) {
        this.mode = mode;
    }

    public DeviceToView getDeviceToViewListener() {
        return deviceToViewListener;
    }

    public void setDeviceToViewListener(DeviceToView deviceToViewListener) {
        this.deviceToViewListener = deviceToViewListener;
    }

    public enum ProtocolType { USB, DEMO, BT, BUILTIN, LAN }

    public enum ModeType { SPL, BASSRIDE, RTA, PWR }

    public enum Command { NONE, START, STOP }

    /**
     * DemoDevice reports these states by ordinal, so their order is part of what listeners
     * receive.
     */
    public enum DeviceState { UNKNOWN, FAILED, CONNECTING, CONNECTED }

    /**
     * Code 1 gives the bytes of "start", code 2 gives "stop", and any other code gives an empty
     * array. The text is encoded in the platform default charset.
     */
    public static byte[] getCommandByCode(int code) {
        byte[] code_ = new byte[]{};
        switch (code) {
            case 1:
                code_ = "start".getBytes();
                break;
            case 2:
                code_ = "stop".getBytes();
                break;
        }
        return code_;
    }

    public boolean isShowWA() {
        boolean showWA = false;
        try {

            // The cast throws ClassCastException for any device that is not a LanDevice. The catch
            // below turns that, or any failure reading the ports, into false.
            DevInfo devInfo = ((LanDevice) this).getDevInfo();
            // True when any of the four ports reads "3", ignoring case.
            boolean hasPowerPort = devInfo.getPort1().equalsIgnoreCase("3") ||
                    devInfo.getPort2().equalsIgnoreCase("3") ||
                    devInfo.getPort3().equalsIgnoreCase("3") ||
                    devInfo.getPort4().equalsIgnoreCase("3");
            if (hasPowerPort)
                showWA = true;

        } catch (Exception e) {
        }
        return showWA;
    }
}
