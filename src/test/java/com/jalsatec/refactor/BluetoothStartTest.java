/*
 * Starts the main menu with Bluetooth switched on and a Bluetooth meter saved, and checks how the
 * start-up scan behaves. setUp grants notifications, saves the preferences and turns location on.
 * Each test then shapes the adapter, permissions, SDK level or location before building the
 * activity. A scan ends when the test sends ACTION_DISCOVERY_FINISHED and idles the main looper.
 * The chosen device is read from the name field, and the settings screen is expected whenever
 * Bluetooth is skipped.
 */
package com.jalsatec.refactor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Job 1 with "Use Bluetooth" on: the scan at start and the saved device chosen again. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStartTest {

    /**
     * The full request the menu makes when none are granted, in this order; the refusal case
     * compares against it element by element.
     */
    private static final String[] BT_PERMISSIONS = {
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the menu asks only for Bluetooth; the first case denies it again
        // to see that request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // LAN off, Bluetooth on, and the saved device set to the meter the adapter below reports.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("lanusing_edit", false).putBoolean("btusing_edit", true)
                .putString("device_select_spinner", "WirelessBassMeter").commit();
        setLocation(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    private void setLocation(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * An enabled default adapter with one bonded device, whose name the tests expect to show as
     * the saved meter.
     */
    private static BluetoothAdapter adapterWithMeter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("WIRELESS BASS METER");
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        return adapter;
    }

    private static String deviceName(ActivityMain activity) {
        return ((TextView) activity.findViewById(R.id.tvDeviceName)).getText().toString();
    }

    @Test
    public void scanAtStartChoosesTheSavedMeterAgain() {
        adapterWithMeter();
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Taken right after setup, while the scan is running.
        Dialog scanning = ShadowDialog.getLatestDialog();
        // refusing notifications does not decide the Bluetooth scan
        ShadowActivity.PermissionsRequest notifications = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(notifications.requestedPermissions));
        activity.onRequestPermissionsResult(notifications.requestCode, notifications.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Consumes the screen started after the notification refusal, so the final null check only
        // sees starts caused by the scan.
        shadowOf(activity).getNextStartedActivity(); // that request's own screen
        assertTrue(scanning.isShowing());
        assertEquals("Built-In Mic", deviceName(activity));

        // Robolectric delivers the broadcast to registered receivers when the main looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // The scan dialog closes, the saved meter is chosen again, and no settings screen opens.
        assertFalse(scanning.isShowing());
        assertEquals("Wireless Bass Meter", deviceName(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void belowApi31TheScanNeedsNoneOfTheNewerBluetoothPermissions() {
        adapterWithMeter();
        // Only the four older permissions are granted, and on API 30 that must be enough.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to R (API 30) by reflection and restored in finally, because the static
        // field would otherwise stay changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Wireless Bass Meter", deviceName(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bluetoothIsSkippedWhenPermissionsAreRefusedOrLocationIsOff() throws Exception {
        adapterWithMeter();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With nothing granted the menu asks for all six permissions; 100 is passed back as the
        // request code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(BT_PERMISSIONS), Arrays.asList(asked));
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(100, asked, refused);
        shadowOf(Looper.getMainLooper()).idle();

        // Refusal sets the skip flag, closes the scan dialog, opens settings and leaves the saved
        // device as an empty string.
        assertTrue(DeviceManager.getInstance(app).isBTSkip);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Built-In Mic", deviceName(activity));
        assertEquals(NewSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SettingsManager.getDevice(app));

        // Permissions granted but location off: the scan runs at once, without Bluetooth.
        TestSupport.resetSingletons();
        SettingsManager.setDevice(app, "WirelessBassMeter");
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        setLocation(Settings.Secure.LOCATION_MODE_OFF);
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceManager.getInstance(app).isBTSkip);
        assertEquals(NewSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanRunsWithoutAnAdapter() {
        // No adapter at all: the saved demo device is still chosen, with no dialog left open and
        // no settings screen.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        SettingsManager.setDevice(app, "DemoDevice");

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Demo", deviceName(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
