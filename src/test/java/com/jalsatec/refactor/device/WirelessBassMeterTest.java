/*
 * Drives the wireless bass meter end to end through Robolectric's Bluetooth shadows. setUp
 * registers one bonded meter and creates a socket for it. The first test picks the meter in
 * settings and runs it from the graph screen, while the other tests drive the device object
 * directly. What the app writes is read back from the socket's output sink, and meter data is
 * written into its input feeder as four-digit hex lines. waitFor idles the main looper between
 * polls, so callbacks posted to the main thread run while the test waits.
 */
package com.jalsatec.refactor.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.ActivityGraph;
import com.jalsatec.refactor.ActivityMain;
import com.jalsatec.refactor.NewSettingsActivity;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.WirelessBassMeter;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.device.protocol.BTManager;
import com.jalsatec.refactor.util.PowerDataClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 14: the wireless bass meter, played by the host's Bluetooth adapter, device and socket. */
@RunWith(RobolectricTestRunner.class)
public class WirelessBassMeterTest {

    /**
     * Bluetooth address of the bonded device set up here; the tests that build the meter
     * themselves pass it to setAddress.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    /**
     * Created in setUp for the meter's UUID; the tests feed meter data into its shadow input
     * stream and read the app's commands from its output sink, so they rely on the meter
     * connecting through this socket.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        // Reset first so no singleton state from an earlier test carries over.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth is chosen as the transport and LAN is switched off; commit writes at once, so
        // the screens opened next read these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("lanusing_edit", false).putBoolean("btusing_edit", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice meter = adapter.getRemoteDevice(ADDRESS);
        shadowOf(meter).setName("WIRELESS BASS METER");
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        // Only this one device is bonded, so a lookup of bonded devices finds exactly the meter
        // under this name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        socket = meter.createRfcommSocketToServiceRecord(BTManager.getMyUuid());
    }

    /**
     * Polls at most 1000 times, 10 ms apart (about ten seconds), idling the main looper each
     * round. It does not fail on timeout, so the assertion after it reports the failure. The final
     * idle runs callbacks posted just as the condition became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes each value as four uppercase hex digits followed by a newline and a carriage return,
     * e.g. 0x8010 gives "8010". Values above 0xFFFF or below zero would give more digits; every
     * caller here stays in 0..0xFFFF.
     */
    private static byte[] lines(int... values) {
        StringBuilder text = new StringBuilder();
        for (int value : values)
            text.append(String.format("%04X\n\r", value));
        return text.toString().getBytes();
    }

    /**
     * Waits until length bytes of what the app wrote are buffered, then reads exactly that many.
     * For example, "start" must be taken as 5 bytes before "stop" can be read next.
     */
    private static String read(InputStream sent, int length) throws Exception {
        waitFor(() -> sent.available() >= length);
        byte[] buf = new byte[length];
        assertEquals(length, sent.read(buf));
        return new String(buf);
    }

    /**
     * Parses the number before the first space, so "40.0 Hz" gives 40.0. Empty or non-numeric text
     * gives 0, which lets waitFor poll until a reading appears.
     */
    private static float hertz(TextView view) {
        try {
            return Float.parseFloat(view.getText().toString().split(" ")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Idles after the click so work the button posts to the main looper runs before the test reads
     * the socket.
     */
    private void click(ActivityGraph graph, int id) {
        graph.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meterIsFoundAndStreamsIntoTheGraph() throws Exception {
        ActivityController<NewSettingsActivity> settings = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        // The discovery-finished broadcast lets the settings screen fill its device list, which
        // must then offer the meter.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        ListPreference choice = (ListPreference) settings.get().findPreference("device_select_spinner");
        assertTrue(Arrays.asList(choice.getEntries()).contains("Wireless Bass Meter"));
        // The listener is called directly, so it runs the screen's reaction to the choice, and
        // setValue then stores the value in the preferences.
        settings.get().onPreferenceChange(choice, "WirelessBassMeter");
        choice.setValue("WirelessBassMeter");
        settings.pause().stop().destroy();
        // The choice must outlive the destroyed settings screen.
        assertEquals("WirelessBassMeter", SettingsManager.getDevice(app));

        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, new Intent(app, ActivityGraph.class)
                .putExtra(ActivityMain.DEVICE_MODE, Device.ModeType.SPL.ordinal())).setup().get();
        // The graph screen, opened in SPL mode by ordinal, must be using the meter chosen in
        // settings.
        Device device = DeviceManager.getInstance(app).getCurrentDevice();
        assertEquals("Wireless Bass Meter", device.getDeviceName());
        waitFor(device::isDeviceConnected);
        // sent holds what the app writes to the meter; feed is what the meter appears to send.
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();

        click(graph, R.id.button_start_stop);
        assertEquals("start", read(sent, 5));
        // The meter sends 512 samples a second: three seconds of a 40 Hz sine.
        int[] sine = new int[512 * 3];
        for (int i = 0; i < sine.length; i++)
            sine[i] = 32768 + (int) (8000 * Math.sin(2 * Math.PI * 40 * i / 512.0));
        feed.write(lines(sine));
        TextView maxHz = graph.findViewById(R.id.textview_max_hz);
        waitFor(() -> hertz(maxHz) > 0);
        // The strongest frequency must be found within 1 Hz of 40.
        assertEquals(40f, hertz(maxHz), 1f);

        click(graph, R.id.button_start_stop);
        assertEquals("stop", read(sent, 4));

        // A lost connection while measuring: the graph screen shows the start button again.
        click(graph, R.id.button_start_stop);
        assertEquals("start", read(sent, 5));
        // Closing the feeder ends the meter's input stream, which the app must treat as a lost
        // connection.
        feed.close();
        waitFor(() -> !device.isDeviceConnected());
        // The start/stop button's background must be the play drawable again.
        assertEquals(R.drawable.button_playy,
                shadowOf(graph.findViewById(R.id.button_start_stop).getBackground()).getCreatedFromResId());
    }

    /** Records what the meter tells its listener, and whether it came on the main thread. */
    private static class Recorder implements DeviceToView {
        /**
         * Synchronized because blocks are added from the meter's callback while the test thread
         * reads the list.
         */
        final List<LinkedList<Integer>> blocks = Collections.synchronizedList(new ArrayList<>());
        /**
         * Empty until a connection ends; volatile so the polling test thread sees a value written
         * from another thread.
         */
        volatile String ended = "";

        public void onStateChanged(Device device, int state) { }
        public void onDeviceName(Device device, String name) { }
        public void onRequestPermissions(Device device) { }
        public void onCannotConnect(Device device) { ended = "cannot connect"; }
        public void onDisconnect(Device device) {
            // Records whether the disconnect came on the main looper; the second test expects
            // "disconnect", so the meter must deliver it there.
            ended = Looper.myLooper() == Looper.getMainLooper() ? "disconnect" : "disconnect off the main thread";
        }
        public void onMessageRead(Device device, int channel, LinkedList<Integer> data) { blocks.add(data); }
        public void onSendPowerSensor(Device device, int channel, PowerDataClass data) { }
        public void onMessageWrite(Device device, byte[] data) { }
    }

    @Test
    public void hexSamplesAreDecodedIntoBlocksOfTheModesSize() throws Exception {
        WirelessBassMeter meter = new WirelessBassMeter(app);
        meter.setAddress(ADDRESS);
        Recorder recorder = new Recorder();
        meter.setDeviceToViewListener(recorder);
        meter.setMode(Device.ModeType.RTA);
        meter.connect();
        waitFor(meter::isDeviceConnected);
        OutputStream feed = shadowOf(socket).getInputStreamFeeder();

        meter.start();
        int[] rta = new int[16384];
        // Each sample is reported as its value minus 0x8000. So 0x0000 gives -32768, 0xFFFF gives
        // 32767, 0x8010 gives 16 and the 0x8000 filler gives 0.
        Arrays.fill(rta, 0x8000);
        rta[0] = 0x0000;
        rta[1] = 0xFFFF;
        rta[2] = 0x8010;
        feed.write(lines(rta));
        // 16384 samples in RTA mode make exactly one block.
        waitFor(() -> recorder.blocks.size() == 1);
        LinkedList<Integer> block = recorder.blocks.get(0);
        assertEquals(16384, block.size());
        assertEquals(Arrays.asList(-32768, 32767, 16, 0), block.subList(0, 4));

        // Switching to SPL changes the block size to 512; 0x7FFF decodes to 32767 - 32768 = -1.
        meter.setMode(Device.ModeType.SPL);
        int[] spl = new int[512];
        Arrays.fill(spl, 0x7FFF);
        feed.write(lines(spl));
        waitFor(() -> recorder.blocks.size() == 2);
        assertEquals(512, recorder.blocks.get(1).size());
        assertEquals(-1, (int) recorder.blocks.get(1).getLast());

        feed.close();
        waitFor(() -> !recorder.ended.isEmpty());
        assertEquals("disconnect", recorder.ended);
    }

    @Test
    public void refusedConnectionReachesOnCannotConnect() throws Exception {
        // With the socket closed first, the meter's connect fails. This must reach onCannotConnect
        // and leave the meter disconnected.
        socket.close();
        WirelessBassMeter meter = new WirelessBassMeter(app);
        meter.setAddress(ADDRESS);
        Recorder recorder = new Recorder();
        meter.setDeviceToViewListener(recorder);
        meter.connect();
        waitFor(() -> !recorder.ended.isEmpty());
        assertEquals("cannot connect", recorder.ended);
        assertFalse(meter.isDeviceConnected());
    }
}
