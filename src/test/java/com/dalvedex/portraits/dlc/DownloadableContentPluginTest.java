/*
 * Exercises the downloadable-content plugin end to end through AppHost calls. The high-resolution
 * pair is downloaded, read and removed. Requests that are malformed or come in the wrong order are
 * rejected with their messages, and a pack with no content ends not-downloaded with a recorded
 * error.
 */
package com.dalvedex.portraits.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvedex.portraits.host.AppHost;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadableContentPluginTest {
    private AppHost host;

    private JSONObject call(String method, String options) throws Exception {
        return host.call("DownloadableContentPlugin", method, new JSONObject(options)).getJSONObject("data");
    }

    /**
     * Asserts that the call was rejected and returns its error message.
     */
    private String rejection(String method, String options) throws Exception {
        JSONObject answer = host.call("DownloadableContentPlugin", method, new JSONObject(options));
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void downloadsReadsAndRemovesTheHighResolutionAssets() throws Exception {
        host = AppHost.start();
        String dlc = "{\"dlcId\":\"high_resolution_assets\"}";
        assertEquals("not-downloaded", call("get", dlc).getString("status"));
        assertEquals("downloading", call("startDownload", dlc).getString("status"));

        JSONObject state = call("get", dlc);
        // Polls up to 100 times, letting the host run between polls, until the pair reports
        // downloaded.
        for (int i = 0; i < 100 && !"downloaded".equals(state.getString("status")); i++) {
            host.run(100);
            state = call("get", dlc);
        }
        assertEquals("downloaded", state.getString("status"));
        assertEquals(100, state.getInt("progress"));
        assertEquals("1.0.0", state.getString("compatibleVersion"));
        // Reading through the first pack's own id returns the file that holds the same version the
        // pair reports.
        assertEquals("1.0.0", call("readFileAsString",
                "{\"dlcId\":\"high_resolution_assets_00\",\"filePath\":\"compatibleVersion\"}").getString("data"));

        // The second pack's folder is looked up through Play Core, so the test can watch the
        // removal delete it.
        File pack = new File(AssetPackManagerFactory.getInstance(host.activity)
                .getPackLocation("high_resolution_assets_01").assetsPath());
        assertTrue(new File(pack, "0001+large.assetGroup").exists());
        // startRemove answers not-downloaded at once, but the folder goes away only after the host
        // has run.
        assertEquals("not-downloaded", call("startRemove", dlc).getString("status"));
        host.run(500);
        assertFalse(pack.exists());
        assertEquals("not-downloaded", call("get", dlc).getString("status"));
    }

    @Test
    public void rejectsAMissingIdOrPathAWrongStatusAndAPackNotDownloaded() throws Exception {
        host = AppHost.start();
        assertEquals("dlcId cannot be null", rejection("get", "{}"));
        assertEquals("filePath cannot be null", rejection("readFileAsString", "{\"dlcId\":\"high_resolution_assets_00\"}"));
        // Removing a pair that was never downloaded is refused as a wrong status.
        assertEquals("DLC has unexpected status.", rejection("startRemove", "{\"dlcId\":\"high_resolution_assets\"}"));
        assertTrue(rejection("readFileAsString", "{\"dlcId\":\"high_resolution_assets_00\",\"filePath\":\"compatibleVersion\"}")
                .contains("has not been downloaded"));
        // None of the rejections above changed the pair's status.
        assertEquals("not-downloaded", call("get", "{\"dlcId\":\"high_resolution_assets\"}").getString("status"));
    }

    @Test
    public void aPackNoFolderHoldsEndsNotDownloadedWithItsError() throws Exception {
        host = AppHost.start();
        // No folder holds this pack, so the download fails while the host runs, and its error
        // names the failed fetch.
        call("startDownload", "{\"dlcId\":\"no_such_pack\"}");
        host.run(500);
        JSONObject state = call("get", "{\"dlcId\":\"no_such_pack\"}");
        assertEquals("not-downloaded", state.getString("status"));
        assertTrue(state.getString("error"), state.getString("error").startsWith("startDownload: fetch task failed"));
    }
}
