/*
 * Robolectric tests for the older screens. They cover the settings device lists, built from the
 * USB type, paired and discovered Bluetooth devices, and the choice saved on stop. They also cover
 * ActivitySPL both with no devices configured and with Demo plus a Bluetooth meter in BASSRIDE
 * mode, NumbersView drawing samples before layout, and the error screen reached through
 * Util.showError. The helpers make fake Bluetooth devices, drain the main looper, read spinner
 * items and send the discovery broadcasts.
 */
package com.jalsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlenix.Util;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.util.AppSettings;
import com.jalsatec.widget.NumbersView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Spinner entries show a device as its name, a newline and its address, matching the devices
     * made in the first test.
     */
    private static final String METER = "WIRELESS BASS METER\n00:11:22:33:44:55";
    private static final String FOUND = "WIRELESS BASS METER 2\nAA:BB:CC:DD:EE:FF";

    static {
        // Set in the static initialiser, so it is in place before any test in this class builds a
        // spinner.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selection fires on layout, as on a phone
    }

    private static BluetoothDevice device(String name, String address, int bond) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bond);
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> entries(Spinner spinner) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    private static void discovered(BluetoothDevice device) {
        Context app = RuntimeEnvironment.getApplication();
        // With null, the scan ends having found nothing: only the discovery-finished broadcast is
        // sent.
        if (device != null) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Lets the registered receivers handle the broadcasts before the caller asserts.
        idle();
    }

    @Test(timeout = 60000)
    public void settingsListsUsbAndBluetoothMetersRescansAndSavesTheChoice() throws Exception {
        ActivityMain.UsbDeviceType = 2; // what the old menu's USB scan leaves for a USB Bass Meter
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // 12 is BluetoothDevice.BOND_BONDED, so this meter counts as paired.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("WIRELESS BASS METER", "00:11:22:33:44:55", 12)));

        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ListView list = controller.get().findViewById(R.id.settings_list);
        // Setup starts discovery itself, so it must already be running before results are
        // simulated.
        assertTrue(adapter.isDiscovering());
        // 10 is BluetoothDevice.BOND_NONE: a meter seen only by discovery.
        discovered(device("WIRELESS BASS METER 2", "AA:BB:CC:DD:EE:FF", 10));

        // Child 1 and child 2 of the laid-out list hold the two spinners; child 0 is the row
        // clicked below to rescan.
        Spinner first = (Spinner) list.getChildAt(1).findViewById(R.id.settings_spinner_first);
        Spinner second = (Spinner) list.getChildAt(2).findViewById(R.id.settings_spinner_second);
        // USB entries come before Bluetooth ones, and the paired meter comes before the discovered
        // one.
        List<String> all = Arrays.asList("None", "Demo", "USB Bass Meter", "USB Bass Meter 2ch", METER, FOUND);
        assertEquals(all, entries(first));
        // The dialog shown while scanning is closed once discovery finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        first.setSelection(4);
        idle();
        second.setSelection(1);
        idle();
        // A meter chosen in the first spinner is no longer offered in the second.
        assertFalse(entries(second).contains(METER));

        // "update": a fresh scan, where the second meter is no longer found
        list.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The rescan finds nothing new, so the discovered meter drops out while the paired one
        // stays.
        discovered(null);
        assertEquals(Arrays.asList("None", "Demo", "USB Bass Meter", "USB Bass Meter 2ch", METER), entries(first));

        // the chosen meter is no longer paired: it stays chosen, at the top of the list
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        list.performItemClick(null, 0, 0);
        discovered(null);
        assertEquals(METER, first.getSelectedItem());

        // The choice is written while stopping; a fresh AppSettings then reads it back from
        // storage.
        controller.pause().stop();
        AppSettings saved = new AppSettings(controller.get());
        saved.load();
        assertEquals(METER, saved.firstDeviceName);
        assertEquals("Demo", saved.secondDeviceName);
        controller.destroy();
    }

    @Test(timeout = 60000)
    public void splWithoutDevicesToastsAndCloses() {
        // No settings file exists in this sandbox, so there are no devices: the screen toasts and
        // finishes.
        ActivitySPL activity = Robolectric.buildActivity(ActivitySPL.class).setup().get();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_no_devices_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 60000)
    public void splWithDevicesWaitsForThemAndCountsTheBassRideDown() throws Exception {
        // Written as settings.dat before the activity is built, with the keys AppSettings reads,
        // so ActivitySPL starts with both devices configured.
        Properties props = new Properties();
        props.setProperty("firstDeviceName", "Demo");
        props.setProperty("secondDeviceName", METER);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings.dat", Context.MODE_PRIVATE)) {
            props.store(out, "");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySPL.class)
                .putExtra("modeType", Device.ModeType.BASSRIDE.ordinal());
        ActivityController<ActivitySPL> controller = Robolectric.buildActivity(ActivitySPL.class, intent).setup();
        ActivitySPL activity = controller.get();
        assertFalse(activity.isFinishing());
        // A dialog shows while the activity waits for the devices.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.button_start_stop).performClick();
        TextView time = activity.findViewById(R.id.textview_work_time);
        // Polls for up to 100 × 50 ms = 5 s, draining the looper each time, until a work time
        // appears.
        for (int i = 0; i < 100 && time.getText().length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // The first time shown must begin with "00:29:", so the count is already running down; on
        // failure the message gives the actual text.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("00:29:"));
        // Stops the run before teardown.
        activity.findViewById(R.id.button_start_stop).performClick();
        controller.pause().stop().destroy();
    }

    @Test(timeout = 60000)
    public void numbersViewKeepsSamplesThatArriveBeforeLayout() {
        // The view is never measured or laid out, so the two samples arrive before any layout.
        NumbersView numbers = new NumbersView(RuntimeEnvironment.getApplication());
        numbers.incomeVals(new LinkedList<Integer>(Arrays.asList(0, -1)));
        Canvas canvas = new Canvas();
        numbers.draw(canvas);
        // The first text drawn must hold both samples.
        assertEquals("  8000  7fff", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test(timeout = 60000)
    public void errorScreenShowsTheTextUtilPasses() {
        // A running activity is needed for Util.showError to start the error screen from; the
        // intent it starts is then used to build ActivityError.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        Util.showError("Error\nboom");
        Intent shown = shadowOf(settings).getNextStartedActivity();
        ActivityError error = Robolectric.buildActivity(ActivityError.class, shown).setup().get();
        assertEquals("Error\nboom", ((TextView) error.findViewById(R.id.error_text_view)).getText().toString());
    }
}
