/*
 * Drives a Bluetooth serial meter through a socket opened on a thread of its own. connect() opens
 * the RFCOMM socket to the address given by setAddress. On success the same thread stays in read()
 * and turns lines into sample blocks for the view listener while start() has set isRunning.
 * disconnect() clears isConnected before closing the socket, so the read loop it ends does not
 * report onDisconnect.
 */
package com.jalsatec.refactor.device.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalsatec.refactor.device.protocol.BTManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * A meter on a Bluetooth serial (SPP) link: "start" and "stop" go out, and each sample comes in as
 * four hex digits followed by "\n\r".
 */
public abstract class BTDevice extends Device {

    private String address;
    private BluetoothSocket socket;
    /**
     * volatile because the connect thread, the reader and the callers of start, stop and
     * disconnect all read and write these flags.
     */
    private volatile boolean isConnected = false;
    private volatile boolean isRunning = false;

    public BTDevice(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BT;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getRemoteDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Override
    public void connect() {
        // Connecting and reading both block, so they run on their own thread; onCannotConnect and
        // CONNECTED are reported from that thread, not the main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = getRemoteDevice().createRfcommSocketToServiceRecord(BTManager.getMyUuid());
                    socket.connect();
                } catch (Exception e) {
                    socket = null;
                    getDeviceToViewListener().onCannotConnect(BTDevice.this);
                    return;
                }
                isConnected = true;
                getDeviceToViewListener().onStateChanged(BTDevice.this, DeviceState.CONNECTED.ordinal());
                read();
            }
        }).start();
    }

    private void read() {
        LinkedList<Integer> block = new LinkedList<>();
        StringBuilder line = new StringBuilder();
        try {
            InputStream in = socket.getInputStream();
            int c;
            while ((c = in.read()) >= 0) {
                line.append((char) c);
                int len = line.length();
                // A line is complete only when its last two chars are \n then \r; until then more
                // chars are gathered.
                if (len < 2 || line.charAt(len - 2) != '\n' || line.charAt(len - 1) != '\r')
                    continue;
                // Lines shorter than six chars, and every line while not running, are dropped. The
                // four chars before the terminator are hex, so "8000" gives 32768 - 32768 = 0 and
                // "7FFF" gives -1.
                if (len >= 6 && isRunning) {
                    block.add(Integer.parseInt(line.substring(len - 6, len - 2), 16) - 32768);
                    // Blocks are 16384 samples in RTA mode and 512 otherwise; a new list is
                    // started so the one handed on is not touched again.
                    if (block.size() >= (getMode() == ModeType.RTA ? 16384 : 512)) {
                        getDeviceToViewListener().onMessageRead(this, 0, block);
                        block = new LinkedList<>();
                    }
                }
                line.setLength(0);
            }
        } catch (IOException | NumberFormatException e) {
        }
        // False here when disconnect() ended the loop, so only an unexpected loss is reported,
        // once, on the main thread.
        if (isConnected) {
            isConnected = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getDeviceToViewListener().onDisconnect(BTDevice.this);
                }
            });
        }
    }

    private void write(byte[] command) {
        try {
            socket.getOutputStream().write(command);
            getDeviceToViewListener().onMessageWrite(this, command);
        } catch (Exception e) {
        }
    }

    @Override
    public void start() {
        isRunning = true;
        if (isConnected)
            write(getCommandByCode(1));
    }

    @Override
    public void stop() {
        isRunning = false;
        if (isConnected)
            write(getCommandByCode(2));
    }

    @Override
    public void disconnect() {
        isConnected = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }

    @Override
    public boolean isDeviceConnected() {
        return isConnected;
    }

    /**
     * Takes the Bluetooth name the meter announces.
     */
    @Override
    public boolean isEqual(Object val) {
        return val instanceof String && ((String) val).toUpperCase().contains("WIRELESS BASS METER");
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public boolean isSPL() {
        return true;
    }

    @Override
    public boolean isRTA() {
        return true;
    }

    @Override
    public void setReady(boolean ready) {
    }

    @Override
    public void hold() {
    }
}
