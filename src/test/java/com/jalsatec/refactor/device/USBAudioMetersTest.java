/*
 * Tests the USB-audio meters on Robolectric. A UsbDevice added through the shadow UsbManager makes
 * DeviceManager list every model for its vendor and product id. Choosing one and opening
 * ActivityGraph ends in the cannot-connect dialog. A start, stop and restart is checked by
 * counting live threads whose stacks run the meter's inner classes. DeviceFactory's matching on a
 * {vendor, product} pair is checked for each product id and for near misses.
 */
package com.jalsatec.refactor.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.ActivityGraph;
import com.jalsatec.refactor.ActivityMain;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.USBDevice2;
import com.jalsatec.refactor.device.protocol.DeviceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 16: the USB-audio meters, found on USB; their driver (stubs/native) finds no device. */
@RunWith(RobolectricTestRunner.class)
public class USBAudioMetersTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // With LAN off, the scan sees only the built-in entries and the USB meter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lanusing_edit", false).commit();
    }

    private static UsbDevice usbDevice(int vendor, int product) {
        // The serial reader stub returns "1", the same serial given to the builder, so a serial
        // read through the device gets an answer.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 1, 0, 0, "maker", "meter",
                "1.0", new UsbConfiguration[0], "1", false, true, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        });
    }

    @Test
    public void meterIsListedAndEndsInCannotConnect() {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // true also grants the app permission to use the device.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(0x08bb, 0x2906), true);
        DeviceManager manager = DeviceManager.getInstance(app);
        // The callback is empty; the idle lets the scan's posted results reach the manager.
        manager.scanDevices((type, devices) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // One attached device with this id pair yields four entries, one for each model the
        // factory makes for it, after the two built-in ones.
        assertEquals(Arrays.asList("Built-In Mic", "Demo", "USB Bass Meter", "USB Bass Meter (Pro Edition)",
                        "USB RTA Meter (Pro Edition)", "USB Noise Meter (Pro Edition)"),
                Arrays.asList(manager.getDeviceNamesList()));
        manager.setCurrentDevice(manager.getDeviceByClassName("USBBassMeterV1"));

        // The graph is opened in SPL mode, passed as the enum's ordinal. The driver finds no
        // device, so connecting fails.
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, new Intent(app, ActivityGraph.class)
                .putExtra(ActivityMain.DEVICE_MODE, Device.ModeType.SPL.ordinal())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_connect), shadowOf(alert).getMessage().toString());
        assertFalse(manager.getCurrentDevice().isDeviceConnected());
        // Pressing OK on the dialog finishes the graph screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graph.isFinishing());
    }

    @Test
    public void aStopAndPromptRestartLeaveOneCaptureLoop() throws Exception {
        // The first of the four devices made for this id pair.
        USBDevice2 meter = (USBDevice2) DeviceFactory.getDevices(app, new int[]{0x08bb, 0x2906}).get(0);
        meter.addUsbDevice(usbDevice(0x08bb, 0x2906));
        meter.setMode(Device.ModeType.SPL);
        // Stopping and starting straight away: the first capture thread has to end so that only
        // one remains.
        meter.start();
        meter.stop();
        meter.start();
        // The pause gives threads time to start or end before they are counted.
        Thread.sleep(200);
        assertEquals(1, captureLoops());
        meter.stop();
        Thread.sleep(200);
        assertEquals(0, captureLoops());
    }

    private static long captureLoops() {
        // Counts live threads that have any stack frame in an inner or anonymous class of
        // USBDevice2, which is what the "$" prefix matches.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(USBDevice2.class.getName() + "$"))).count();
    }

    @Test
    public void factoryMatchesEachModelByVendorAndProductId() {
        // Product ids in model-version order, so index v − 1 holds version v.
        int[] products = {0x2906, 0x29c6, 0x29b0, 0x29c0, 0x2900};
        for (int v = 1; v <= 5; v++) {
            List<String> found = new ArrayList<>();
            for (Device device : DeviceFactory.getDevices(app, new int[]{0x08bb, products[v - 1]}))
                found.add(device.getClass().getSimpleName().toLowerCase());
            // Each id gives the four models, compared as lower-cased simple class names with the
            // version suffix.
            assertEquals(Arrays.asList("usbbassmeterv" + v, "usbbassmeterprov" + v, "usbrtameterprov" + v,
                    "usbnoisemeterprov" + v), found);
        }
        // Moving the vendor or the product id by one matches nothing.
        assertTrue(DeviceFactory.getDevices(app, new int[]{0x08bc, 0x2906}).isEmpty());
        assertTrue(DeviceFactory.getDevices(app, new int[]{0x08bb, 0x2907}).isEmpty());
    }
}
