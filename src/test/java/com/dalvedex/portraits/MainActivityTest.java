/*
 * Starts the whole app under Robolectric through AppHost and checks its startup. Four named
 * plugins must be registered on the Capacitor bridge with live instances, and a normal screen is
 * locked to portrait while a large one is left unspecified. The downloadable-content plugin must
 * answer initialize, and saving instance state must add nothing.
 */
package com.dalvedex.portraits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dalvedex.portraits.host.AppHost;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFourPluginsLoadedOnAPortraitNormalScreen() throws Exception {
        AppHost host = AppHost.start();
        Bridge bridge = host.activity.getBridge();
        for (String id : new String[]{"ImageExporterPlugin", "PortraitWorkshopPlugin", "InAppPurchasePlugin", "DownloadableContentPlugin"}) {
            assertNotNull(id, bridge.getPlugin(id).getInstance());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertTrue(host.call("DownloadableContentPlugin", "initialize", new JSONObject()).getBoolean("success"));

        Bundle state = new Bundle();
        host.activity.onSaveInstanceState(state);
        // An empty bundle shows that the activity puts nothing of its own into the saved state.
        assertTrue(state.isEmpty());
    }

    @Test
    @Config(qualifiers = "large")
    public void leavesLargeScreensUnlocked() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, AppHost.start().activity.getRequestedOrientation());
    }
}
