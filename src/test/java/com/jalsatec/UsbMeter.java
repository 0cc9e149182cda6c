package com.jalsatec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.jalsatec.refactor.util.SettingsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Plays the NEXT-LAB meter on USB (vendor 0x0483, product 0x5740) for the tests. Robolectric's
 * connection shadow carries what the app writes to the OUT endpoint into its outgoing stream; a
 * responder thread per connection reads each command line there and answers on the IN endpoint in
 * the meter's text protocol, and after start_adc streams "adc_bus" packets: a 50 Hz tone on each
 * SPL port (512 samples a second) and a steady 100 V / 10 A on each power port, a round of
 * packets every 50 ms, so that the app's 25 ms reads see the pause after each reply.
 */
@Implements(UsbDeviceConnection.class)
public class UsbMeter extends ShadowUsbDeviceConnection {

    /** The meter's port configuration and the commands it received, shared by all connections. */
    private static volatile String ports;
    private static final List<String> commands = new CopyOnWriteArrayList<>();
    private static volatile boolean inited;
    private static int phase;

    private final LinkedBlockingDeque<byte[]> incoming = new LinkedBlockingDeque<>();
    private volatile boolean streaming;
    /** Whether the app closed this connection. */
    public volatile boolean closed;
    private long nextPacket;

    /** Plugs the meter in, with USB access granted, and returns it. */
    public static UsbDevice attach(String portConfig) {
        ports = portConfig;
        commands.clear();
        inited = false;
        UsbInterface control = new UsbInterface(0, 0, "control", 2, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0,
                "NEXT-LAB", "Meter", "1.0", new UsbConfiguration[]{configuration}, "NL-0042",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Whether a command starting with the text reached the meter. */
    public static boolean received(String start) {
        for (String command : commands)
            if (command.startsWith(start))
                return true;
        return false;
    }

    /** Puts raw bytes on the IN endpoint, as the meter would send them. */
    public void feed(byte[] bytes) {
        incoming.add(bytes);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        Thread responder = new Thread(this::respond, "usb-meter");
        responder.setDaemon(true);
        responder.start();
        return claimed;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        try {
            byte[] chunk = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null)
                return -1;
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, n);
            if (n < chunk.length)
                incoming.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private void respond() {
        InputStream commandsOut = getOutgoingDataStream();
        StringBuilder line = new StringBuilder();
        try {
            while (true) {
                if (commandsOut.available() > 0) {
                    char c = (char) commandsOut.read();
                    line.append(c);
                    if (c == '\n') {
                        incoming.add(answer(line.toString()).getBytes(StandardCharsets.US_ASCII));
                        line.setLength(0);
                    }
                } else if (streaming && incoming.isEmpty() && System.currentTimeMillis() >= nextPacket) {
                    byte[] packets = packets();
                    if (packets.length > 0)
                        incoming.add(packets);
                    nextPacket = System.currentTimeMillis() + 50;
                } else {
                    Thread.sleep(1);
                }
            }
        } catch (Exception e) {
            // the test is over
        }
    }

    private String answer(String command) {
        commands.add(command);
        String name = command.split("[\t\n]")[0];
        switch (name) {
            case "test":
                return inited ? "ok\n" : "no init\n";
            case "init":
                inited = true;
                return "dev_name='NEXT-LAB' serial='NL-0042' soft_ver='2.1' protocol_ver='1' bat='4.06'\n";
            case "close":
                inited = false;
                streaming = false;
                return "closed\n";
        }
        if (!inited)
            return "no init\n";
        switch (name) {
            case "get_cfg":
                return ports + "\n";
            case "set_cfg":
                ports = command.substring(8).trim();
                return "ok\n";
            case "get_bat":
                return "bat='3.85'\n";
            case "start_adc":
                streaming = true;
                nextPacket = System.currentTimeMillis() + 50;
                return "adc started\n";
            case "stop_adc":
                streaming = false;
                return "adc stopped\n";
        }
        return "error\n";
    }

    /** One packet for every port in use, each after its 11-byte "adc_busN:T\n" header. */
    private static byte[] packets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int port = 1; port <= 4; port++) {
            String type = SettingsManager.paramByStringId(ports, "bus_dev" + port);
            if (type.equals("1") || type.equals("3")) {
                out.writeBytes(("adc_bus" + port + ":" + type + "\n").getBytes(StandardCharsets.US_ASCII));
                out.writeBytes(type.equals("1") ? tone() : power());
            }
        }
        return out.toByteArray();
    }

    private static byte[] tone() {
        byte[] packet = new byte[514];
        for (int i = 0; i < 512; i += 2, phase++) {
            int v = 32768 + (int) Math.round(8000 * Math.sin(2 * Math.PI * 50 * phase / 512));
            packet[i] = (byte) v;
            packet[i + 1] = (byte) (v >> 8);
        }
        return packet;
    }

    /** 4096 frames of voltage then current, 14-bit: 10267 reads 100 V and 8242 reads 10 A. */
    private static byte[] power() {
        byte[] packet = new byte[16386];
        for (int i = 0; i < 16384; i += 4) {
            packet[i] = (byte) 10267;
            packet[i + 1] = (byte) (10267 >> 8);
            packet[i + 2] = (byte) 8242;
            packet[i + 3] = (byte) (8242 >> 8);
        }
        return packet;
    }
}
