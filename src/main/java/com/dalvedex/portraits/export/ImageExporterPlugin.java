/*
 * Capacitor plugin that saves a base64-encoded image sent from JavaScript into a PortraitWorks
 * folder on the device. export first checks the storage permission, and below Android 13 it may
 * wait for the permission callback. Then exportImageWithPermissions picks the MediaStore path or
 * the direct file path. Both paths decode the call's parameters into an ExportableImage, write the
 * compressed bitmap, and answer the call. Failures are also sent through resolve, with an "error"
 * field and a fallbackToShareDialog flag, so the JavaScript side must check for "error".
 */
package com.dalvedex.portraits.export;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The "storage" alias groups read and write external-storage permissions. Below Android 13, export
 * requests them before writing anything.
 */
@CapacitorPlugin(
        name= "ImageExporterPlugin",
        permissions = {
                @Permission(
                        alias = "storage",
                        strings = {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }
                )
        }
)
public class ImageExporterPlugin extends Plugin {

    // At 100, JPEG and WEBP are saved at maximum quality. PNG is lossless and ignores this value.
    private static final int BITMAP_COMPRESS_QUALITY = 100;
    private static final String PORTRAITWORKS_FOLDER_NAME = "PortraitWorks";

    @PluginMethod
    public void export(PluginCall call) throws IllegalAccessException {
        // When not yet granted, the call resumes in storagePermissionCallback after the user
        // answers the dialog. Android 13 and later never grant these legacy permissions, and
        // writing through MediaStore needs none, so there the export goes ahead.
        PermissionState storagePermissionState = getPermissionState("storage");
        if (storagePermissionState != PermissionState.GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Request permissions (will trigger a dialog)
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
        } else {
            // Permissions already granted, or not needed
            exportImageWithPermissions(call);
        }
    }

    private void exportImageWithPermissions(PluginCall call) throws IllegalAccessException {
        // Android 10 and later write through MediaStore. Older versions write a file directly
        // under the external storage root. An unknown format is answered like any other failure.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exportToMediaStore(call);
            } else {
                exportImageToEnvironmentExternalStorageDirectory(call);
            }
        } catch (IllegalAccessException e) {
            // Unlike the external-storage failure, this does not suggest the share dialog as a
            // fallback.
            rejectCall(call, e.getLocalizedMessage(), false);
        }
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) throws IllegalAccessException {
        PermissionState storagePermissionState = getPermissionState("storage");
        if (storagePermissionState == PermissionState.GRANTED) {
            // Export image
            exportImageWithPermissions(call);
        } else {
            rejectCall(call, "Storage permissions have not been granted.", false);
        }
    }

    private void exportToMediaStore(PluginCall call) throws IllegalAccessException {
        // Get export params
        ExportableImage exportableImage = buildExportableImageFromPluginCall(call);

        // Create MediaStore record
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, exportableImage.getFileName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, exportableImage.getMimeType());
        // Places the image under Pictures/PortraitWorks, and the MediaStore creates the folder
        // itself.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + PORTRAITWORKS_FOLDER_NAME);

        // Write file to media store
        Uri uri = null;
        try {
            // The record exists before any bytes are written. Because of that, each later failure
            // must reach the catch below, which deletes the record.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // Try-with-resources closes the stream before the call is resolved, and a failure
            // while closing also ends up in the catch.
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }

                // If base64Data could not be decoded, the bitmap is null. It then fails here with
                // a NullPointerException, which the catch below handles like any other failure.
                if (!exportableImage.getBitmap().compress(exportableImage.getCompressFormat(), BITMAP_COMPRESS_QUALITY, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
            }

            // Resolve the call
            JSObject response = new JSObject();
            call.resolve(response);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            rejectCall(call, ex.getLocalizedMessage(), false);
        }
    }

    private void exportImageToEnvironmentExternalStorageDirectory(PluginCall call) throws IllegalAccessException {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            var directory = Environment.getExternalStorageDirectory();
            exportImageToDirectory(call, directory);
        } else {
            // This is the only failure that sets fallbackToShareDialog to true, so the JavaScript
            // side can offer sharing instead of saving.
            rejectCall(call, "Android external storage is not accessible: externalStorageState=" + state, true);
        }
    }

    private void exportImageToDirectory(PluginCall call, File exportDirectory) throws IllegalAccessException {
        // Get export params
        ExportableImage exportableImage = buildExportableImageFromPluginCall(call);

        File exportParentDirectory = new File(exportDirectory.getAbsolutePath() + "/" + PORTRAITWORKS_FOLDER_NAME);
        // The result of mkdir is not checked. If the folder is missing and cannot be created,
        // opening the output stream fails and that error is reported instead.
        exportParentDirectory.mkdir();

        // Save image
        File outputFile = new File(exportParentDirectory, exportableImage.getFileName());
        FileOutputStream fos;
        try {
            // Stops file names from leaving the folder. For example, "../x.png" resolves to the
            // storage root, fails the prefix check and is rejected.
            if (!isInsideDirectory(exportParentDirectory, outputFile)) {
                throw new IOException("Invalid file name: " + exportableImage.getFileName());
            }
            fos = new FileOutputStream(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
            rejectCall(call, e.getLocalizedMessage(), false);
            return;
        }

        // The compress result is kept until after flush and close. That way the stream is closed
        // before a failed file is deleted.
        boolean compressed = exportableImage.getBitmap().compress(exportableImage.getCompressFormat(), BITMAP_COMPRESS_QUALITY, fos);
        try {
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            rejectCall(call, e.getLocalizedMessage(), false);
            return;
        }

        try {
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            rejectCall(call, e.getLocalizedMessage(), false);
            return;
        }

        if (!compressed) {
            // Don't leave a broken file behind
            outputFile.delete();
            rejectCall(call, "Failed to save bitmap.", false);
            return;
        }

        // Send media scan intent so the gallery shows the file
        sendMediaScanIntent(outputFile);

        // Resolve the call
        JSObject response = new JSObject();
        call.resolve(response);
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator keeps a sibling such as "PortraitWorksX/a.png" from passing a
        // plain prefix match on ".../PortraitWorks".
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void sendMediaScanIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        getContext().sendBroadcast(intent);
    }

    private Bitmap decodeBase64DataToBitmap(String b64) {
        byte[] decodedJSImage = Base64.decode(b64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image. That null only
        // fails later, when the bitmap is compressed.
        return BitmapFactory.decodeByteArray(decodedJSImage, 0, decodedJSImage.length);
    }

    private ExportableImage buildExportableImageFromPluginCall(PluginCall call) throws IllegalAccessException {
        // Reads the JavaScript parameters "filename", "format" (a MIME type) and "base64Data".
        String fileName = call.getString("filename");
        String mimeType = call.getString("format");
        Bitmap bitmap = decodeBase64DataToBitmap(call.getString("base64Data"));
        return new ExportableImage(fileName, mimeType, bitmap);
    }

    // Failures go through resolve, not reject. An error response carries "error" and
    // "fallbackToShareDialog", while a successful export resolves with an empty object.
    private void rejectCall(PluginCall call, String errorMessage, boolean fallbackToShareDialog) {
        JSObject response = new JSObject();
        response.put("error", errorMessage);
        response.put("fallbackToShareDialog", fallbackToShareDialog);
        call.resolve(response);
    }
}
