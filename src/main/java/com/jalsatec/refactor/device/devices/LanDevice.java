/*
 * Reads a network meter through the shared UDPServer. setDevInfoByString must come before
 * connect(), which registers this object as a server listener. start() and stop() switch the
 * packet stream on and off, and receivePacket routes each packet by channel either to p_Calc or,
 * as zero-centred sample blocks, to the view listener. A send or receive error while running is
 * reported once as onDisconnect.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalsatec.ActivityMain;
import com.jalsatec.R;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.util.UDPServer;

import java.util.LinkedList;

/**
 * The NEXT-LAB meter on the local network. It speaks the text protocol of USBSerialBase over the
 * shared UDPServer: start_adc starts the packet stream, stop_adc ends it.
 */
public class LanDevice extends Device implements UDPServer.UDPServerListener {

    private String address;
    private DevInfo devInfo;
    private boolean isConnected = false;
    private boolean isRunning = false;

    public LanDevice(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.LAN;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Takes the meter's reply to "init"; the ports come later from its get_cfg reply.
     */
    public void setDevInfoByString(String info) {
        devInfo = new DevInfo(info);
    }

    public DevInfo getDevInfo() {
        return devInfo;
    }

    @Override
    public void connect() {
        UDPServer server = UDPServer.getInstance();
        // Without the shared server or the meter's info there is nothing to talk to, and no
        // listener is registered.
        if (server == null || devInfo == null) {
            getDeviceToViewListener().onCannotConnect(this);
            return;
        }
        server.addListener(this);
        isConnected = true;
        getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
    }

    @Override
    public void disconnect() {
        stop();
        if (UDPServer.getInstance() != null)
            UDPServer.getInstance().removeListener(this);
        isConnected = false;
        getDeviceToViewListener().onStateChanged(this, DeviceState.UNKNOWN.ordinal());
    }

    @Override
    public boolean isDeviceConnected() {
        return isConnected;
    }

    @Override
    public void start() {
        if (!isConnected)
            return;
        p_Calc.setInit(false);
        isRunning = true;
        UDPServer.getInstance().sendMessage("start_adc\n");
    }

    @Override
    public void stop() {
        // Sends stop_adc only while running, so a repeated stop, or the one inside disconnect,
        // sends nothing more.
        if (isRunning)
            UDPServer.getInstance().sendMessage("stop_adc\n");
        isRunning = false;
    }

    @Override
    public void receive(UDPServer source, String msg, String who) {
    }

    @Override
    public void receiveError(UDPServer source, String error) {
        // Only the first error of a run is reported: this flag is cleared, while isConnected and
        // the listener registration are left as they are.
        if (!isRunning)
            return;
        isRunning = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getDeviceToViewListener().onDisconnect(LanDevice.this);
            }
        });
    }

    @Override
    public void sendMesageError(UDPServer source, String error) {
        receiveError(source, error);
    }

    /**
     * A packet ends with its 2 checksum bytes. Power ports go to the power calculator; sound ports
     * become blocks of little-endian unsigned 16-bit samples centred on their mean.
     */
    @Override
    public void receivePacket(UDPServer source, byte[] packet, String who, int channel) {
        // The last two bytes are left out of the sample data.
        int length = packet.length - 2;
        // devInfo is set here, because connect registers the listener only when it exists.
        if (devInfo.isPWR(channel)) {
            p_Calc.AddChannelData(packet, length, channel, this);
            return;
        }
        boolean wanted = getMode() == ModeType.RTA ? devInfo.isRTA(channel) : devInfo.isSPL(channel);
        // In PWR mode, or on a channel not meant for the current mode, the packet is dropped.
        if (!wanted || getMode() == ModeType.PWR)
            return;

        int[] values = new int[length / 2];
        long sum = 0;
        for (int i = 0; i < values.length; i++) {
            // Bytes 0x00, 0x80 give 0x8000 - 32768 = 0; an odd trailing byte is skipped by length
            // / 2.
            values[i] = ((packet[2 * i] & 0xFF) | ((packet[2 * i + 1] & 0xFF) << 8)) - 32768;
            sum += values[i];
        }
        // Integer mean, so values 10, 12 and 15 give offset 37 / 3 = 12 and samples -2, 0 and 3.
        int offset = values.length > 0 ? (int) (sum / values.length) : 0;

        int view = 0;
        if (getChannelCount() > 1) {
            int max = devInfo.maxChannel(getMode());
            // Channels above max are shifted down by two before the test; with max 2, channels 1
            // and 3 go to view 0, channels 2 and 4 to view 1.
            view = (channel > max ? channel - 2 : channel) < max ? 0 : 1;
        }
        LinkedList<Integer> block = new LinkedList<>();
        for (int value : values) {
            block.add(value - offset);
            // Blocks hold getBlockSize() / 2 samples; samples left when the packet ends are
            // dropped, not carried into the next packet.
            if (block.size() == getBlockSize() / 2) {
                getDeviceToViewListener().onMessageRead(this, view, block);
                block = new LinkedList<>();
            }
        }
    }

    @Override
    public String getDeviceName() {
        return context.getString(R.string.lan_device);
    }

    @Override
    public boolean isEqual(Object val) {
        return getDeviceName().equals(val);
    }

    @Override
    public int getChannelCount() {
        // One channel until the meter's info is known.
        if (devInfo == null)
            return 1;
        if (getMode() == ModeType.PWR)
            return devInfo.getPWRChannels();
        if (getMode() == ModeType.RTA)
            return devInfo.getRTAChannels();
        return devInfo.hasTwoChannel() ? 2 : 1;
    }

    @Override
    public float getCoeff() {
        return USBSerial.getCoeff(context, getMode());
    }

    @Override
    public boolean isSPL() {
        // False in the free version or before the meter's info is known; isCoeff depends only on
        // the info.
        return !ActivityMain.FREE_VERSION_APP && devInfo != null && devInfo.hasSPL();
    }

    @Override
    public boolean isRTA() {
        return !ActivityMain.FREE_VERSION_APP && devInfo != null && devInfo.hasRTA();
    }

    @Override
    public boolean isCoeff() {
        return devInfo != null && devInfo.hasRTA();
    }

    @Override
    public void hold() {
        p_Calc.setHold(!p_Calc.getHold());
    }

    @Override
    public void setPowerHoldMode(Boolean powerHoldMode) {
        p_Calc.setPowerHoldMax(powerHoldMode);
    }

    @Override
    public void setDB(double val) {
    }

    @Override
    public void setReady(boolean ready) {
    }
}
