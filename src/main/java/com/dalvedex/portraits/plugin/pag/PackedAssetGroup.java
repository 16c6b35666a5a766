/*
 * Reads and writes a packed bundle of named files held in one byte array. The layout is a two-byte
 * big-endian header length, then a UTF-8 JSON array of {filename, offset, length} entries, then
 * the concatenated file data. fromBytes decodes that layout into a name-to-bytes map, and
 * toByteArray builds the same layout back from the map.
 */
package com.dalvedex.portraits.plugin.pag;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackedAssetGroup {
    public static PackedAssetGroup fromBytes(byte[] bytes) throws JSONException {
        byte[] jsonSizeBytes = Arrays.copyOfRange(bytes, 0, 2);
        ByteBuffer jsonBuffer = ByteBuffer.wrap(jsonSizeBytes);
        // Masking with 0xffff reads the prefix as unsigned, which gives a header length from 0 to
        // 65535.
        int jsonSize = jsonBuffer.getShort() & 0xffff;
        // With a prefix of 0x00 0x2A, the JSON spans bytes 2 to 43 and the file data starts at 44.
        int dataStartOffset = 2 + jsonSize;

        byte[] jsonBytes = Arrays.copyOfRange(bytes, 2, dataStartOffset);
        String jsonString = new String(jsonBytes, 0, jsonBytes.length);
        JSONArray jsonArray = new JSONArray(jsonString);

        Map<String, byte[]> files = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject metaObject = jsonArray.getJSONObject(i);
            String filename = metaObject.getString("filename");
            int offset = metaObject.getInt("offset");
            int length = metaObject.getInt("length");

            // Entry offsets count from the start of the data, not the array: offset 10 with length
            // 5 copies bytes 54 to 58 when the data starts at 44.
            int startIndex = dataStartOffset + offset;
            int endIndex = startIndex + length;

            byte[] fileData = Arrays.copyOfRange(bytes, startIndex, endIndex);
            files.put(filename, fileData);
        }

        return new PackedAssetGroup(files);
    }

    /**
     * Package-visible so that DeviceImageLoader can total the payload sizes for its cache.
     */
    Map<String, byte[]> files;

    public PackedAssetGroup(Map<String, byte[]> files) {
        this.files = files;
    }

    public byte[] readImageBytes(String fileName) {
        // Returns null when the group has no file by that name.
        return files.get(fileName);
    }

    public byte[] toByteArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        int totalSize = 0;
        List<byte[]> fileBytes = new ArrayList<>();
        // Files are laid out in HashMap iteration order. Sizes 3 and 5 get offsets 0 and 3, for a
        // data total of 8.
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            String filename = e.getKey();
            byte[] bytes = e.getValue();
            int offset = totalSize;
            int length = bytes.length;

            JSONObject meta = new JSONObject();
            meta.put("filename", filename);
            meta.put("offset", offset);
            meta.put("length", length);
            jsonArray.put(meta);

            totalSize += length;

            fileBytes.add(bytes);
        }

        byte[] jsonBytes = jsonArray.toString().getBytes(StandardCharsets.UTF_8);
        int jsonSize = jsonBytes.length;
        // The data section starts after the two-byte prefix and the JSON header.
        final int jsonOffset = jsonSize + 2;

        byte[] fileDataBytes = new byte[totalSize + jsonOffset];
        int shortSize = 2;
        // The length is written high byte first, so fromBytes can read it back with getShort.
        fileDataBytes[0] = (byte) ((jsonSize >> 8) & 0xff);
        fileDataBytes[1] = (byte) (jsonSize & 0xff);

        System.arraycopy(jsonBytes, 0, fileDataBytes, shortSize, jsonSize);
        int offset = jsonSize + shortSize;
        for (byte[] bytes : fileBytes) {
            System.arraycopy(bytes, 0, fileDataBytes, offset, bytes.length);
            offset += bytes.length;
        }
        return fileDataBytes;
    }
}
