/*
 * Supplies element-layer image bytes for a render request. The bytes come from packed asset group
 * files, either bundled as app assets or downloaded as high-resolution content. Two byte-bounded
 * LRU caches sit in front of the reads: one holds single images and one holds whole decoded
 * groups. A single image miss loads its group once, and later images from that group are then
 * served from memory. The images found are returned as a new PackedAssetGroup.
 */
package com.dalvedex.portraits.plugin.pag;

import android.content.res.AssetManager;
import android.util.LruCache;

import com.amazonaws.util.IOUtils;
import com.dalvedex.portraits.dlc.ContentDownloadManager;
import com.dalvedex.portraits.dlc.DownloadableContentStatusException;
import com.dalvedex.portraits.dlc.HighResolutionAssetsContentDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceImageLoader {
    /**
     * Limits of 25 MiB for decoded groups and 10 MiB for single images, counted in bytes through
     * sizeOf.
     */
    private static final int ASSET_GROUP_CACHE_SIZE = 25 * 1024 * 1024;
    private static final int IMAGE_CACHE_SIZE = 10 * 1024 * 1024;

    private AssetManager assetManager;
    private ContentDownloadManager contentDownloadManager;

    private LruCache<String, PackedAssetGroup> assetGroupCache;
    private LruCache<String, byte[]> imageCache;

    public DeviceImageLoader(AssetManager assetManager, ContentDownloadManager contentDownloadManager) {
        this.assetManager = assetManager;
        this.contentDownloadManager = contentDownloadManager;

        // Both limits are in bytes, so each entry counts its bytes rather than one.
        assetGroupCache = new LruCache<String, PackedAssetGroup>(ASSET_GROUP_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, PackedAssetGroup value) {
                int size = 0;
                // A group's size is the sum of its file payloads, and the map keys are not
                // counted.
                for (byte[] bytes : value.files.values()) {
                    size += bytes.length;
                }
                return size;
            }
        };
        imageCache = new LruCache<String, byte[]>(IMAGE_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    public PackedAssetGroup loadImages(JSONObject imageRequest) throws JSONException, IOException, DownloadableContentStatusException {
        String renderSize = imageRequest.getString("renderSize");
        JSONArray imageReferences = imageRequest.getJSONArray("imageReferences");

        Map<String, byte[]> imageFilesMap = new HashMap<>();
        for (int i = 0; i < imageReferences.length(); i++) {
            JSONObject ir = imageReferences.getJSONObject(i);
            // References of any other type are skipped and leave no entry in the result.
            if ("elementLayer".equals(ir.getString("type"))) {
                String fileName = ir.getString("fileName");
                String groupId = ir.getString("groupId");
                String imageKey = elementImageKey(groupId, fileName, renderSize);

                // First lookup level: one image, keyed by group, file and render size.
                byte[] imageData = imageCache.get(imageKey);
                if (imageData == null) {

                    String assetGroupKey = assetGroupKey(groupId, renderSize);
                    PackedAssetGroup assetGroup = assetGroupCache.get(assetGroupKey);
                    if (assetGroup == null) {
                        // Only "large" reads the downloaded high-resolution content. Every other
                        // size reads a group bundled in the app assets.
                        if ("large".equals(renderSize)) {
                            assetGroup = readHighResolutionAssetGroup(groupId, renderSize);
                        } else {
                            assetGroup = readBakedInAssetGroup(groupId, renderSize);
                        }
                        // The group is cached so that the next image from it skips the file read
                        // and decode.
                        assetGroupCache.put(assetGroupKey, assetGroup);
                    }

                    imageData = assetGroup.readImageBytes(fileName);
                    // The array stored here is the same one still held by the cached group, so it
                    // is counted against both caches.
                    imageCache.put(imageKey, imageData);
                }

                // The result is keyed by group and file joined with "-", not by the "|" cache
                // keys.
                imageFilesMap.put(groupId + "-" + fileName, imageData);
            }
        }
        return new PackedAssetGroup(imageFilesMap);
    }

    private String elementImageKey(String groupId, String fileName, String renderSize) {
        return groupId + "|" + fileName + "|" + renderSize;
    }

    private String assetGroupKey(String groupId, String renderSize) {
        return groupId + "|" + renderSize;
    }

    private PackedAssetGroup readBakedInAssetGroup(String groupId, String renderSize) throws IOException, JSONException {
        // For example, group "g1" at size "small" opens "content/g1+small.assetGroup".
        String fileName = "content/" + groupId + "+" + renderSize + ".assetGroup";

        try (InputStream inputStream = assetManager.open(fileName)) {
            return PackedAssetGroup.fromBytes(IOUtils.toByteArray(inputStream));
        }
    }

    private PackedAssetGroup readHighResolutionAssetGroup(String groupId, String renderSize) throws JSONException, IOException, DownloadableContentStatusException {
        String fileName = groupId + "+" + renderSize + ".assetGroup";
        // The file name matches the bundled one but without the "content/" prefix, looked up under
        // the high-resolution content id.
        byte[] imageFile = contentDownloadManager.readFileAsBytes(HighResolutionAssetsContentDownloadManager.HIGH_RESOLUTION_ASSETS_ID, fileName);
        return PackedAssetGroup.fromBytes(imageFile);
    }
}
