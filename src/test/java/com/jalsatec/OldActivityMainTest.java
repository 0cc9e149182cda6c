/*
 * One Robolectric test drives ActivityMain through a whole session, and each step relies on the
 * state the earlier ones left. It plants a USB device in the shadow UsbManager with Bluetooth off
 * and starts the activity. It answers the Bluetooth enable request, then checks that the four menu
 * items start the expected screens. It delivers the USB permission answer and swaps the product id
 * to check that the other device type is detected. Last, it destroys the activity and checks that
 * the looping thread ends.
 */
package com.jalsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;

import com.jalsatec.processing.LoopingThread;
import com.jalsatec.refactor.device.devices.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OldActivityMainTest {

    /** The static pipes of the looping thread connect once per JVM: one ActivityMain a class. */
    @Test(timeout = 60000)
    public void findsTheUsbMeterBuildsTheMenuAfterTheBluetoothRequestOpensEachScreenAndCloses() throws Exception {
        // With Bluetooth off, the activity asks to enable it; the test answers that request
        // further down.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice meter = Shadow.newInstanceOf(UsbDevice.class);
        // The shadow UsbDevice has no builder here, so its name, ids and one interface are set by
        // reflection; with these values the scan sets UsbDeviceType 2.
        ReflectionHelpers.setField(meter, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(meter, "mVendorId", 2235);
        ReflectionHelpers.setField(meter, "mProductId", 10502);
        ReflectionHelpers.setField(meter, "mInterfaces", new UsbInterface[]{new UsbInterface(0, 0, "audio", 1, 2, 0)});
        shadowOf(usb).addOrUpdateUsbDevice(meter, false);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Runs the work the activity posted, so the toast from its device scan exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Found device: USB Bass Meter", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ActivityMain.UsbDeviceType);

        assertNull(activity.findViewById(R.id.list_main_menu)); // no menu until Bluetooth is settled
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Delivers RESULT_OK for the enable request; the idle that follows lets the menu be built.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list_main_menu);
        assertEquals(4, list.getAdapter().getCount());
        Device.ModeType[] modes = {Device.ModeType.SPL, Device.ModeType.RTA, Device.ModeType.BASSRIDE};
        // Each getNextStartedActivity call consumes one started intent, so each click must be
        // checked before the next; items 0 to 2 carry their mode's ordinal as "modeType".
        for (int i = 0; i < modes.length; i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(ActivitySPL.class.getName(), intent.getComponent().getClassName());
            assertEquals(modes[i].ordinal(), intent.getIntExtra("modeType", -1));
        }
        list.performItemClick(null, 3, 3);
        assertEquals(ActivitySettings.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // the system's answer to the permission request carries the device, which is then opened
        PendingIntent answer = ReflectionHelpers.getField(activity, "mPermissionIntent");
        // Fills in the extras that the system's permission answer carries: the device and the
        // granted flag.
        answer.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, meter)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.mConnection);

        // a V2 meter plugged in instead is told apart
        shadowOf(usb).removeUsbDevice(meter);
        // The device is removed before its product id changes and is then re-added, so the shadow
        // manager lists the changed device when scanDevice runs again.
        ReflectionHelpers.setField(meter, "mProductId", 10672);
        shadowOf(usb).addOrUpdateUsbDevice(meter, false);
        activity.scanDevice();
        assertEquals(4, ActivityMain.UsbDeviceType);

        controller.pause().stop().destroy();
        // Waits up to 5 s; the assertFalse then tells a thread that ended on destroy apart from a
        // join that timed out.
        activity.loopThread.join(5000);
        assertFalse(activity.loopThread.isAlive());
        // a later looping thread finds the pipes connected: getHandler answers null at once
        long asked = System.currentTimeMillis();
        assertNull(new LoopingThread().getHandler());
        // Under 5 s shows that getHandler returned without waiting for the pipes.
        assertTrue(System.currentTimeMillis() - asked < 5000);
    }
}
