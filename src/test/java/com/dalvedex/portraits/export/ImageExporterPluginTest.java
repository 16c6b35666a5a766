package com.dalvedex.portraits.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalvedex.portraits.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageExporterPluginTest {
    private static JSONObject export(AppHost host, String filename, String format) throws Exception {
        Bitmap image = Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return host.call("ImageExporterPlugin", "export", new JSONObject().put("filename", filename).put("format", format)
                .put("base64Data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))).getJSONObject("data");
    }

    @Test
    public void writesTheImageUnderPicturesAfterThePermissionIsGranted() throws Exception {
        String filename = UUID.randomUUID() + ".jpg";
        assertEquals(0, export(AppHost.start(), filename, "image/jpeg").length());

        File written = new File(System.getProperty("portraits.mediaFolder"), "Pictures/PortraitWorks/" + filename);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(written.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(7, options.outWidth);
        assertEquals(3, options.outHeight);
    }

    @Test
    public void answersADeniedPermissionWithAnErrorAndNoShareDialog() throws Exception {
        AppHost host = AppHost.start();
        host.allowPermissions = false;
        JSONObject answer = export(host, UUID.randomUUID() + ".png", "image/png");
        assertEquals("Storage permissions have not been granted.", answer.getString("error"));
        assertFalse(answer.getBoolean("fallbackToShareDialog"));
    }

    @Test
    public void mapsTheFormatWhateverItsCase() throws Exception {
        assertEquals(Bitmap.CompressFormat.PNG, new ExportableImage("a", "IMAGE/PNG", null).getCompressFormat());
        assertEquals(Bitmap.CompressFormat.JPEG, new ExportableImage("a", "image/jpeg", null).getCompressFormat());
        assertEquals(Bitmap.CompressFormat.WEBP, new ExportableImage("a", "Image/WebP", null).getCompressFormat());
        assertThrows(IllegalAccessException.class, () -> new ExportableImage("a", "image/gif", null));
    }
}
