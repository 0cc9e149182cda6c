/*
 * Tests the USB serial meter, USBSerial, against UsbMeter, a Robolectric shadow that plays the
 * meter's side of the connection. attach sets the port configuration string the meter reports,
 * received checks what the app sent, and feed pushes bytes to the app. The first three tests go
 * through the settings, menu and graph screens. The last two check DevInfo's port rules and the
 * framing of the sample stream directly. Every test starts from reset singletons, and waitFor
 * polls with the main looper idled so posted callbacks run.
 */
package com.jalsatec.refactor.device.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.UsbMeter;
import com.jalsatec.refactor.ActivityGraph;
import com.jalsatec.refactor.ActivityMain;
import com.jalsatec.refactor.NewSettingsActivity;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device.ModeType;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.device.protocol.DeviceFactory;
import com.jalsatec.refactor.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The NEXT-LAB meter on USB serial, played by UsbMeter: its settings, the menu's battery and the
 * graph's SPL and PWR readings, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbMeter.class)
public class UsbSerialMeterTest {

    /**
     * Port 1 is set to '1' and port 2 to '3', which the first test shows as SPL Sensor and Power
     * Sensor. With this string the menu test expects SPL and PWR to be enabled and RTA not.
     */
    private static final String SPL_AND_POWER = "bus_dev1='1'\tbus_dev2='3'\tbus_dev3='0'\tbus_dev4='0'";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lanusing_edit", false).commit();
    }

    @Test
    public void settingsShowTheMeterAndUploadAChangedPortType() {
        // Only port 1 holds a sensor, so settings show SPL Sensor for port 1 and None for port 2.
        UsbMeter.attach("bus_dev1='1'\tbus_dev2='0'\tbus_dev3='0'\tbus_dev4='0'");
        NewSettingsActivity settings = chooseMeterInSettings(Robolectric.buildActivity(NewSettingsActivity.class)).get();

        // The serial, the 2.1 value and the battery voltage come from the device info the meter
        // reports.
        assertEquals("NL-0042", summary(settings, "lan_dev_selected2"));
        assertEquals("2.1", summary(settings, "lan_dev_selected3"));
        assertEquals("4.06", summary(settings, "lan_dev_selected6"));
        assertEquals("SPL Sensor", summary(settings, "lan_dev_selected_dynamic1"));
        assertEquals("None", summary(settings, "lan_dev_selected_dynamic2"));

        // Choosing item 3 in the port-2 dialog sets port 2 to type '3', shown as Power Sensor.
        click(settings.findPreference("lan_dev_selected_dynamic2"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Power Sensor", summary(settings, "lan_dev_selected_dynamic2"));
        // The upload sends the whole configuration as one tab-separated set_cfg line ending in a
        // newline. It arrives asynchronously, so the test first waits for the prefix and then
        // checks the exact line.
        click(settings.findPreference("lan_dev_selected_dynamic"));
        waitFor(() -> UsbMeter.received("set_cfg"));
        assertTrue(UsbMeter.received("set_cfg\tbus_dev1='1'\tbus_dev2='3'\tbus_dev3='0'\tbus_dev4='0'\n"));
    }

    @Test
    public void menuFollowsTheMeterChosenInSettingsAndShowsItsBattery() {
        UsbMeter.attach(SPL_AND_POWER);
        // Settings are opened through the menu item and built from the intent the menu started.
        // The menu is restarted once settings close, so it shows the chosen device.
        ActivityController<ActivityMain> menu = Robolectric.buildActivity(ActivityMain.class).setup();
        menu.get().findViewById(R.id.settings_menu_item).performClick();
        menu.pause().stop();
        chooseMeterInSettings(Robolectric.buildActivity(NewSettingsActivity.class,
                shadowOf(menu.get()).getNextStartedActivity())).pause().stop().destroy();
        menu.restart().start().resume();

        ActivityMain main = menu.get();
        assertEquals("NEXT-LAB USB Device", text(main.findViewById(R.id.tvDeviceName)));
        assertTrue(main.findViewById(R.id.spl_menu_item).isEnabled());
        assertFalse(main.findViewById(R.id.rta_menu_item).isEnabled());
        assertTrue(main.findViewById(R.id.pwr_menu_item).isEnabled());
        // The battery report must show as the text 3.85V and as progress 50 on the bar.
        waitFor(() -> text(main.findViewById(R.id.tvBatLevel)).equals("3.85V"));
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.pbBatLevel)).getProgress());
        // each poll connects anew and closes the connection before
        USBSerial meter = (USBSerial) DeviceManager.getInstance(app).getCurrentDevice();
        // Compares references: waitFor returns once a later poll has put a different connection
        // object into m_connection.
        UsbDeviceConnection before = meter.m_connection;
        waitFor(() -> meter.m_connection != before);
        assertTrue(((UsbMeter) Shadow.extract(before)).closed);
        // the meter's later reports (here a disconnect) no longer act on the closed settings screen
        DeviceManager.getInstance(app).getCurrentDevice().disconnect();
        idle();
        // After the disconnect is handled, the current device and the saved choice must both still
        // be the USB meter.
        assertTrue(DeviceManager.getInstance(app).getCurrentDevice() instanceof USBSerial);
        assertEquals("USBSerial", SettingsManager.getDevice(app));
        menu.pause().stop().destroy();
    }

    @Test
    public void graphShowsSplAndPowerComputedFromTheMeterPackets() {
        UsbMeter.attach(SPL_AND_POWER);
        DeviceManager manager = DeviceManager.getInstance(app);
        // The scan callback makes the USB meter current, ignoring its arguments; idle runs it.
        manager.scanDevices((type, found) -> manager.setCurrentDevice(manager.getDeviceByClassName("USBSerial")));
        idle();
        Device meter = manager.getCurrentDevice();
        meter.connect();
        waitFor(meter::isDeviceConnected);

        // startGraph also clicks start, so the meter streams as soon as the graph is up.
        ActivityController<ActivityGraph> splGraph = startGraph(ModeType.SPL);
        ActivityGraph spl = splGraph.get();
        // The peak must read 50.0 Hz, and the level any value from 100.0 to 199.9 dB.
        waitFor(() -> text(spl.findViewById(R.id.textview_max_hz)).equals("50.0 Hz"));
        assertTrue(text(spl.findViewById(R.id.textview_max_db)).matches("1\\d\\d\\.\\d dB"));
        // A second click stops the stream, which must send stop_adc.
        spl.findViewById(R.id.button_start_stop).performClick();
        idle();
        assertTrue(UsbMeter.received("stop_adc"));
        // back on the graph after leaving it, unplugging the meter disconnects it
        splGraph.pause().stop().restart().start().resume();
        // After the lifecycle cycle, the detach broadcast must still leave the meter disconnected;
        // it is then reconnected for the PWR graph.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertFalse(meter.isDeviceConnected());
        meter.connect();
        waitFor(meter::isDeviceConnected);
        SystemClock.sleep(500); // start() ignores a start within 500 ms of the last one

        ActivityGraph pwr = startGraph(ModeType.PWR).get();
        // In PWR mode the graph shows power, voltage and current in its SPL text views: 100 V
        // times 10 A matches the 1000 W shown.
        waitFor(() -> text(pwr.findViewById(R.id.textview_max_db)).equals("1000 W"));
        assertEquals("100 V", text(pwr.findViewById(R.id.textview_max_hz)));
        assertEquals("10 A", text(pwr.findViewById(R.id.textview_cur_db)));
    }

    @Test
    public void portsDecideTheChannelsAndModesTheMeterOffers() {
        // Before any port info is loaded, no port counts as SPL.
        DevInfo info = new DevInfo("dev_name='NEXT-LAB' serial='NL-0042' bat='4.06'");
        assertFalse(info.hasSPL());
        // Ports 1 and 3 hold '1' and port 2 holds '3'. Port 4 is absent and is read as an empty
        // string.
        info.loadPortsInfo("bus_dev1='1'\tbus_dev2='3'\tbus_dev3='1'");
        assertEquals("", info.getPort4());
        assertEquals(3, info.channelCount());
        assertTrue(info.hasSPL() && info.hasTwoChannel() && !info.hasRTA());
        // The expected values fit a count of ports per type: two of type '1' for SPL and one of
        // type '3' for PWR. Port numbers start at 1, as isSPL(3) is true for the third port.
        assertEquals(2, info.maxChannel(ModeType.SPL));
        assertEquals(1, info.maxChannel(ModeType.PWR));
        assertEquals(3, info.maxSPLChannel());
        assertTrue(info.isPWR(2) && !info.isSPL(2) && info.isSPL(3) && !info.isSPL(4));

        // The meter built next reads its info from these saved preferences. Here port 4 is set to
        // '2', and with it isRTA is true where hasRTA was false above.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("device_info", "dev_name='NEXT-LAB' serial='NL-0042'")
                .putString("config_device_info", "bus_dev1='1'\tbus_dev2='3'\tbus_dev3='1'\tbus_dev4='2'").commit();
        USBSerial meter = new USBSerial(app);
        assertTrue(meter.isSPL() && meter.isRTA() && meter.isShowWA() && !meter.isCoeff());
        // One count per mode, stored by ordinal; ModeType must have at most four values, or the
        // store goes out of bounds.
        int[] channels = new int[4];
        for (ModeType mode : ModeType.values()) {
            meter.setMode(mode);
            channels[mode.ordinal()] = meter.getChannelCount();
        }
        assertEquals("[2, 2, 1, 1]", Arrays.toString(channels));
    }

    @Test
    public void streamIsFramedByAdcBusHeadersAndTurnedIntoCentredSamples() {
        UsbDevice device = UsbMeter.attach("bus_dev1='0'\tbus_dev2='0'\tbus_dev3='0'\tbus_dev4='0'");
        // The first device DeviceFactory returns for the two USB ids is the USB serial meter;
        // addUsbDevice hands it the attached device.
        USBSerial meter = (USBSerial) DeviceFactory.getDevices(app, new int[]{0x0483, 0x5740}).get(0);
        meter.addUsbDevice(device);
        List<LinkedList<Integer>> blocks = new CopyOnWriteArrayList<>();
        // A dynamic proxy collects the third argument of onMessageRead, the sample block. It
        // returns null for every call, which suits DeviceToView's void methods.
        meter.setDeviceToViewListener((DeviceToView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceToView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessageRead"))
                        blocks.add((LinkedList<Integer>) args[2]);
                    return null;
                }));
        meter.connect();
        waitFor(meter::isDeviceConnected);
        // Port 1 is set to an SPL sensor after connecting, since the attached configuration had
        // all ports at '0'.
        meter.getDevInfo().setPort1("1");
        meter.start();
        waitFor(() -> meter.m_isRunning);

        // 256 samples of 33268 +/- 1000 (low byte first, around 32768 + 500), then 2 checksum bytes
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++) {
            // Even samples are 34268 and odd ones 32268. Each is written low byte first, so 34268
            // = 0x85DC goes out as 0xDC, 0x85.
            int v = 33268 + (i % 2 == 0 ? 1000 : -1000);
            packet.write(v & 0xFF);
            packet.write(v >> 8);
        }
        // Two 0xFF bytes close the packet, making 514 bytes; the decoded block holds only the 256
        // samples.
        packet.write(0xFF);
        packet.write(0xFF);
        byte[] data = packet.toByteArray();
        UsbMeter usb = Shadow.extract(meter.m_connection);
        // The header arrives split: noise plus "adc_b" in one read, then "us1:1" and a newline
        // with the first 100 packet bytes, then the remaining 414 bytes. The parser must therefore
        // find a header across reads.
        usb.feed(ascii("noise adc_b"));
        usb.feed(concat(ascii("us1:1\n"), Arrays.copyOf(data, 100)));
        usb.feed(Arrays.copyOfRange(data, 100, data.length));
        // The first framed packet only counts m_skipFirst[0] down to zero and yields no block.
        waitFor(() -> meter.m_skipFirst[0] == 0);
        assertTrue(blocks.isEmpty());
        // A second, whole packet is decoded: 34268 - 33268 = 1000 and 32268 - 33268 = -1000, so
        // samples come out centred on 33268.
        usb.feed(concat(ascii("adc_bus1:1\n"), data));
        waitFor(() -> !blocks.isEmpty());
        assertEquals(256, blocks.get(0).size());
        for (int i = 0; i < 256; i++)
            assertEquals(i % 2 == 0 ? 1000 : -1000, (int) blocks.get(0).get(i));
        // An "adc stopped" line ends the run and clears m_isRunning.
        usb.feed(ascii("adc stopped\n"));
        waitFor(() -> !meter.m_isRunning);
    }

    /**
     * Picks the USB meter through the list's own change listener, which must accept it, then
     * stores it with setValue. It waits until lan_dev_selected2 exists and returns the controller
     * so the caller drives the lifecycle.
     */
    private ActivityController<NewSettingsActivity> chooseMeterInSettings(ActivityController<NewSettingsActivity> controller) {
        NewSettingsActivity settings = controller.setup().get();
        idle();
        ListPreference devices = (ListPreference) settings.findPreference("device_select_spinner");
        // The USB meter must be the third entry of the device list.
        assertEquals("NEXT-LAB USB Device", devices.getEntries()[2]);
        assertTrue(devices.getOnPreferenceChangeListener().onPreferenceChange(devices, "USBSerial"));
        devices.setValue("USBSerial");
        waitFor(() -> settings.findPreference("lan_dev_selected2") != null);
        return controller;
    }

    /**
     * Opens the graph in the given mode and clicks start without idling; the caller's waitFor runs
     * the posted work.
     */
    private ActivityController<ActivityGraph> startGraph(ModeType mode) {
        Intent intent = new Intent(app, ActivityGraph.class).putExtra(ActivityMain.DEVICE_MODE, mode.ordinal());
        ActivityController<ActivityGraph> graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup();
        graph.get().findViewById(R.id.button_start_stop).performClick();
        return graph;
    }

    /**
     * Calls the click listener directly and then idles, so any dialog it opens is there for
     * ShadowAlertDialog.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static String summary(NewSettingsActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * For example, 6 header bytes and 100 data bytes give one 106-byte array with the header
     * first.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with "timed out" after 10 seconds. Each round idles the main looper and sleeps 20 ms,
     * and an interrupt becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
