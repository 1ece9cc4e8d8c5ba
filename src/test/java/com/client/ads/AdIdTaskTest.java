/*
 * Checks that when no advertising id can be read, AdIdTask finishes with a null result, replaces
 * the id held in AdIdStore with null and logs its fallback message under the AdLogger tag.
 */
package com.client.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdIdTaskTest {

    @Test
    public void noPlayServicesStoresNullId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A non-null value is stored first, so the later null check proves the task overwrote it.
        AdIdStore.advertisingId = "earlier";
        AdIdTask task = new AdIdTask(activity);
        assertNull(task.execute().get(10, TimeUnit.SECONDS));
        // Idling the main looper runs any work posted to the main thread before the store and the
        // log are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AdIdStore.advertisingId);
        assertTrue(ShadowLog.getLogsForTag("AdLogger").stream()
                .anyMatch(log -> log.msg.equals("Google AID is unavailable on this device. Falling back to AndroidID.")));
    }
}
