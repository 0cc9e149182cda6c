/*
 * Drives a USB audio device through native methods. connect() checks permission with the Android
 * USB service, opens the device and passes its file descriptor and raw descriptors to native
 * onConnect. start() launches a Java polling thread, then asks native code to start input on the
 * input whose label matches the mode's sample rate and channel count. The thread pulls the latest
 * native samples, splits stereo by index parity, and emits each full frame, resampled to the block
 * size, on channel 0 or 1. m_isProcessing and the list fields are shared between callers and that
 * thread.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.process.Resampler;

import java.util.LinkedList;

public abstract class USBDevice2 extends USBDeviceBase
{
    public abstract int getProductID();
    public abstract int getVendorID();

    public USBDevice2(Context context)
    {
        super(context);
    }

    //region Device
    @Override
    public int getChannelCount()
    {
        // Used by start() to build the input label it searches for.
        return 1;
    }

    @Override
    public boolean isEqual(Object value)
    {
        try
        {
            // Same test as the other USB base: an int array of vendor then product ID; anything
            // else, null, or a short array is not equal.
            int[] tmp = (int[]) value;
            return tmp[0] == getVendorID() && tmp[1] == getProductID();
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public void start()
    {
        // While a loop is running this does nothing, so a repeated start() launches neither a
        // second thread nor a second startIO.
        if (!m_isProcessing)
        {
            startLoop();
            m_isHold = false;

            // idx stays 0 when no label matches or the mode is not RTA, SPL or BASSRIDE, so native
            // input 0 is used.
            int idx = 0;
            int devid = m_device.getDeviceId();
            int ch = getChannelCount();
            if (this.getMode().equals(Device.ModeType.RTA))
            {
                String[] list = getInputs(devid);
                // Labels must match this whole text, case aside: a one-channel device in RTA mode
                // looks for "Input 16 bit 1 ch, 44100 Hz".
                String substr = String.format("Input 16 bit %d ch, 44100 Hz", ch);
                for (int i = 0; i < list.length; i++)
                {
                    if (list[i].equalsIgnoreCase(substr))
                    {
                        idx = i;
                        break;
                    }
                }
            }
            else if (this.getMode().equals(ModeType.SPL) || this.getMode().equals(Device.ModeType.BASSRIDE))
            {
                String[] list = getInputs(devid);
                String substr = String.format("Input 16 bit %d ch, 16000 Hz", ch);
                for (int i = 0; i < list.length; i++)
                {
                    if (list[i].equalsIgnoreCase(substr))
                    {
                        idx = i;
                        break;
                    }
                }
            }

            // The loop thread is already polling when native input starts, and it skips null
            // results from getLatestAudio.
            startIO(devid, idx, -1, 0, false);
        }
    }

    @Override
    public void stop()
    {
        // The loop flag is cleared before native IO stops; the thread may finish its current pass
        // after this returns.
        stopLoop();
        stopIO();
    }

    @Override
    public void connect()
    {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without the USB service, connect ends with no listener call.
        if (usbManager == null) return;

        Boolean havePermission = usbManager.hasPermission(m_device);
        // Without permission, or when opening fails, the listener is asked for permissions and no
        // native call is made.
        if (!havePermission)
        {
            this.getDeviceToViewListener().onRequestPermissions(this);
            return;
        }

        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(m_device);
        if (usbDeviceConnection == null)
        {
            this.getDeviceToViewListener().onRequestPermissions(this);
            return;
        }

        // Native results 1 and 3 mark the device connected. Result 2 reports CONNECTED to the
        // listener but leaves m_isConnected false, so isDeviceConnected stays false. Result 0 and
        // any other value close the connection and report that it cannot connect.
        switch (onConnect(m_device.getDeviceId(), usbDeviceConnection.getFileDescriptor(), usbDeviceConnection.getRawDescriptors()))
        {
            case 1:
                m_isConnected = true;
                this.getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
                break;
            case 2:
                this.getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
                break;
            case 3:
                m_isConnected = true;
                this.getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
                break;
            case 0:
            default:
                //cannot connect
                usbDeviceConnection.close();
                this.getDeviceToViewListener().onCannotConnect(this);
        }
    }

    @Override
    public void disconnect()
    {
        // Native IO is stopped only by stop(); this clears the flags, and calls native
        // onDisconnect when a device is set.
        m_isConnected = false;
        stopLoop();
        if (m_device != null)
        {
            onDisconnect(m_device.getDeviceId());
        }
    }

    @Override
    public boolean isDeviceConnected()
    {
        // True only after onConnect returned 1 or 3, until disconnect clears it.
        return m_isConnected;
    }

    @Override
    public void hold()
    {
    }

    @Override
    public void setReady(boolean ready)
    {
    }
    //endregion

    //region Local
    void startLoop()
    {
        if (!m_isProcessing)
        {
            m_isProcessing = true;

            // The channel count is read once per loop, from DeviceManager's current device rather
            // than from this object.
            int numChan = DeviceManager.getInstance(context).getCurrentDevice().getChannelCount();
            // Each loop gets fresh lists, which also ends any earlier loop still checking the
            // shared reference.
            tempValsList = new LinkedList<>();
            tempValsList2 = new LinkedList<>();
            new Thread(new Runnable()
            {
                // This loop's own lists: a stop() and a prompt start() give the next loop new ones,
                // which ends this loop even if it never saw m_isProcessing false.
                final LinkedList<Integer> tempValsList = USBDevice2.this.tempValsList, tempValsList2 = USBDevice2.this.tempValsList2;

                @Override
                public void run()
                {
                    // Frame sizes are per channel: 16384 samples in RTA, 16000 in SPL, and 8000 in
                    // any other mode such as BASSRIDE.
                    int frameSize;
                    if (getMode().equals(ModeType.RTA))
                    {
                        frameSize = 16384;
                    }
                    else if (getMode().equals(ModeType.SPL))
                    {
                        frameSize = 16000;
                    }
                    else
                    {
                        frameSize = 8000;
                    }

                    // Exits when m_isProcessing goes false or a later startLoop has replaced the
                    // shared list. It polls without sleeping.
                    while (m_isProcessing == true && USBDevice2.this.tempValsList == tempValsList)
                    {
                        short[] basemsg = getLatestAudio();
                        if (basemsg != null)
                        {
                            // Stereo samples are interleaved: odd indices belong to the second channel
                            for (int i = 0; i < basemsg.length; i++)
                            {
                                short element = basemsg[i];
                                // With numChan 1, samples at odd indices also go to the first
                                // list, so nothing reaches channel 1.
                                if (numChan == 1 || (i % 2) == 0)
                                    tempValsList.add((int) (element));
                                else
                                    tempValsList2.add((int) (element));
                                // Checked after every sample, so a frame goes out the moment it
                                // fills, even mid-chunk. In SPL mode with block size 16000 the
                                // list is sent as is; otherwise Resampler maps the 16000 samples
                                // to getBlockSize().
                                if (tempValsList.size() == frameSize)
                                {
                                    LinkedList<Integer> message;
                                    if (getBlockSize() != frameSize)
                                    {
                                        message = Resampler.simpleResample(tempValsList, frameSize, getBlockSize());
                                    }
                                    else
                                    {
                                        message = tempValsList;
                                    }

                                    // The clone must happen before clear(), because message may be
                                    // the very list that is cleared next.
                                    getDeviceToViewListener().onMessageRead(USBDevice2.this, 0, (LinkedList<Integer>) message.clone());
                                    tempValsList.clear();
                                }
                                if (tempValsList2.size() == frameSize)
                                {
                                    LinkedList<Integer> message;
                                    if (getBlockSize() != frameSize)
                                    {
                                        message = Resampler.simpleResample(tempValsList2, frameSize, getBlockSize());
                                    }
                                    else
                                    {
                                        message = tempValsList2;
                                    }
                                    // The second channel's frames go out as channel 1 under the
                                    // same size and resampling rules.
                                    getDeviceToViewListener().onMessageRead(USBDevice2.this, 1, (LinkedList<Integer>) message.clone());
                                    tempValsList2.clear();
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    void stopLoop()
    {
        // Only the flag is cleared; the thread exits at its next check, and native IO is left
        // running.
        m_isProcessing = false;
    }

    //endregion

    volatile Boolean m_isProcessing = false;
    Boolean m_isConnected = false;
    Boolean m_isHold = false;

    /**
     * Returns the status code that connect() switches on.
     */
    private native int onConnect(int deviceID, int fd, byte[] rawDescs);
    private native void onDisconnect(int deviceID);

    public native void setConfiguration(int deviceID, int configuration);
    public native int[] getIOOptionsInt(int deviceID);
    public native String[] getIOOptionsString(int deviceID);
    public native String[] getUSBAudioDeviceInfo(int deviceID);
    public native String[] getInputs(int deviceID);
    public native String[] getOutputs(int deviceID);
    public native String[] getConfigurationInfo(int deviceID);
    public native float[] getPathInfo(int deviceID, int isPlayback);

    public native void startIO(int deviceID, int inDevNo, int outDevNo, int mode, boolean isAlsaIO);
    public native void stopIO();
    public native void getIOOptions(int deviceID, int isPlayback, int option);
    public native void getIOOptionsEnd();
    public native float setVolume(int deviceID, int dir, int chan, float level);
    public native boolean setMute(int deviceID, int dir, int chan, boolean mute);
    public native int getLatencyMs();

    /**
     * The loop treats null as no new samples and polls again.
     */
    public native short[] getLatestAudio();

    /**
     * volatile so the loop thread sees when a later startLoop replaces the list; tempValsList2 is
     * replaced alongside it.
     */
    volatile LinkedList<Integer> tempValsList = null;
    LinkedList<Integer> tempValsList2 = null;
}
