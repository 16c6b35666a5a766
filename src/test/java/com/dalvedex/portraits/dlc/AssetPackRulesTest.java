/*
 * Checks the rules of the single-pack manager and of the high-resolution manager that joins two
 * packs under one id. A pack is installed by writing files into a temporary folder that the double
 * reports as the pack's location. States change only when a test pushes a report into the listener
 * the manager registered. Each test builds fresh managers over its own double, so folders and
 * reported states do not carry over between tests.
 */
package com.dalvedex.portraits.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the asset pack managers, on a test double of Play Core's AssetPackManager. */
@RunWith(RobolectricTestRunner.class)
public class AssetPackRulesTest {
    /**
     * The combined id, whose statuses and reads are answered from the two packs below.
     */
    private static final String HIGH = HighResolutionAssetsContentDownloadManager.HIGH_RESOLUTION_ASSETS_ID;
    private static final String DLC_00 = "high_resolution_assets_00";
    private static final String DLC_01 = "high_resolution_assets_01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PackManagerDouble packs = new PackManagerDouble();
    private AssetPackContentDownloadManager manager;
    private HighResolutionAssetsContentDownloadManager high;

    @Before
    public void setUp() {
        // The high-resolution manager wraps this same manager, so both see the folders and reports
        // of one double.
        manager = new AssetPackContentDownloadManager(packs, null);
        high = new HighResolutionAssetsContentDownloadManager(manager);
    }

    /**
     * Creates a folder named after the pack, writes one text file into it and registers the folder
     * as the pack's location. Calling it again for the same pack adds another file to that folder.
     */
    private void install(String pack, String file, String text) throws IOException {
        File assets = new File(folder.getRoot(), pack);
        assets.mkdirs();
        Files.writeString(new File(assets, file).toPath(), text);
        packs.locations.put(pack, assets.getPath());
    }

    /**
     * Pushes one state update for a pack straight into the listener the manager registered, with
     * the downloaded and total bytes as given.
     */
    private void report(String pack, int status, int errorCode, long downloaded, long total) {
        packs.listener.onStateUpdate(AssetPackState.b(pack, status, errorCode, downloaded, total, 0, 0));
    }

    @Test
    public void combinesTheTwoPacks() throws Exception {
        install(DLC_00, "compatibleVersion", "7");
        install(DLC_01, "compatibleVersion", "8");
        // With both folders present the pair counts as downloaded at 100 percent, and its
        // compatible version comes from the first pack: 7, not 8.
        DownloadableContent both = high.get(HIGH);
        assertEquals("downloaded", both.getStatus());
        assertEquals(100, both.getProgress());
        assertEquals("7", both.getCompatibleVersion());

        // Removal of the pair is started before the reports below, and the pair's status then
        // follows those reports.
        high.startRemove(HIGH);
        report(DLC_00, AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, 50, 100);
        DownloadableContent oneDownloading = high.get(HIGH);
        assertEquals("downloading", oneDownloading.getStatus());
        // One pack reporting 50 of 100 bytes is expected to give a combined progress of (50 - 1) /
        // 2, which integer division makes 24.
        assertEquals((50 - 1) / 2, oneDownloading.getProgress());

        report(DLC_01, AssetPackStatus.FAILED, AssetPackErrorCode.NETWORK_ERROR, 0, 100);
        // A failed second pack makes the pair not-downloaded, even while the first pack is still
        // downloading.
        DownloadableContent failed = high.get(HIGH);
        assertEquals("not-downloaded", failed.getStatus());
        // The joined error names each pack, and writes null for the one that has no error.
        assertEquals("dlc00 error = \"null\", dlc01 error = \"NETWORK_ERROR\"", failed.getError());
    }

    @Test
    public void refusesAMixedPair() throws Exception {
        install(DLC_00, "compatibleVersion", "7");
        // Only the first pack is installed, so get refuses the half-present pair instead of
        // reporting a status.
        assertThrows(DownloadableContentStatusException.class, () -> high.get(HIGH));
    }

    @Test
    public void readsOddGroupsFromTheSecondPack() throws Exception {
        // The even group file goes into the first pack and the odd one into the second. Reads
        // through the combined id must find each one in its own pack, and a file that is not a
        // group is read from the first pack.
        install(DLC_00, "0002+large.assetGroup", "even");
        install(DLC_00, "notes.txt", "first");
        install(DLC_01, "0003+large.assetGroup", "odd");
        assertEquals("even", high.readFileAsString(HIGH, "0002+large.assetGroup"));
        assertEquals("odd", high.readFileAsString(HIGH, "0003+large.assetGroup"));
        assertEquals("first", high.readFileAsString(HIGH, "notes.txt"));
    }

    @Test
    public void checksTheStatusBeforeStartingAndPathsBeforeReading() throws Exception {
        // The pack has no folder, yet startDownload moves it out of not-downloaded. A second start
        // is therefore refused, as are a removal and a read on a pack that was never started.
        manager.startDownload("pack");
        assertThrows(DownloadableContentStatusException.class, () -> manager.startDownload("pack"));
        assertThrows(DownloadableContentStatusException.class, () -> manager.startRemove("other"));
        assertThrows(DownloadableContentStatusException.class, () -> manager.readFileAsBytes("other", "file"));

        install("pack", "inside.txt", "in");
        // The secret file sits in the temporary root, one level above the pack folder.
        new File(folder.getRoot(), "secret.txt").createNewFile();
        assertEquals("in", manager.readFileAsString("pack", "inside.txt"));
        // The path climbs out of the pack folder, so the read must fail with an IOException even
        // though the target file exists.
        assertThrows(IOException.class, () -> manager.readFileAsBytes("pack", "../secret.txt"));
    }

    @Test
    public void followsTheReportedStates() throws Exception {
        // A failed report carries the name of its error code as the error.
        report("pack", AssetPackStatus.FAILED, AssetPackErrorCode.INSUFFICIENT_STORAGE, 0, 0);
        assertEquals("INSUFFICIENT_STORAGE", manager.get("pack").getError());

        // A cancel that has no error code still gives a fixed message.
        report("pack", AssetPackStatus.CANCELED, AssetPackErrorCode.NO_ERROR, 0, 0);
        assertEquals("Cancelled by user", manager.get("pack").getError());

        report("fresh", AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, 1, 2);
        // Going back to not installed after a download step clears the pack fully: it becomes
        // not-downloaded, with progress -1 and no error.
        report("fresh", AssetPackStatus.NOT_INSTALLED, AssetPackErrorCode.NO_ERROR, 0, 0);
        DownloadableContent removed = manager.get("fresh");
        assertEquals("not-downloaded", removed.getStatus());
        assertEquals(-1, removed.getProgress());
        assertNull(removed.getError());

        report("odd", AssetPackStatus.UNKNOWN, AssetPackErrorCode.NO_ERROR, 0, 0);
        // An unknown status that has no error code still gets an error of its own.
        assertEquals("UNKNOWN_ERROR", manager.get("odd").getError());
    }

    /** Serves packs from folders; reports states only when the test says so. */
    private static class PackManagerDouble implements AssetPackManager {
        /**
         * Maps a pack name to its folder path. A pack with no entry has no location, so
         * getPackLocation answers null for it.
         */
        final Map<String, String> locations = new HashMap<>();
        AssetPackStateUpdateListener listener;

        @Override
        public void registerListener(AssetPackStateUpdateListener listener) {
            this.listener = listener;
        }

        @Override
        public AssetPackLocation getPackLocation(String packName) {
            String path = locations.get(packName);
            // path and assetsPath both give the same folder, so files are read straight from the
            // installed folder.
            return path == null ? null : new AssetPackLocation() {
                @Override
                public int packStorageMethod() {
                    return 0;
                }

                @Override
                public String path() {
                    return path;
                }

                @Override
                public String assetsPath() {
                    return path;
                }
            };
        }

        @Override
        public Task<AssetPackStates> fetch(List<String> packNames) {
            // fetch reports no state itself, so downloads move on only through report.
            return Tasks.a(null);
        }

        @Override
        public Task<Void> removePack(String packName) {
            // Forgets the folder, so later lookups see no location, but the files stay on disk.
            locations.remove(packName);
            return Tasks.a(null);
        }

        @Override
        public void unregisterListener(AssetPackStateUpdateListener listener) {
        }

        @Override
        public void clearListeners() {
        }

        @Override
        public Task<AssetPackStates> getPackStates(List<String> packNames) {
            return null;
        }

        @Override
        public AssetLocation getAssetLocation(String packName, String assetPath) {
            return null;
        }

        @Override
        public Map<String, AssetPackLocation> getPackLocations() {
            return null;
        }

        @Override
        public AssetPackStates cancel(List<String> packNames) {
            return null;
        }

        @Override
        public Task<Integer> showCellularDataConfirmation(Activity activity) {
            return null;
        }
    }
}
