/*
 * Runs the app's LAN meter paths against a LanMeterStandIn started once for the class. These cover
 * the settings screen's scan and sensor setup, the main menu, and the graph in PWR and SPL modes.
 * Before each test the app is pointed at it and its port set-up is restored with set_cfg, since
 * one test changes it. Tests that open a graph keep its controller in graph, so tearDown can close
 * it and wait for the UDP server to stop. Small helpers read view text and parse leading numbers.
 */
package com.jalsatec.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsatec.LanMeterStandIn;
import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.refactor.util.UDPServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The LAN meter's jobs against its stand-in on this machine (ports: 1 sound, 2 power): the scan
 * at the address and port entered in the settings and the choice (3, 9), its sensor settings (10), the battery on the main menu (2), PWR
 * mode (7) and SPL from a sound port with the power port's row (4).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanMeterTest {

    /**
     * Shared by all tests: created before the first, closed after the last; its port field is what
     * the settings case types in.
     */
    private static LanMeterStandIn meter;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startGraph; null tells tearDown no graph was opened.
     */
    private ActivityController<ActivityGraph> graph;

    @BeforeClass
    public static void startMeter() throws Exception {
        // The arguments set the meter's port types, battery, serial, firmware, and the DC, AC and
        // sound values that the tests then expect on screen.
        meter = new LanMeterStandIn("--ports", "1,3,0,0", "--bat", "3.85", "--serial", "LM0042", "--firmware", "2.7",
                "--volt", "12", "--amp", "2", "--vac", "10", "--aac", "1", "--freq", "50", "--amplitude", "8000");
    }

    @AfterClass
    public static void stopMeter() {
        meter.close();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        meter.pointAppAtIt(app);
        // Tab-separated, newline-ended command restoring port 1 to '1' and port 2 to '3'. The
        // sensor settings case uploads '1' for port 2, which would otherwise carry over to later
        // tests.
        meter.command("set_cfg\tbus_dev1='1'\tbus_dev2='3'\tbus_dev3='0'\tbus_dev4='0'\n");
    }

    @After
    public void tearDown() {
        if (graph != null) { // closing the graph sends stop_adc; the meter's "adc stopped" ends the stream
            graph.pause().stop().destroy();
            // LanMeterStandIn.waitFor polls until the condition holds, here until the UDP server
            // is no longer running.
            LanMeterStandIn.waitFor(() -> !UDPServer.getInstance().isRunning());
        }
        // The server may not exist if nothing used it; otherwise its listeners are cleared before
        // the next test.
        if (UDPServer.getInstance() != null)
            UDPServer.getInstance().clearListeners();
    }

    /** The scan's list holds the LAN meter; choosing it in the list. */
    private static void choose(NewSettingsActivity settings) {
        final ListPreference list = (ListPreference) settings.findPreference("device_select_spinner");
        // The scan fills the list in the background, so this waits for the LanDevice entry value
        // before picking it.
        LanMeterStandIn.waitFor(() -> Arrays.asList(list.getEntryValues()).contains("LanDevice"));
        assertTrue(Arrays.asList(list.getEntries()).contains("LAN Meter"));
        // Calls the change listener directly with the entry value, as a pick in the list would.
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "LanDevice");
    }

    private void lanMeterCurrent() {
        // Scans and makes the last LanDevice found current; the assertion fails if none came back.
        for (Device device : LanMeterStandIn.scan(app))
            if (device instanceof LanDevice)
                DeviceManager.getInstance(app).setCurrentDevice(device);
        assertTrue(DeviceManager.getInstance(app).getCurrentDevice() instanceof LanDevice);
    }

    @Test
    public void settingsFindTheLanMeterAtTheAddressEnteredAndChoosingItMakesItCurrent() {
        // Starting with LAN off and a different port shows that the values entered below are the
        // ones the scan uses.
        SettingsManager.setLanUsing(app, false); // the screen opens with no LAN and another port
        SettingsManager.setLanPort(app, "9");
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        enter(settings, "lanusing_edit", true);
        enter(settings, "lan_edit", "127.0.0.1");
        // The lanip_edit key holds the port and lan_edit the address.
        enter(settings, "lanip_edit", Integer.toString(meter.port));
        Preference update = settings.findPreference("update_dev_pref");
        // The update click starts the scan that choose() then waits on.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        choose(settings);
        assertTrue(DeviceManager.getInstance(app).getCurrentDevice() instanceof LanDevice);
    }

    /** As the screen's editors do: the change listener, then the new value. */
    private static void enter(NewSettingsActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // A listener returning false would reject the value, so true is required before the value
        // is stored.
        if (preference.getOnPreferenceChangeListener() != null)
            assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        // Any preference that is not an EditTextPreference is cast to SwitchPreference and given a
        // Boolean.
        if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).setText((String) value);
        else
            ((SwitchPreference) preference).setChecked((Boolean) value);
    }

    @Test
    public void sensorSettingsShowTheMeterAndUploadPortTypes() throws Exception {
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        choose(settings);
        assertEquals("LM0042", summary(settings, "lan_dev_selected2"));
        assertEquals("2.7", summary(settings, "lan_dev_selected3"));
        assertEquals("3.85", summary(settings, "lan_dev_selected6"));
        assertEquals("SPL Sensor", summary(settings, "lan_dev_selected_dynamic1"));
        assertEquals("Power Sensor", summary(settings, "lan_dev_selected_dynamic2"));
        assertEquals("None", summary(settings, "lan_dev_selected_dynamic4"));

        Preference port2 = settings.findPreference("lan_dev_selected_dynamic2");
        port2.getOnPreferenceClickListener().onPreferenceClick(port2);
        // Item index 1 in the port-type dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // SPL Sensor
        Preference upload = settings.findPreference("lan_dev_selected_dynamic");
        upload.getOnPreferenceClickListener().onPreferenceClick(upload);

        // set_cfg, then the meter's answer to get_cfg fills the rows and the device's ports
        LanMeterStandIn.waitFor(() -> ShadowToast.showedToast("Data updated successfully."));
        LanDevice lan = (LanDevice) DeviceManager.getInstance(app).getCurrentDevice();
        // Port 2 now holds '1', the same code port 1 has for SPL Sensor.
        assertEquals("1", lan.getDevInfo().getPort2());
        assertEquals("SPL Sensor", summary(settings, "lan_dev_selected_dynamic2"));
        // Asked directly, the meter's own config confirms the upload.
        assertTrue(meter.command("get_cfg\n").contains("bus_dev2='1'"));
    }

    @Test
    public void mainMenuShowsTheMetersBatteryAndEnablesPwr() {
        lanMeterCurrent();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The LAN meter made current before the menu is built is what the menu shows, with its
        // battery row visible.
        assertEquals("LAN Meter", text(main, R.id.tvDeviceName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlBatLevel).getVisibility());
        assertEquals("3.85V", text(main, R.id.tvBatLevel));
        assertEquals(50, ((ProgressBar) main.findViewById(R.id.pbBatLevel)).getProgress());
        assertTrue(main.findViewById(R.id.pwr_menu_item).isEnabled());
    }

    private ActivityGraph startGraph(Device.ModeType mode) {
        lanMeterCurrent();
        // The mode travels as its ordinal, and start is clicked at once so the graph streams from
        // the meter.
        graph = Robolectric.buildActivity(ActivityGraph.class,
                new Intent(app, ActivityGraph.class).putExtra(ActivityMain.DEVICE_MODE, mode.ordinal())).setup();
        ActivityGraph activity = graph.get();
        activity.findViewById(R.id.button_start_stop).performClick();
        return activity;
    }

    @Test
    public void pwrModeShowsTheMetersPowerAndCalibratesItsOffset() {
        final ActivityGraph activity = startGraph(Device.ModeType.PWR);
        // PWR mode reuses the fields: max_hz shows volts, cur_db amps and max_db watts, so 12 V ×
        // 2 A gives 24 W.
        LanMeterStandIn.waitFor(() -> "12 V".equals(text(activity, R.id.textview_max_hz)));
        assertEquals("2 A", text(activity, R.id.textview_cur_db));
        assertEquals("24 W", text(activity, R.id.textview_max_db));
        // The timeline must contain at least one pixel of exactly that ARGB colour; native
        // graphics mode makes drawing produce real pixels.
        assertTrue("timeline drawn", drawsColour(activity.findViewById(R.id.timeline_view), 0xFF00FFFF));
        // reset while running: the next readings become the offset
        activity.findViewById(R.id.button_reset).performClick();
        LanMeterStandIn.waitFor(() -> ShadowToast.showedToast("Calibrated..."));
        LanMeterStandIn.waitFor(() -> "0 V".equals(text(activity, R.id.textview_max_hz)));
        assertEquals("0 W", text(activity, R.id.textview_max_db)); // watts calibrated too
        // the options' reset clears it
        options(activity, o -> o.findViewById(R.id.reset_pwr_calibr_btn).performClick());
        LanMeterStandIn.waitFor(() -> "12 V".equals(text(activity, R.id.textview_max_hz)));
        // AC: the meter's 10 V and 1 A RMS at 50 Hz
        options(activity, o -> ((Spinner) o.findViewById(R.id.power_mode_spinner)).setSelection(1));
        LanMeterStandIn.waitFor(() -> "10 V".equals(text(activity, R.id.textview_pwrac_v)));
        assertEquals("1 A", text(activity, R.id.textview_pwrac_a));
        assertEquals("10 W", text(activity, R.id.textview_pwrac_w));
        assertEquals("10 VA", text(activity, R.id.textview_pwrac_va));
        // 10 W over 10 VA gives a power factor of 1, and 10 V over 1 A gives 10 ohms.
        assertEquals(1, number(activity, R.id.textview_pwrac_val), 0.02); // power factor
        assertEquals(10, number(activity, R.id.textview_pwrac_ohm), 0.2);
        assertEquals(50, number(activity, R.id.textview_max_hz), 2);
        // In AC the cur_db field carries a percentage.
        assertTrue(text(activity, R.id.textview_cur_db).endsWith(" %"));
    }

    /** The options screen, changed and closed; its result goes back to the graph. */
    private static void options(ActivityGraph activity, Consumer<ActivityGraphOptions> change) {
        activity.findViewById(R.id.button_options).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric only records the for-result start, so the screen is built from that recorded
        // intent.
        ActivityGraphOptions options = Robolectric.buildActivity(ActivityGraphOptions.class, request).setup().get();
        change.accept(options);
        options.finish();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(options).getResultIntent());
    }

    @Test
    public void splOnTheMetersSoundPortStreamsIntoTheGraph() {
        final ActivityGraph activity = startGraph(Device.ModeType.SPL);
        // Sound from port 1 peaks near the meter's 50 Hz.
        LanMeterStandIn.waitFor(() -> text(activity, R.id.textview_max_hz).startsWith("50"));
        assertTrue(text(activity, R.id.textview_max_db).endsWith(" dB"));
        // the power port feeds the V / A row outside PWR too
        LanMeterStandIn.waitFor(() -> !"0 A".equals(text(activity, R.id.textview_a)));
        assertTrue(text(activity, R.id.textview_v).matches("(12|10) V"));
    }

    private static boolean drawsColour(View view, int colour) {
        // Bitmap.createBitmap rejects zero sizes, so an unmeasured view still gets a 1 × 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Exact ARGB match, with no tolerance.
        return Arrays.stream(pixels).anyMatch(p -> p == colour);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static double number(Activity activity, int id) {
        // Parses only the text before the first space: "10 V" gives 10 and "1 A" gives 1.
        return Double.parseDouble(text(activity, id).split(" ")[0]);
    }

    private static String summary(NewSettingsActivity settings, String key) {
        // String.valueOf turns a missing summary into "null" instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }
}
