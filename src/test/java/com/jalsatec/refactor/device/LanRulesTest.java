/*
 * Tests the pieces behind the LAN meter without any screen. DevInfo and LanDevice are fed the
 * meter's tab-separated key='value' replies. PowerCalculator gets frames built from known sine and
 * DC signals. UDPServer talks over real loopback UDP to a local DatagramSocket that plays the
 * meter. Listener interfaces are implemented with dynamic proxies that record the calls they
 * receive, so the asserts can check the order and content of what reached the app.
 */
package com.jalsatec.refactor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsatec.LanMeterStandIn;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.model.OptionsContainer.PowerModeValue;
import com.jalsatec.refactor.util.PowerDataClass;
import com.jalsatec.refactor.util.UDPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

/**
 * The rules the LAN meter's jobs rest on: DevInfo's reading of the meter's replies and its port
 * rules, PowerCalculator's figures, and UDPServer's packet framing and checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {

    /**
     * The meter's reply to init: key='value' pairs separated by tabs and ended by a newline.
     */
    private static final String INIT = "dev_name='LAN meter'\tserial='LM7'\tsoft_ver='2.1'\tprotocol_ver='1'\tbat='3.9'\n";

    @Test
    public void devInfoReadsTheMetersRepliesAndPortRules() {
        DevInfo info = new DevInfo(INIT);
        assertEquals("LM7", info.getSerial_number());
        assertEquals("2.1", info.getSoft_ver());
        assertEquals("3.9", info.getBat());
        assertFalse(info.hasSPL()); // no ports before the get_cfg reply

        // Going by the asserts, code 1 marks an SPL port and 3 a power port, while an empty value
        // is no port. Here ports 1 and 3 are SPL and port 2 is power. So maxSPLChannel is 3, the
        // highest SPL port number, and channelCount is 3, the non-empty ports.
        info.loadPortsInfo("bus_dev1='1'\tbus_dev2='3'\tbus_dev3='1'\tbus_dev4=''\n");
        assertTrue(info.hasSPL());
        assertTrue(info.hasTwoChannel());
        assertEquals(3, info.maxSPLChannel());
        assertEquals(1, info.getPWRChannels());
        assertTrue(info.isPWR(2) && !info.isPWR(1) && info.isSPL(3));
        assertFalse(info.hasRTA());
        assertEquals(3, info.channelCount());

        LanDevice device = new LanDevice(RuntimeEnvironment.getApplication());
        device.setDevInfoByString(INIT);
        // One SPL port and one power port: the device shows watts and SPL but not RTA, and in PWR
        // mode it has one channel.
        device.getDevInfo().loadPortsInfo("bus_dev1='1'\tbus_dev2='3'\tbus_dev3='0'\tbus_dev4='0'\n");
        assertTrue(device.isShowWA() && device.isSPL() && !device.isRTA());
        device.setMode(Device.ModeType.PWR);
        assertEquals(1, device.getChannelCount());
    }

    @Test
    public void powerCalculatorFiguresForKnownFrames() {
        // DC only: 12 V at 2 A, giving 24 W within the tolerances.
        PowerDataClass dc = power(PowerModeValue.MODE_DC, 0, 0);
        assertEquals(12, dc.Volt, 0.05);
        assertEquals(2, dc.Amp, 0.1);
        assertEquals(24, dc.Watt, 0.5);

        // 10 V and 1 A RMS in phase on top of the DC. Watts and volt-amps are then both about 10,
        // the frequency is 50 Hz, and THD stays low for a pure sine.
        PowerDataClass ac = power(PowerModeValue.MODE_AC, 10, 1);
        assertEquals(10, ac.Volt, 0.1);
        assertEquals(1, ac.Amp, 0.1);
        assertEquals(10, ac.Watt, 0.3);
        assertEquals(10, ac.VoltAmp, 0.3);
        assertEquals(50, ac.Freq, 2);
        assertTrue("THD " + ac.Thd, ac.Thd < 5);
    }

    /** 12 V and 2 A DC plus vac/aac RMS at 50 Hz, 16385 frames at 30 kHz: one window. */
    private static PowerDataClass power(PowerModeValue mode, double vac, double aac) {
        // Each frame is 4 bytes: the voltage word, then the current word. Volts are scaled at 83
        // counts each and amps at 20 counts each.
        byte[] frames = new byte[4 * 16385];
        for (int n = 0; n < 16385; n++) {
            // The √2 factor turns the RMS amplitudes vac and aac into peak values.
            double ac = Math.sqrt(2) * Math.sin(2 * Math.PI * 50 * n / 30000.0);
            word(frames, 4 * n, (12 + vac * ac) * 83);
            word(frames, 4 * n + 2, (2 + aac * ac) * 20);
        }
        // The one-element array lets the proxy's lambda hand back the figures it captures.
        final PowerDataClass[] out = new PowerDataClass[1];
        LanDevice device = new LanDevice(RuntimeEnvironment.getApplication());
        device.setMode(Device.ModeType.PWR);
        // Only onSendPowerSensor is captured, and its third argument holds the figures; every
        // other call is ignored.
        device.setDeviceToViewListener((DeviceToView) Proxy.newProxyInstance(DeviceToView.class.getClassLoader(),
                new Class<?>[]{DeviceToView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSendPowerSensor"))
                        out[0] = (PowerDataClass) args[2];
                    return null;
                }));
        device.getP_Calc().setACmode(mode);
        // The figures are read right after this call, so the result is expected to be delivered
        // before it returns.
        device.getP_Calc().calculateWA(frames, device, 1);
        return out[0];
    }

    /** A sensor word: 14 bits holding a quarter of counts + 32768. */
    private static void word(byte[] to, int at, double counts) {
        // Example: 12 V DC alone is 12 × 83 = 996 counts, and (996 + 32768) / 4 = 8441, which is
        // 0x20F9.
        int w = (int) Math.round((counts + 32768) / 4);
        // Little-endian: for 8441, 0xF9 is stored first and 0x20 second.
        to[at] = (byte) w;
        to[at + 1] = (byte) (w >> 8);
    }

    @Test
    public void udpServerPassesPacketsWhoseChecksumMatches() throws Exception {
        // The meter side binds an ephemeral loopback port, and the 5 s timeout keeps receive from
        // hanging the test.
        DatagramSocket meter = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        meter.setSoTimeout(5000);
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        // UDPServer is obtained through getInstance with the meter's port as a string and its
        // address.
        UDPServer server = UDPServer.getInstance(Integer.toString(meter.getLocalPort()), "127.0.0.1");
        server.addListener((UDPServer.UDPServerListener) Proxy.newProxyInstance(UDPServer.class.getClassLoader(),
                new Class<?>[]{UDPServer.UDPServerListener.class}, (proxy, method, args) -> {
                    // A packet is recorded as args[3], the payload length and the payload's second
                    // byte. The first word is 0x0700, so that byte is 7 and "2:514:7" means bus 2.
                    // Other calls record their text argument.
                    if (method.getName().equals("receivePacket"))
                        got.add(args[3] + ":" + ((byte[]) args[1]).length + ":" + ((byte[]) args[1])[1]);
                    else
                        got.add(String.valueOf(args[1]).trim());
                    return null;
                }));
        server.sendMessage("start_adc\n");
        DatagramPacket command = new DatagramPacket(new byte[64], 64);
        meter.receive(command);
        assertEquals("start_adc\n", new String(command.getData(), 0, command.getLength(), StandardCharsets.US_ASCII));
        // The address the command came from is where the meter's replies must go.
        SocketAddress app = command.getSocketAddress();

        // 514 bytes after the header make 256 data words plus the checksum word. Cutting it at
        // byte 100 checks that the parts are joined again.
        byte[] sound = packet("adc_bus2_1\n", 514, 0);
        send(meter, app, Arrays.copyOfRange(sound, 0, 100)); // a packet may span datagrams
        send(meter, app, Arrays.copyOfRange(sound, 100, sound.length));
        // The checksum is off by one, so no bus 3 entry may appear.
        send(meter, app, packet("adc_bus3_1\n", 514, 1)); // wrong checksum: dropped
        // 16386 bytes go out in 4096-byte datagrams, so the last datagram carries only 2 bytes.
        byte[] power = packet("adc_bus1_3\n", 16386, 0);
        for (int off = 0; off < power.length; off += 4096)
            send(meter, app, Arrays.copyOfRange(power, off, Math.min(power.length, off + 4096)));
        send(meter, app, "adc stopped\n".getBytes(StandardCharsets.US_ASCII));

        // Polls until three records arrive. The order shows the bad packet was dropped and the
        // split packets were joined.
        LanMeterStandIn.waitFor(() -> got.size() >= 3);
        assertEquals(Arrays.asList("2:514:7", "1:16386:7", "adc stopped"), got);
        meter.close();
    }

    @Test
    public void udpServerSendsACommandQueuedDuringAReplyAndFreesItsPortAfterATimeout() throws Exception {
        DatagramSocket meter = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        meter.setSoTimeout(5000);
        UDPServer server = UDPServer.getInstance(Integer.toString(meter.getLocalPort()), "127.0.0.1");
        // init is sent first, and get_cfg queued after it must wait until the meter answers.
        server.sendMessage("init\n");
        DatagramPacket command = new DatagramPacket(new byte[64], 64);
        meter.receive(command);
        server.sendMessage("get_cfg\n"); // queued while the app waits for the reply to init
        send(meter, command.getSocketAddress(), INIT.getBytes(StandardCharsets.US_ASCII));
        meter.receive(command);
        assertEquals("get_cfg\n", new String(command.getData(), 0, command.getLength(), StandardCharsets.US_ASCII));

        // no reply to get_cfg: after its 5 s wait the app closes its socket
        int port = command.getPort();
        LanMeterStandIn.waitFor(() -> {
            try (DatagramSocket again = new DatagramSocket(port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        meter.close();
    }

    /** header, words 0x0700 + i, their 16-bit sum (plus error) as the last word */
    private static byte[] packet(String header, int length, int error) {
        // copyOf pads with zeros to the header plus length bytes, which the loop then fills.
        byte[] out = Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), header.length() + length);
        int sum = error;
        // length / 2 − 1 data words leave the last word for the checksum. Example: for 514, 256
        // words 0x0700..0x07FF sum to 491392, and its low 16 bits are 0x7F80.
        for (int i = 0; i < length / 2 - 1; i++) {
            int w = 0x0700 + i;
            out[header.length() + 2 * i] = (byte) w;
            out[header.length() + 2 * i + 1] = (byte) (w >> 8);
            sum += w;
        }
        // Only the low 16 bits of the sum survive in these two bytes.
        out[out.length - 2] = (byte) sum;
        out[out.length - 1] = (byte) (sum >> 8);
        return out;
    }

    private static void send(DatagramSocket socket, SocketAddress to, byte[] data) throws Exception {
        socket.send(new DatagramPacket(data, data.length, to));
        // The short pause keeps the datagrams apart so the receiver reads them one at a time.
        Thread.sleep(5);
    }
}
