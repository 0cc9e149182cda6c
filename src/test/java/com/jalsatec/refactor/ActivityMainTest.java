/*
 * Opens the main menu under Robolectric and checks which device it names and which items it
 * enables. The first case has nothing saved; the second has the demo device saved in preferences.
 * Clicks on menu items are checked through the intents the activity starts.
 */
package com.jalsatec.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.refactor.device.devices.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void menuShowsBuiltInMicAndOpensEachScreen() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertEquals("Built-In Mic", ((TextView) activity.findViewById(R.id.tvDeviceName)).getText().toString());
        assertTrue(activity.findViewById(R.id.spl_menu_item).isEnabled());
        assertTrue(activity.findViewById(R.id.bassride_menu_item).isEnabled());
        assertTrue(activity.findViewById(R.id.rta_menu_item).isEnabled());
        // With the built-in microphone the power item stays disabled.
        assertFalse(activity.findViewById(R.id.pwr_menu_item).isEnabled());

        activity.findViewById(R.id.rta_menu_item).performClick();
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), graph.getComponent().getClassName());
        // The chosen mode reaches the graph screen as its enum ordinal.
        assertEquals(Device.ModeType.RTA.ordinal(), graph.getIntExtra(ActivityMain.DEVICE_MODE, -1));

        activity.findViewById(R.id.settings_menu_item).performClick();
        assertEquals(NewSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.privacyPolicyBt).performClick();
        // The privacy policy button starts a plain ACTION_VIEW intent, not an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void savedDeviceIsChosenBeforeAnyScan() {
        // commit() writes synchronously, so the saved choice is in place before the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("device_select_spinner", "DemoDevice").commit();

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertEquals("Demo", ((TextView) activity.findViewById(R.id.tvDeviceName)).getText().toString());
        assertTrue(activity.findViewById(R.id.spl_menu_item).isEnabled());
        // With the demo device SPL stays enabled but RTA does not.
        assertFalse(activity.findViewById(R.id.rta_menu_item).isEnabled());
    }
}
