/*
 * Drives NewSettingsActivity and ActivityMain under Robolectric. It checks what the settings
 * screen shows, what it accepts and saves, and what the main menu then does with the saved choice.
 * Each test starts with the singletons reset, LAN use off and a loopback address. Preferences are
 * driven by calling their change and click listeners directly through the helpers at the end.
 * After anything that posts work, the main looper is idled so the posted tasks have run before the
 * asserts.
 */
package com.jalsatec.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.UsbMeter;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The settings screen: the device list and choice, then the calibration, LAN and Bluetooth
 * settings and their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {

    /**
     * Six permissions in the order the settings screen is expected to request them for Bluetooth.
     * The request test compares the lists in order, so reordering this array breaks it.
     */
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears singletons such as DeviceManager so that a device list or a current device left
        // by an earlier test does not carry over.
        TestSupport.resetSingletons();
        // commit writes synchronously, so LAN off and the loopback address are already stored when
        // setup() makes the activity read its preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lan_edit", "127.0.0.1").putBoolean("lanusing_edit", false).commit();
    }

    @Test
    public void devicesFoundAreListedAndTheChoiceIsSavedAndFollowedByTheMenu() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever it posted to the main looper, so the device list is filled before it is read.
        ActivityController<NewSettingsActivity> controller = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        NewSettingsActivity settings = controller.get();
        idle();
        Preference devices = settings.findPreference("device_select_spinner");
        // With no meter attached, only the two built-in entries are listed.
        assertEquals("[Built-In Mic, Demo]", entries(devices));
        // The coefficient stays editable while Built-In Mic is chosen; choosing Demo disables it
        // further down.
        assertTrue(settings.findPreference("coeff_edit").isEnabled());

        // Makes a USB meter present with this port configuration. It only shows up after the
        // update preference's click rescans, as the third entry.
        UsbMeter.attach("bus_dev1='1'\tbus_dev2='0'\tbus_dev3='0'\tbus_dev4='0'");
        click(settings.findPreference("update_dev_pref"));
        assertEquals("[Built-In Mic, Demo, NEXT-LAB USB Device]", entries(devices));

        // change() only asks the listener. A real ListPreference stores the value after a true
        // result, so setValue takes that step here by hand.
        assertTrue(change(devices, "DemoDevice"));
        ((ListPreference) devices).setValue("DemoDevice");
        // The summary shows the entry name, "Demo", not the stored value "DemoDevice".
        assertEquals("Demo", devices.getSummary());
        assertFalse(settings.findPreference("coeff_edit").isEnabled());
        // The choice has to be saved by the time the activity is torn down, because it is read
        // from SettingsManager only afterwards.
        controller.pause().stop().destroy();
        assertEquals("DemoDevice", SettingsManager.getDevice(app));

        // A fresh main menu reads the saved device: it shows Demo's name, and for Demo SPL is
        // enabled while RTA is not.
        ActivityMain menu = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("Demo", ((TextView) menu.findViewById(R.id.tvDeviceName)).getText().toString());
        assertTrue(menu.findViewById(R.id.spl_menu_item).isEnabled());
        assertFalse(menu.findViewById(R.id.rta_menu_item).isEnabled());
    }

    @Test
    public void savedMeterThatIsGoneGivesWayToTheFirstDeviceAndOpensSettings() {
        // The saved device "USBSerial" is not present, and Bluetooth use is on. The permissions
        // and the enabled adapter let the Bluetooth scan run so it can end.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("device_select_spinner", "USBSerial").putBoolean("btusing_edit", true).commit();
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ActivityMain menu = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Ends the Bluetooth discovery; the idle lets receivers and posted work finish before the
        // menu is checked.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        // The missing meter gives way to the first listed device, the saved choice is cleared to
        // empty, and the menu opens the settings screen.
        assertEquals("Built-In Mic", ((TextView) menu.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals("", SettingsManager.getDevice(app));
        assertEquals(NewSettingsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coefficientIsTakenOnlyAsANumberFromMinus200To200AndFeedsTheDevice() {
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idle();
        Preference coeff = settings.findPreference("coeff_edit");
        // Both bounds are inclusive, and decimals are accepted.
        for (String accepted : new String[]{"-200", "200", "12.5"})
            assertTrue(accepted, change(coeff, accepted));
        // -200.5 falls just below the range, 201 is above it, and text or an empty string is not a
        // number, so each is refused.
        for (String refused : new String[]{"-200.5", "201", "ten", ""})
            assertFalse(refused, change(coeff, refused));

        // The refusals leave the last accepted value, 12.5, in the summary, in the saved setting
        // and in the current device.
        assertEquals("12.5", coeff.getSummary());
        assertEquals(12.5f, SettingsManager.getCoeff(app), 0f);
        assertEquals(12.5f, DeviceManager.getInstance(app).getCurrentDevice().getCoeff(), 0f);
    }

    @Test
    public void calibrationTypeAndSwitchesAreSavedAndBluetoothWaitsForItsPermissions() {
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idle();
        // The key is spelled "calibraion_type". The stored value is lower case ("magnum"), while
        // the summary shows the display name ("Magnum").
        Preference calibration = settings.findPreference("calibraion_type");
        assertEquals("Classic", calibration.getSummary());
        assertTrue(change(calibration, "magnum"));
        assertEquals("magnum", SettingsManager.getCalibraionType(app));
        assertEquals("Magnum", calibration.getSummary());

        // The LAN switch is saved as soon as the listener accepts it.
        assertTrue(change(settings.findPreference("lanusing_edit"), true));
        assertTrue(SettingsManager.getLanUsing(app));

        SwitchPreference bluetooth = (SwitchPreference) settings.findPreference("btusing_edit");
        // Turning Bluetooth on is refused while the permissions are missing, so the switch and the
        // setting stay off; instead, all six permissions are requested in order.
        assertFalse(change(bluetooth, true));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Arrays.asList(BT_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertFalse(SettingsManager.getBtUsing(app));

        int[] results = new int[BT_PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // A denied result leaves both the switch and the saved setting off.
        settings.onRequestPermissionsResult(request.requestCode, BT_PERMISSIONS, results);
        assertFalse(bluetooth.isChecked() || SettingsManager.getBtUsing(app));

        // The permissions are granted before the result arrives, so the activity's own check also
        // passes. The result callback then turns the switch on and saves it.
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        settings.onRequestPermissionsResult(request.requestCode, BT_PERMISSIONS, results);
        assertTrue(bluetooth.isChecked() && SettingsManager.getBtUsing(app));
    }

    @Test
    public void belowApi31BluetoothStaysOnWithTheOlderPermissionsAlone() {
        // Bluetooth is already on, and only the four older permissions are granted; the two newer
        // scan and connect permissions are not.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("btusing_edit", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs Android 11. The finally block restores the real level so later
        // tests in the same JVM are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
            assertTrue(((SwitchPreference) settings.findPreference("btusing_edit")).isChecked());
            assertTrue(SettingsManager.getBtUsing(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Calls the listener without the framework, so nothing is stored. True means the preference
     * would accept the value.
     */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void click(Preference preference) {
        // Idles after the click so work posted by the click, such as a rescan, has finished on
        // return.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    private static String entries(Preference list) {
        // Returns the display names, not the stored values.
        return Arrays.toString(((ListPreference) list).getEntries());
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
