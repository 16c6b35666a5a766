/*
 * Tests the local HTTP server that pluginInit starts, whose base URL and auth token come back in
 * the answer, and the packed asset group format it serves. Requests need the raw token in the
 * authorization header. portrait-images answers with a packed group of the requested layers, and
 * content serves bundled group files exactly as stored. The last two tests check the byte layout
 * of a packed group, and check that an oversized group is fetched again on every load.
 */
package com.dalvedex.portraits.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvedex.portraits.dlc.ContentDownloadManager;
import com.dalvedex.portraits.host.AppHost;
import com.dalvedex.portraits.plugin.pag.DeviceImageLoader;
import com.dalvedex.portraits.plugin.pag.PackedAssetGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortraitWorkshopServerTest {
    private AppHost host;
    private String baseUrl;
    private String token;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        JSONObject answer = host.call("PortraitWorkshopPlugin", "pluginInit",
                new JSONObject().put("cognitoIdentityPoolId", "us-west-2:pool")).getJSONObject("data");
        baseUrl = answer.getString("baseUrl");
        token = answer.getString("authToken");
    }

    /**
     * Sends the token as given, with no scheme prefix, and adds a JSON body when one is passed.
     * The caller reads the response through the returned connection.
     */
    private HttpURLConnection request(String method, String path, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * Builds a portrait-images body with one elementLayer reference per file name, plus a
     * background reference that the server is expected to leave out.
     */
    private static String images(String renderSize, String groupId, String... fileNames) throws Exception {
        JSONArray references = new JSONArray();
        for (String fileName : fileNames) {
            references.put(new JSONObject().put("type", "elementLayer").put("groupId", groupId).put("fileName", fileName));
        }
        references.put(new JSONObject().put("type", "background").put("groupId", groupId).put("fileName", "skipped.png"));
        return new JSONObject().put("renderSize", renderSize).put("imageReferences", references).toString();
    }

    @Test
    public void servesThePortraitImagesOfABundledGroupToTheTokenOnly() throws Exception {
        byte[] bundled;
        try (InputStream in = host.activity.getAssets().open("content/0001+medium.assetGroup")) {
            bundled = in.readAllBytes();
        }
        // The bundled group is unpacked so that each served layer can be compared with its
        // original bytes.
        PackedAssetGroup group = PackedAssetGroup.fromBytes(bundled);

        HttpURLConnection connection = request("POST", "/portrait-images", token, images("medium", "0001", "head.png", "hair.png"));
        assertEquals(200, connection.getResponseCode());
        PackedAssetGroup answer = PackedAssetGroup.fromBytes(connection.getInputStream().readAllBytes());
        // Served entries carry the group id in front of their name, so head.png of group 0001
        // comes back as 0001-head.png.
        assertArrayEquals(group.readImageBytes("head.png"), answer.readImageBytes("0001-head.png"));
        assertArrayEquals(group.readImageBytes("hair.png"), answer.readImageBytes("0001-hair.png"));
        // The background reference got no entry.
        assertNull(answer.readImageBytes("0001-skipped.png"));

        // %2B is the encoded plus sign in the bundled file name, and the file must come back byte
        // for byte.
        HttpURLConnection content = request("GET", "/content/0001%2Bmedium.assetGroup", token, null);
        assertArrayEquals(bundled, content.getInputStream().readAllBytes());
        // A request with no token and one with a wrong token are both refused with 401.
        assertEquals(401, request("GET", "/content/0001%2Bmedium.assetGroup", null, null).getResponseCode());
        assertEquals(401, request("POST", "/portrait-images", "wrong", images("medium", "0001", "head.png")).getResponseCode());
    }

    @Test
    public void answersThePreflightWithCorsHeadersAndAMissingGroupWith500() throws Exception {
        // HttpURLConnection won't send Origin, so the preflight goes over a plain socket.
        URL url = new URL(baseUrl);
        // Connection: close makes the server end the stream, which is what lets readAllBytes
        // return.
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            socket.getOutputStream().write(("OPTIONS /portrait-images HTTP/1.1\r\nHost: localhost\r\n"
                    + "Origin: http://app.test\r\nAccess-Control-Request-Headers: authorization\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The preflight gets 204, with the request's origin and requested headers echoed back.
            assertTrue(answer, answer.startsWith("HTTP/1.1 204"));
            assertTrue(answer, answer.contains("Access-Control-Allow-Origin: http://app.test\r\n"));
            assertTrue(answer, answer.contains("Access-Control-Allow-Headers: authorization\r\n"));
        }

        // Group 0099 is not bundled, so the request fails with 500.
        assertEquals(500, request("POST", "/portrait-images", token, images("medium", "0099", "head.png")).getResponseCode());
    }

    @Test
    public void packsFilesAfterABigEndianJsonLengthWithOffsetsFromTheData() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("a", new byte[]{1, 2, 3});
        files.put("b", new byte[]{4, 5});
        // a holds 3 bytes and b holds 2, so the data part after the metadata is 5 bytes.
        byte[] bytes = new PackedAssetGroup(files).toByteArray();

        // The first two bytes hold the metadata length, high byte first, and each is masked so it
        // reads as unsigned.
        int jsonLength = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
        JSONArray meta = new JSONArray(new String(bytes, 2, jsonLength, StandardCharsets.UTF_8));
        // The array holds only the two length bytes, the JSON and the 5 data bytes, with no
        // padding.
        assertEquals(2 + jsonLength + 5, bytes.length);
        for (int i = 0; i < meta.length(); i++) {
            JSONObject entry = meta.getJSONObject(i);
            byte[] expected = files.get(entry.getString("filename"));
            assertEquals(expected.length, entry.getInt("length"));
            // Offsets count from the start of the data part, not from the start of the whole
            // array. The byte at each offset must be the first byte of that entry.
            assertEquals(expected[0], bytes[2 + jsonLength + entry.getInt("offset")]);
        }
        PackedAssetGroup back = PackedAssetGroup.fromBytes(bytes);
        assertArrayEquals(files.get("a"), back.readImageBytes("a"));
        assertArrayEquals(files.get("b"), back.readImageBytes("b"));

        // A JSON length above 32767 still fits the two unsigned bytes.
        for (int i = 0; i < 700; i++) {
            files.put("layer-" + i + "-with-a-longer-name.png", new byte[]{(byte) i});
        }
        bytes = new PackedAssetGroup(files).toByteArray();
        assertTrue((((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff)) > Short.MAX_VALUE);
        // The last entry is still found, which shows the length was read back as unsigned.
        assertArrayEquals(new byte[]{(byte) 699}, PackedAssetGroup.fromBytes(bytes).readImageBytes("layer-699-with-a-longer-name.png"));
    }

    @Test
    public void cachesNoImageOrGroupLargerThanTheCacheLimitInBytes() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // A 26 MiB layer makes the packed group bigger than the cache accepts.
        files.put("head.png", new byte[26 * 1024 * 1024]);
        byte[] group = new PackedAssetGroup(files).toByteArray();
        int[] reads = {0};
        // The proxy answers every content-manager call with the same group bytes and counts the
        // calls.
        ContentDownloadManager content = (ContentDownloadManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContentDownloadManager.class}, (proxy, method, args) -> {
                    reads[0]++;
                    return group;
                });
        DeviceImageLoader loader = new DeviceImageLoader(null, content);
        JSONObject request = new JSONObject(images("large", "0001", "head.png"));
        loader.loadImages(request);
        loader.loadImages(request);
        // Two loads of one request fetch the group twice, so neither the image nor the group was
        // cached.
        assertEquals(2, reads[0]);
    }
}
