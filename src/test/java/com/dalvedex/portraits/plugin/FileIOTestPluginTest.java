/*
 * Runs the workshop plugin's file I/O timing call after pluginInit, with S3 objects supplied as
 * files in a local bucket folder. For each key, the answer holds read and write timings. Both are
 * -1 when the download failed and -2 when writing into the app's files folder failed. Downloads
 * land there under the last part of the key.
 */
package com.dalvedex.portraits.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvedex.portraits.host.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileIOTestPluginTest {
    /**
     * Where downloaded objects are expected to land.
     */
    private static final File DATA_FOLDER = new File("/data/data/com.dalvedex.portraits/files");
    /**
     * A folder whose name is used as the bucket name, placed under the folder that a system
     * property sets for the tests.
     */
    private final File bucket = new File(System.getProperty("portraits.s3Folder"), "io-test-bucket");
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The plugin is initialized before any of a test's fileIOTest calls.
        host.call("PortraitWorkshopPlugin", "pluginInit", new JSONObject().put("cognitoIdentityPoolId", "us-west-2:pool"));
    }

    private JSONObject fileIOTest(String bucketName, int n, String... keys) throws Exception {
        return host.call("PortraitWorkshopPlugin", "fileIOTest",
                new JSONObject().put("bucket", bucketName).put("files", new JSONArray(keys)).put("n", n));
    }

    @Test
    public void downloadsEachObjectAndTimesLocalWritesAndReads() throws Exception {
        byte[] small = new byte[1000];
        byte[] large = new byte[200_000];
        // Fixed seeds make the contents the same on every run.
        new Random(1).nextBytes(small);
        new Random(2).nextBytes(large);
        new File(bucket, "dir").mkdirs();
        Files.write(new File(bucket, "dir/small.bin").toPath(), small);
        Files.write(new File(bucket, "large.bin").toPath(), large);

        // n is the number of passes, and each key must report non-negative read and write times.
        JSONObject result = fileIOTest(bucket.getName(), 3, "dir/small.bin", "large.bin").getJSONObject("data");
        for (String key : new String[]{"dir/small.bin", "large.bin"}) {
            assertTrue(result.toString(), result.getJSONObject(key).getInt("read") >= 0);
            assertTrue(result.toString(), result.getJSONObject(key).getInt("write") >= 0);
        }
        // The small object, kept under dir/ in the bucket, is written without its folder part.
        assertArrayEquals(small, Files.readAllBytes(new File(DATA_FOLDER, "small.bin").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(DATA_FOLDER, "large.bin").toPath()));

        // Each pass closes what it opens.
        int open = new File("/proc/self/fd").list().length;
        // A thousand passes may leave fewer than 50 extra open descriptors. The count is read from
        // /proc/self/fd, so this check needs a Linux host.
        fileIOTest(bucket.getName(), 1000, "dir/small.bin");
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void refusesAMissingBucketOrFileListAndMarksAFailedDownloadOrDisk() throws Exception {
        assertEquals("No S3 bucket specified", fileIOTest("", 1, "large.bin").getJSONObject("error").getString("message"));
        assertEquals("No files specified for IO testing",
                fileIOTest(bucket.getName(), 1).getJSONObject("error").getString("message"));

        bucket.mkdirs();
        // A key that is absent from the bucket marks both timings as -1.
        JSONObject missing = fileIOTest(bucket.getName(), 1, "missing.bin").getJSONObject("data").getJSONObject("missing.bin");
        assertEquals(-1, missing.getInt("read"));
        assertEquals(-1, missing.getInt("write"));

        Files.write(new File(bucket, "blocked.bin").toPath(), new byte[]{1});
        File blocked = new File(DATA_FOLDER, "blocked.bin");
        // A directory at the target path makes the write fail, which gives -2 for both timings. It
        // is deleted afterwards so other tests can write there.
        blocked.mkdirs();
        try {
            JSONObject measured = fileIOTest(bucket.getName(), 2, "blocked.bin").getJSONObject("data").getJSONObject("blocked.bin");
            assertEquals(-2, measured.getInt("write"));
            assertEquals(-2, measured.getInt("read"));
        } finally {
            blocked.delete();
        }
    }
}
