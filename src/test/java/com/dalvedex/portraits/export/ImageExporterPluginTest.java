/*
 * Calls the image export plugin through AppHost with a small PNG. It checks where and how the
 * image is written, how a denied storage permission is answered on different Android versions, and
 * how format names are mapped. A successful export answers an empty data object, and a failed one
 * answers data holding an error and a fallbackToShareDialog flag.
 */
package com.dalvedex.portraits.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.dalvedex.portraits.host.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageExporterPluginTest {
    private static JSONObject export(AppHost host, String filename, String format) throws Exception {
        // A 7 by 3 single-colour image, so the size of the written file can be checked exactly.
        Bitmap image = Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes travel over the bridge as base64 without line breaks.
        return host.call("ImageExporterPlugin", "export", new JSONObject().put("filename", filename).put("format", format)
                .put("base64Data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))).getJSONObject("data");
    }

    @Test
    public void writesTheImageUnderPicturesAfterThePermissionIsGranted() throws Exception {
        String filename = UUID.randomUUID() + ".jpg";
        assertEquals(0, export(AppHost.start(), filename, "image/jpeg").length());

        // The media folder comes from a system property set for the tests, and exports land under
        // Pictures/PortraitWorks inside it.
        File written = new File(System.getProperty("portraits.mediaFolder"), "Pictures/PortraitWorks/" + filename);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to check type and size. The PNG input must
        // come out re-encoded as the JPEG that was asked for.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(written.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(7, options.outWidth);
        assertEquals(3, options.outHeight);
    }

    @Test
    public void answersADeniedPermissionWithAnErrorAndNoShareDialogBelowAndroid13Only() throws Exception {
        AppHost host = AppHost.start();
        host.allowPermissions = false;
        String filename = UUID.randomUUID() + ".png";
        // At the test's default SDK level, a denied permission still lets the export through.
        assertEquals(0, export(host, filename, "image/png").length());
        assertTrue(new File(System.getProperty("portraits.mediaFolder"), "Pictures/PortraitWorks/" + filename).isFile());

        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, below Android 13, where the denied permission must stop the export. The
        // real level is restored in finally so the other tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            JSONObject answer = export(host, UUID.randomUUID() + ".png", "image/png");
            assertEquals("Storage permissions have not been granted.", answer.getString("error"));
            assertFalse(answer.getBoolean("fallbackToShareDialog"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mapsTheFormatWhateverItsCase() throws Exception {
        // Format matching ignores case.
        assertEquals(Bitmap.CompressFormat.PNG, new ExportableImage("a", "IMAGE/PNG", null).getCompressFormat());
        assertEquals(Bitmap.CompressFormat.JPEG, new ExportableImage("a", "image/jpeg", null).getCompressFormat());
        assertEquals(Bitmap.CompressFormat.WEBP, new ExportableImage("a", "Image/WebP", null).getCompressFormat());
        // An unsupported format makes the constructor itself throw. Through the plugin, the same
        // format becomes an Unknown format error with no share-dialog fallback.
        assertThrows(IllegalAccessException.class, () -> new ExportableImage("a", "image/gif", null));
        JSONObject answer = export(AppHost.start(), "a.gif", "image/gif");
        assertEquals("Unknown format: image/gif", answer.getString("error"));
        assertFalse(answer.getBoolean("fallbackToShareDialog"));
    }
}
