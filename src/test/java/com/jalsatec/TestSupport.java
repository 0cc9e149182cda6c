package com.jalsatec;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.protocol.BTManager;
import com.jalsatec.refactor.device.protocol.LanManager;

/**
 * The app's singletons outlive a test in the same sandbox; each test starts with new ones.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{DeviceManager.class, BTManager.class, LanManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
