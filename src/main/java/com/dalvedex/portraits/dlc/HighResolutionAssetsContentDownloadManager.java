/*
 * Presents two asset packs as one content item with the ID "high_resolution_assets", and hands
 * every other ID unchanged to the wrapped AssetPackContentDownloadManager. For the combined ID,
 * get, startDownload and startRemove run the same operation on the first pack and then the second,
 * and merge the two results into one status. File reads go to only one of the packs, chosen from
 * the asset group number in the file name. The class keeps no state of its own beyond the wrapped
 * manager.
 */
package com.dalvedex.portraits.dlc;

import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_DOWNLOADED;
import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_DOWNLOADING;
import static com.dalvedex.portraits.dlc.DownloadableContent.STATUS_NOT_DOWNLOADED;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighResolutionAssetsContentDownloadManager implements ContentDownloadManager {

    public static final String HIGH_RESOLUTION_ASSETS_ID = "high_resolution_assets";

    private static final String DLC_00 = "high_resolution_assets_00";
    private static final String DLC_01 = "high_resolution_assets_01";
    /**
     * Used with matches(), so the whole file name must be four digits followed by
     * "+large.assetGroup". For example, "0007+large.assetGroup" matches, and any other shape of
     * name falls back to the first pack.
     */
    private static final Pattern ASSET_GROUP_REGEX = Pattern.compile("(\\d{4})\\+large\\.assetGroup$");

    private final AssetPackContentDownloadManager assetPackContentDownloadManager;

    public HighResolutionAssetsContentDownloadManager(AssetPackContentDownloadManager assetPackContentDownloadManager) {
        this.assetPackContentDownloadManager = assetPackContentDownloadManager;
    }

    @Override
    public DownloadableContent get(String contentID) throws DownloadableContentStatusException {
        if (!HIGH_RESOLUTION_ASSETS_ID.equals(contentID))
            return assetPackContentDownloadManager.get(contentID);

        // The two calls run in order. If the first throws, the second pack is never queried.
        var dlcA = assetPackContentDownloadManager.get(DLC_00);
        var dlcB = assetPackContentDownloadManager.get(DLC_01);
        return combineDownloadableContent(dlcA, dlcB);
    }

    @Override
    public DownloadableContent startDownload(String contentID) throws DownloadableContentStatusException {
        if (!HIGH_RESOLUTION_ASSETS_ID.equals(contentID))
            return assetPackContentDownloadManager.startDownload(contentID);

        // If starting the first pack's download throws, the second download is never started, and
        // no combined status is returned.
        var dlcA = assetPackContentDownloadManager.startDownload(DLC_00);
        var dlcB = assetPackContentDownloadManager.startDownload(DLC_01);
        return combineDownloadableContent(dlcA, dlcB);
    }

    @Override
    public DownloadableContent startRemove(String contentID) throws DownloadableContentStatusException {
        if (!HIGH_RESOLUTION_ASSETS_ID.equals(contentID))
            return assetPackContentDownloadManager.startRemove(contentID);

        var dlcA = assetPackContentDownloadManager.startRemove(DLC_00);
        var dlcB = assetPackContentDownloadManager.startRemove(DLC_01);
        return combineDownloadableContent(dlcA, dlcB);
    }

    @Override
    public String readFileAsString(String contentId, String fileName) throws IOException, DownloadableContentStatusException {
        if (!HIGH_RESOLUTION_ASSETS_ID.equals(contentId))
            return assetPackContentDownloadManager.readFileAsString(contentId, fileName);

        // A read goes to exactly one pack. That pack must hold the file, so the naming rule here
        // must match how the groups were split between the packs.
        var partitionId = getPartitionId(fileName);
        return assetPackContentDownloadManager.readFileAsString(partitionId, fileName);
    }

    @Override
    public byte[] readFileAsBytes(String contentID, String fileName) throws IOException, DownloadableContentStatusException {
        if (!HIGH_RESOLUTION_ASSETS_ID.equals(contentID))
            return assetPackContentDownloadManager.readFileAsBytes(contentID, fileName);

        var partitionId = getPartitionId(fileName);
        return assetPackContentDownloadManager.readFileAsBytes(partitionId, fileName);
    }

    // Odd-numbered asset groups live in the second pack, everything else in the first
    private String getPartitionId(String fileName) {
        // Worked example: "0007+large.assetGroup" captures "0007", which parses to 7. That is odd,
        // so the file goes to the second pack. "0010" gives 10, which is even, so it goes to the
        // first pack.
        Matcher matcher = ASSET_GROUP_REGEX.matcher(fileName);
        if (!matcher.matches())
            return DLC_00;

        var asString = matcher.group(1);
        if (asString == null)
            return DLC_00;

        // Exactly four digits always parse without overflow, and leading zeros are ignored.
        var asInt = Integer.parseInt(asString);
        boolean isOdd = asInt % 2 != 0;
        return isOdd ? DLC_01 : DLC_00;
    }

    /**
     * Checks the cases in a fixed order: an error in either pack, then both not downloaded, then
     * both downloaded, then either downloading. Any other pairing throws, for example one pack
     * downloaded while the other is not downloaded.
     */
    private DownloadableContent combineDownloadableContent(DownloadableContent a, DownloadableContent b) throws DownloadableContentStatusException {
        // The message includes both packs' errors, so the pack without an error shows "null" in
        // it.
        if (a.getError() != null || b.getError() != null)
            return DownloadableContent.error(HIGH_RESOLUTION_ASSETS_ID, String.format("dlc00 error = \"%s\", dlc01 error = \"%s\"", a.getError(), b.getError()));

        boolean isNotDownloaded = STATUS_NOT_DOWNLOADED.equals(a.getStatus()) && STATUS_NOT_DOWNLOADED.equals(b.getStatus());
        if (isNotDownloaded)
            return DownloadableContent.notDownloaded(HIGH_RESOLUTION_ASSETS_ID);

        boolean isDownloaded = STATUS_DOWNLOADED.equals(a.getStatus()) && STATUS_DOWNLOADED.equals(b.getStatus());
        if (isDownloaded)
            return DownloadableContent.downloaded(HIGH_RESOLUTION_ASSETS_ID, assetPackContentDownloadManager.readCompatibleVersion(a));

        boolean isDownloading = STATUS_DOWNLOADING.equals(a.getStatus()) || STATUS_DOWNLOADING.equals(b.getStatus());
        if (isDownloading)
            return DownloadableContent.downloading(HIGH_RESOLUTION_ASSETS_ID, (a.getProgress() + b.getProgress()) / 2);

        throw new DownloadableContentStatusException(String.format("HD asset packs have conflicting statuses. dlc00=%s, dlc01=%s", a.getStatus(), b.getStatus()));
    }
}
