/*
 * Tracks downloadable content that is backed by Play asset packs. It keeps one mutable
 * DownloadableContent per id in a map, and both the caller-driven methods and the asset pack
 * listener update that map. get, startDownload and startRemove create or read entries and start
 * fetch or remove tasks. Progress then arrives through updateAssetPackState, which maps each pack
 * status to a status, progress and error. File reads resolve paths against the pack's assets
 * folder on disk and refuse any path that leaves it. The compatible version is the text of a file
 * at that folder's root.
 */
package com.dalvedex.portraits.dlc;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.dalvedex.portraits.dlc.AssetPackUtils.getAssetPackStatusString;
import static com.dalvedex.portraits.dlc.AssetPackUtils.getDownloadProgress;
import static com.dalvedex.portraits.dlc.AssetPackUtils.UNKNOWN_ERROR;
import static com.dalvedex.portraits.dlc.AssetPackUtils.getErrorCodeString;
import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_DOWNLOADED;
import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_DOWNLOADING;
import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_NOT_DOWNLOADED;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetPackContentDownloadManager implements ContentDownloadManager {
    private static final String TAG = AssetPackContentDownloadManager.class.getSimpleName();

    /**
     * Path, relative to the pack's assets folder, of the file whose text becomes the DLC's
     * compatible version once the pack is on disk.
     */
    private static final String DLC_COMPATIBLE_VERSION_PATH = "compatibleVersion";

    /**
     * Set as soon as the cellular data dialog is requested, so later WAITING_FOR_WIFI updates
     * never open it again for this instance.
     */
    boolean waitForWifiConfirmationShown = false;

    /**
     * The listener is registered here, so pack state changes reach updateAssetPackState as soon as
     * the manager exists; nothing in this class unregisters it.
     */
    public AssetPackContentDownloadManager(AssetPackManager assetPackManager, Activity activity) {
        // Save argument(s) to class instance fields
        this.activity = activity;
        this.assetPackManager = assetPackManager;

        // Register this listener so that we get updates about the asset packs
        assetPackManager.registerListener(this::updateAssetPackState);
    }

    @Override
    public DownloadableContent get(String id) {
        Log.d(TAG, String.format("ContentDownloadManager.get: id=%s", id));

        // The disk check below runs only the first time an id is seen; after that the cached entry
        // changes only through this class's setters and listener updates. Example: the first
        // get("x") with pack x already installed returns status downloaded, progress 100 and the
        // version read from disk.
        DownloadableContent fetched = allDlc.get(id);
        if (fetched == null) {
            fetched = DownloadableContent.notDownloaded(id);
            allDlc.put(id, fetched);

            // Asset pack is already downloaded
            if (assetPackManager.getPackLocation(id) != null) {
                fetched.setStatus(STATUS_DOWNLOADED);
                fetched.setProgress(100);
                fetched.setCompatibleVersion(readCompatibleVersion(fetched));
            }
        }

        return fetched;
    }

    /**
     * Same lookup as get but without the disk check, for the listener and failure paths, which set
     * the state themselves.
     */
    private DownloadableContent getDlc(String id) {
        DownloadableContent fetched = allDlc.get(id);
        if (fetched == null) {
            fetched = DownloadableContent.notDownloaded(id);
            allDlc.put(id, fetched);
        }

        return fetched;
    }

    @Override
    public DownloadableContent startDownload(String id) throws DownloadableContentStatusException {
        Log.d(TAG, String.format("ContentDownloadManager.startDownload: id=%s", id));

        // Only a not-downloaded entry may start, so a second call while downloading throws
        // DownloadableContentStatusException. The entry is marked downloading at 0 before fetch
        // returns, and the listener raises the progress afterwards.
        DownloadableContent dlc = get(id);
        checkDlcStatus(dlc, STATUS_NOT_DOWNLOADED);

        dlc.setProgress(0);
        dlc.setStatus(STATUS_DOWNLOADING);

        // Only failure is handled here; success is reported through the listener's status updates.
        assetPackManager.fetch(Collections.singletonList(id)).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                finishFailedOperation(id, "startDownload", task);
            }
        });

        return dlc;
    }

    @Override
    public DownloadableContent startRemove(String id) throws DownloadableContentStatusException {
        Log.d(TAG, String.format("ContentDownloadManager.startRemove: id=%s", id));

        // Removal requires a downloaded entry. The entry is marked not-downloaded with progress -1
        // and a null version immediately, without waiting for removePack.
        DownloadableContent dlc = get(id);
        checkDlcStatus(dlc, STATUS_DOWNLOADED);

        dlc.setProgress(-1);
        dlc.setStatus(STATUS_NOT_DOWNLOADED);
        dlc.setCompatibleVersion(null);

        assetPackManager.removePack(id).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                finishFailedOperation(id, "startRemove", task);
            }
        });

        return dlc;
    }

    @Override
    public String readFileAsString(String dlcId, String dlcFile) throws IOException, DownloadableContentStatusException {
        byte[] bytes = readFileAsBytes(dlcId, dlcFile);

        // The bytes are decoded with the platform default charset.
        return new String(bytes);
    }

    @Override
    public byte[] readFileAsBytes(String dlcId, String dlcFile) throws IOException, DownloadableContentStatusException {
        AssetPackLocation assetPackLocation = this.assetPackManager.getPackLocation(dlcId);
        // A null location means the pack is not on the device, whatever the cached entry says.
        if (assetPackLocation == null) {
            throw new DownloadableContentStatusException(String.format("DLC %s has not been downloaded, cannot read file %s", dlcId, dlcFile));
        }

        String assetsPath = assetPackLocation.assetsPath();
        File file = resolveInsideAssetsPath(assetsPath, dlcFile);

        // Read the file
        byte[] bytes = new byte[(int) file.length()];
        // The buffer is sized from File.length() narrowed to int, and try-with-resources closes
        // the stream even when reading throws.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
        }

        return bytes;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links; the result must equal
     * the base or start with the base plus a separator. Example with base /p/assets: "img/a.png"
     * gives /p/assets/img/a.png, which is accepted; "../x" gives /p/x, which throws. Adding the
     * separator keeps /p/assets2/f from passing a bare prefix test.
     */
    private static File resolveInsideAssetsPath(String assetsPath, String dlcFile) throws IOException {
        File base = new File(assetsPath).getCanonicalFile();
        File file = new File(base, dlcFile).getCanonicalFile();
        String basePath = base.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getPath().equals(basePath) && !file.getPath().startsWith(prefix)) {
            throw new IOException(String.format("File %s is outside of the DLC assets folder", dlcFile));
        }
        return file;
    }

    /**
     * Report the generic error that the given asset download task has failed.
     * @param dlcId Which DLC has failed to fetch
     * @param action User-friendly string for the action that was started, such as "startDownload".
     * @param task The task that failed.
     */
    private void finishFailedOperation(String dlcId, String action, Task<?> task) {
        String error;
        Exception taskException = task.getException();
        if (taskException != null) {
            error = action + ": fetch task failed: " + taskException.getLocalizedMessage();
        } else {
            error = action + ": fetch task failed with no exception";
        }
        Log.e(TAG, error);

        // getDlc creates the entry if it is missing, so the failure is still recorded. Setting the
        // error alongside not-downloaded and -1 lets the web side see why the operation stopped.
        DownloadableContent dlc = getDlc(dlcId);
        dlc.setError(error);
        dlc.setProgress(-1);
        dlc.setStatus(STATUS_NOT_DOWNLOADED);
    }

    /**
     * Progress mapping: PENDING 1, DOWNLOADING clamped to 1..99, TRANSFERRING 99, COMPLETED 100.
     * Apart from startDownload's 0, only completion produces 0 or 100. Example: 0 of 10 MB
     * computes 0 and is stored as 1; 10 of 10 MB computes 100 and is stored as 99 until COMPLETED.
     */
    private void updateAssetPackState(AssetPackState assetPackState) {
        String id = assetPackState.name();
        DownloadableContent dlc = getDlc(id);
        String downloadStateString = getAssetPackStatusString(assetPackState);
        Log.d(TAG, String.format("updateAssetPackState: id=%s, state=%s", id, downloadStateString));

        switch (assetPackState.status()) {
            case AssetPackStatus.PENDING:
                dlc.setStatus(STATUS_DOWNLOADING);
                dlc.setProgress(1);
                break;

            case AssetPackStatus.DOWNLOADING:
                dlc.setStatus(STATUS_DOWNLOADING);

                // Keep the progress between 1 and 99 while downloading
                int downloadPercent = getDownloadProgress(assetPackState);
                downloadPercent = Math.min(Math.max(downloadPercent, 1), 99);
                dlc.setProgress(downloadPercent);
                break;

            case AssetPackStatus.TRANSFERRING:
                dlc.setStatus(STATUS_DOWNLOADING);
                dlc.setProgress(99);
                break;

            case AssetPackStatus.COMPLETED:
                dlc.setStatus(STATUS_DOWNLOADED);
                dlc.setProgress(100);
                dlc.setCompatibleVersion(readCompatibleVersion(dlc));
                break;

            case AssetPackStatus.FAILED:
                dlc.setStatus(STATUS_NOT_DOWNLOADED);
                dlc.setProgress(-1);

                String errorCodeString = getErrorCodeString(assetPackState);
                dlc.setError(errorCodeString);
                break;

            case AssetPackStatus.CANCELED:
                dlc.setStatus(STATUS_NOT_DOWNLOADED);
                dlc.setProgress(-1);
                dlc.setError("Cancelled by user");
                break;

            // Status and progress are left as they were; the only effect is the one-time
            // confirmation request.
            case AssetPackStatus.WAITING_FOR_WIFI:
                showCellularDataConfirmation();
                break;

            case AssetPackStatus.NOT_INSTALLED:
                dlc.setStatus(STATUS_NOT_DOWNLOADED);
                dlc.setProgress(-1);
                break;

            case AssetPackStatus.UNKNOWN:
                Log.wtf(TAG, "Asset pack status unknown");
                dlc.setStatus(STATUS_NOT_DOWNLOADED);
                dlc.setProgress(-1);
                dlc.setError(UNKNOWN_ERROR);
                break;
        }

        Log.d(TAG, String.format("updateAssetPackState dlc = %s", dlc));
    }

    /**
     * Any failure, whether the pack is missing (status exception) or the file is missing or
     * unreadable, yields null instead of throwing.
     */
    public String readCompatibleVersion(DownloadableContent dlc) {
        String compatibleVersion = null;
        try {
            compatibleVersion = readFileAsString(dlc.getId(), DLC_COMPATIBLE_VERSION_PATH);
        } catch (Exception ex) {
            // No readable version file, leave the version unset
        }

        return compatibleVersion;
    }

    private void showCellularDataConfirmation() {
        if (waitForWifiConfirmationShown) {
            // Confirmation dialog was already shown, no need to show again.
            return;
        }

        // The dialog's result is only logged. A denial changes no DLC state here; any later status
        // arrives through the listener.
        assetPackManager
                .showCellularDataConfirmation(activity)
                .addOnSuccessListener(resultCode -> {
                    if (resultCode == RESULT_OK) {
                        Log.d(TAG, "Confirmation dialog has been accepted.");
                    } else if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "Confirmation dialog has been denied by the user.");
                    }
                });

        waitForWifiConfirmationShown = true;
    }

    private void checkDlcStatus(DownloadableContent dlc, String expectedStatus) throws DownloadableContentStatusException {
        // equals is called on the expected value, so an entry whose status is null fails the check
        // instead of throwing NullPointerException.
        if (!expectedStatus.equals(dlc.getStatus())) {
            throw new DownloadableContentStatusException(dlc.getId(), dlc.getStatus(), expectedStatus);
        }
    }

    private final Activity activity;
    private final AssetPackManager assetPackManager;
    /**
     * Keyed by pack name, and entries are never removed. Callers receive these same instances, so
     * later listener updates change objects that have already been returned.
     */
    private final Map<String, DownloadableContent> allDlc = new HashMap<>();
}
