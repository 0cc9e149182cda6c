/*
 * Base for USB meters that reach audio through the shared USBManager singleton. connect() asks the
 * manager to open the device, and its callback starts a paused ConnectThread on pipein, plus a
 * second one on pipein2 when there is more than one channel. start() and stop() flip the threads'
 * runned flags. Each thread first runs its queued commands, then reads 2 * blockSize bytes from
 * its pipe, decodes them as 16-bit little-endian samples and hands blockSize-sample lists to the
 * listener under its channel number. The class also keeps a list of candidate UsbDevice objects
 * with a forward-only cursor.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.jalsatec.refactor.device.listener.OnUSBDeviceOpen;
import com.jalsatec.refactor.device.protocol.USBManager;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class USBDevice extends Device
{
    public static final int LIB_MODE_16KHZ_TO_512HZ_MONO = 1;
    public static final int LIB_MODE_16KHZ_TO_512HZ_STEREO = 2;
    public static final int LIB_MODE_44KHZ_TO_44KHZ_MONO = 3;

    /**
     * Candidate devices and the index of the one in use; only nextUsbDevice moves the index, and
     * only forward.
     */
    private ArrayList<UsbDevice> usbDevices;
    private int currentUsbDevice = 0;

    protected USBManager usbManager;

    /**
     * Reader threads for channel 0 and channel 1. Both stay null until the manager reports the
     * device opened, and the second exists only for multi-channel devices.
     */
    private ConnectThread connectThread;
    private ConnectThread secondConnectThread;

    public abstract int getProductID();
    public abstract int getVendorID();

    protected USBDevice(Context context) {
        super(context);
        this.usbManager = USBManager.getInstance(context);
        usbDevices = new ArrayList<>();
    }

    /**
     * RTA wins over channel count, so a two-channel RTA device still gets
     * LIB_MODE_44KHZ_TO_44KHZ_MONO.
     */
    public int getLibMode() {
        if (isRTA()) return LIB_MODE_44KHZ_TO_44KHZ_MONO;
        else if (getChannelCount() > 1) return LIB_MODE_16KHZ_TO_512HZ_STEREO;
        else return LIB_MODE_16KHZ_TO_512HZ_MONO;
    }

    public ArrayList<UsbDevice> getUsbDevices() {
        return usbDevices;
    }

    public void addUsbDevice(UsbDevice device) {
        usbDevices.add(device);
    }

    public UsbDevice getCurrentDevice() {
        // Returns null instead of throwing when the list is empty or the cursor has run past its
        // end.
        if (usbDevices.size() > currentUsbDevice) return usbDevices.get(currentUsbDevice);
        return null;
    }

    public UsbDevice nextUsbDevice() throws IndexOutOfBoundsException {
        // An empty list gives null without moving the cursor. Otherwise the cursor advances first:
        // with two devices the first call returns index 1, and the second throws with the cursor
        // left at 2, after which getCurrentDevice returns null.
        if (usbDevices.size() == 0) return null;

        currentUsbDevice++;
        if (usbDevices.size() <= currentUsbDevice) throw new IndexOutOfBoundsException();
        return usbDevices.get(currentUsbDevice);
    }

    @Override
    public boolean isEqual(Object value) {
        // Expects an int array holding vendor ID then product ID. Any other type, null, or an
        // array shorter than two ends in the catch and counts as not equal.
        try {
            int[] tmp =(int[]) value;
            return tmp[0] == getVendorID() && tmp[1] == getProductID();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDeviceConnected() {
        // True only when the manager's current device is of exactly this runtime class (a subclass
        // does not match) and the manager reports it open.
        return usbManager.getCurrentDevice().getClass() == this.getClass() && usbManager.isDeviceOpened();
    }

    @Override
    public void start() {
        // Threads that connect() has not created yet are skipped; they start paused anyway.
        if (connectThread != null) connectThread.runned = true;
        if (secondConnectThread != null) secondConnectThread.runned = true;
        usbManager.startAudio();
    }

    @Override
    public void stop() {
        if (connectThread != null) {
            connectThread.runned = false;
            // STOP is only queued here; the thread's own loop handles it and writes to the shared
            // command pipe.
            connectThread.writeCommand(Device.Command.STOP);
        }
        if (secondConnectThread != null) {
            secondConnectThread.runned = false;
            secondConnectThread.writeCommand(Device.Command.STOP);
        }
        usbManager.stopAudio();
    }

    @Override
    public void setReady(boolean ready) {
        // Only the first reader thread is touched, and mReady becomes true whatever value is
        // passed.
        if (connectThread != null) connectThread.mReady = true;
    }

    @Override
    public void hold() {}

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.USB;
    }

    @Override
    public void connect() {
        // The threads are built only once the manager reports the device opened. They take
        // USBManager's static pipe fields as they are at that moment, and both share cmdpipeout.
        usbManager.openDevice(new OnUSBDeviceOpen() {
            @Override
            public void onUSBDeviceOpened() {
                connectThread = new ConnectThread(USBDevice.this, USBManager.pipein, USBManager.pipeout, USBManager.cmdpipeout, 0);
                connectThread.runned = false;
                connectThread.start();
                if (getChannelCount() > 1) {
                    secondConnectThread = new ConnectThread(USBDevice.this, USBManager.pipein2, USBManager.pipeout2, USBManager.cmdpipeout, 1);
                    secondConnectThread.runned = false;
                    secondConnectThread.start();
                }
                // The listener hears CONNECTED only after the reader threads are running.
                getDeviceToViewListener().onStateChanged(USBDevice.this, DeviceState.CONNECTED.ordinal());
            }
        });
    }

    @Override
    public void disconnect() {
        // The first thread gets a queued STOP and a 200 ms wait on the calling thread before its
        // loop ends; the second thread's loop is ended directly, with no STOP queued.
        if (connectThread != null) connectThread.stopThread();
        if (secondConnectThread != null) secondConnectThread.active = false;
        usbManager.closeDevice();
    }

    public int getInterfaceNum() {
        // Interface 15 for SPL and BASSRIDE, 9 for RTA, and -1 for any other mode.
        if (getMode().equals(ModeType.SPL) || getMode().equals(Device.ModeType.BASSRIDE)) return 15;
        if (getMode().equals(Device.ModeType.RTA)) return 9;
        return -1;
    }


    /**
     * Polling reader for one pipe: each pass of run() handles every queued command, then, while
     * runned is set, reads and decodes one block pair and emits it under channelNumber.
     */
    protected class ConnectThread extends Thread {
        private String TAG = "ConnectedThread ";

        /**
         * Other threads fill this queue through writeCommand, and only run() drains it, so command
         * handling stays on this thread.
         */
        private ConcurrentLinkedQueue<Integer> mCurrentCommand = new ConcurrentLinkedQueue<Integer>();

        private PipedInputStream pipeIn;
        private PipedOutputStream pipeOut;
        private PipedOutputStream cmdPipeOut;

        private int channelNumber;

        /**
         * When active goes false, run() ends; runned gates reading and decoding; mReady is cleared
         * after every emitted block but is not read in this class.
         */
        public volatile boolean active = true;
        public volatile boolean runned = false;
        public volatile boolean mReady = true;

        private Device device;

        protected ConnectThread(Device device, PipedInputStream pipeIn, PipedOutputStream pipeOut, PipedOutputStream cmdPipeOut, int channelNumber) {
            this.device = device;
            this.pipeIn = pipeIn;
            this.pipeOut = pipeOut;
            this.channelNumber = channelNumber;
            this.cmdPipeOut = cmdPipeOut;
            TAG += Integer.toString(channelNumber);
        }

        /**
         * Reads fill this buffer from offset 0, so 2 * blockSize has to fit in its 512 KiB. A
         * larger request makes the read throw, and ReadPipeToArr swallows the error and returns 0.
         */
        private byte pipedata[] = new byte[512 * 1024];

        @Override
        public void run() {
            int plen = 0;
            int nbuffs = 0;
            byte msg[] = null;

            // The block size is read once at thread start, so a later change on the device does
            // not reach this thread.
            int blockSize = device.getBlockSize();

            while (active) {

                // Commands are handled even while paused, which is how a queued start resumes
                // reading.
                while (!mCurrentCommand.isEmpty()) {
                    int code = mCurrentCommand.poll();
                    write(Device.getCommandByCode(code));
                }
                if (runned) {
                    try {
                        int sz = pipeIn.available();

                        if(sz < 0) break;
                        // The read waits until a full pair of blocks is buffered: with blockSize
                        // 512 it needs 1024 bytes, which decode to exactly 512 samples and one
                        // message.
                        if (sz >= blockSize * 2) {
                            plen = ReadPipeToArr(pipeIn, pipedata, blockSize * 2);
                        }

                        if (plen > 0) {
                            // Moving plen into nbuffs and zeroing it ensures each read is decoded
                            // only once. msg always points at the shared pipedata buffer.
                            nbuffs = plen;
                            plen = 0;
                            msg = pipedata;
                        }
                    } catch (Exception e) {

                    }

                }
                if (runned && nbuffs > 0 && msg != null) {
                    LinkedList<Integer> message = new LinkedList<>();

                    // Samples are 16-bit little-endian
                    for (int i = 0; i < nbuffs; i += 2) {
                        int byte1 = msg[i];
                        int byte2 = msg[i + 1];
                        // Only the low byte is made unsigned and the high byte keeps its sign, so
                        // the result is signed 16-bit: bytes 0x00,0xFF give 0 + (-1 << 8) = -256,
                        // and 0xFF,0x7F give 255 + 32512 = 32767.
                        if (byte1 < 0) byte1 += 256;
                        int r = byte1 + (byte2 << 8);
                        message.add(r);
                        if (message.size() >= blockSize) {
                            // The list is cloned because it is cleared and refilled right after.
                            // With nbuffs = 2 * blockSize this fires once per read.
                            device.getDeviceToViewListener().onMessageRead(device, channelNumber, (LinkedList<Integer>) message.clone());
                            message.clear();
                            mReady = false;
                        }
                    }
                    nbuffs = 0;
                }
                // The loop never blocks, so yield only hands over the CPU briefly between polls.
                Thread.yield();
            }
            active = false;
        }

        /**
         * Handles a command taken from the command queue.
         * @param buffer The command bytes
         */
         private void write(byte[] buffer) {
            // Commands are compared as text, so only bytes that read "start" or "stop" have any
            // effect.
            String msg = new String(buffer);
            if (msg.equals("start")) {
                runned = true;
                try {
                    // On start, unless USBManager reports lib receive, bytes already waiting in
                    // the pipe are skipped so decoding begins with fresh data.
                    if (!USBManager.getIsLibReceive()) pipeIn.skip(pipeIn.available());
                }catch (Exception e) {}
            }
            if (msg.equals("stop")) {
                runned = false;
                try {
                    // Stop writes the value 10 to the command pipe shared by both threads, so a
                    // two-channel stop writes it twice.
                    cmdPipeOut.write(10);
                }catch (Exception e) {}
            }
        }

        public void stopThread() {
            writeCommand(Command.STOP);
            try {
                // The sleep gives run() time to handle the STOP before active is cleared. An
                // interrupt cuts the wait short but still ends the loop.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            active = false;
        }

        /**
         * With a positive count it makes one read call and returns numbytes whenever that read
         * succeeds, not read's own count; run() calls it only once available() has reached the
         * count. With zero or less it copies byte by byte while data is available and returns the
         * number copied. Errors and end of stream return 0.
         */
        private int ReadPipeToArr(PipedInputStream pipe, byte[] buffer, int numbytes) {
            int idata = 0;
            if (numbytes > 0) {
                try {
                    int nbytes = pipe.read(buffer, 0, numbytes);
                    if (nbytes >= 0) return numbytes;
                } catch (Exception e) {
                }
            } else {
                try {
                    while (pipe.available() > 0) {
                        int val = pipe.read();
                        if (val < 0) break;
                        buffer[idata] = (byte) (val);
                        idata++;
                    }
                } catch (Exception e) {
                }
            }
            return idata;
        }

        public void writeCommand(final Command command) {
            // Callable from any thread; the command runs on this thread's next pass of run().
            mCurrentCommand.add(command.ordinal());
        }
    }
}
