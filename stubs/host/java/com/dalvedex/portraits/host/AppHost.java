/*
 * The start-up host (stubs/, not the app). The app is a phone app whose web layer is not in this
 * repository: Robolectric is its phone here, and this class does the rest.
 * - The web layer's part: post() hands a plugin call to Capacitor's message handler exactly as the
 *   web view does; run() lets the app's main thread work and collects what the app sends back to
 *   the web view.
 * - The device's part: a WebView package for Capacitor's version check; Play Core's own local
 *   testing mode, turned on at run time, serving the asset packs kept in stubs/host/packs; the media
 *   store (MediaStoreStandIn); the user's answer to a permission dialog (allowPermissions); the
 *   app's data folder; and the AWS stand-in (AwsStandIn).
 * Session (the start command) and the tests start the app through start().
 */
package com.dalvedex.portraits.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalvedex.portraits.MainActivity;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class AppHost {
    private static final String LOCAL_TESTING_DIR = "local_testing";
    private static final File PACKS = new File("stubs/host/packs");
    private static final String DATA_FOLDER = "/data/data/com.dalvedex.portraits/files";
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

    public final MainActivity activity;
    /** The user's answer to the next permission dialogs. */
    public boolean allowPermissions = true;
    /** What ended a thread of the app, as it would end the app on a device. */
    public volatile Throwable crash;

    private final MessageHandler messageHandler;
    private final WebViewRecorder webView;
    private int lastCallbackId = 0;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;

    public static AppHost start() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        ApplicationInfo applicationInfo = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo;
        if (applicationInfo.metaData == null) {
            applicationInfo.metaData = new Bundle();
        }
        applicationInfo.metaData.putString("local_testing_dir", LOCAL_TESTING_DIR);
        File packs = new File(application.getExternalFilesDir(null), LOCAL_TESTING_DIR);
        packs.mkdirs();
        for (File pack : PACKS.listFiles(File::isDirectory)) {
            writePackApk(pack, new File(packs, pack.getName() + "-master.apk"));
        }

        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        AwsStandIn.ensureStarted();
        new File(DATA_FOLDER).mkdirs();

        return new AppHost(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** A pack as Play Core's local testing mode reads it: an APK with the files, stored, under assets/. */
    private static void writePackApk(File pack, File apk) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (File file : pack.listFiles()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                ZipEntry entry = new ZipEntry("assets/" + file.getName());
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
    }

    private AppHost(MainActivity activity) {
        this.activity = activity;
        this.webView = Shadow.extract(activity.getBridge().getWebView());
        this.messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        webView.scripts.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    /** Hands a plugin call to Capacitor as the web view does; returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        messageHandler.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        return callbackId;
    }

    /**
     * Lets the app's main thread work for about the given time, its clock following the real one,
     * answering permission dialogs; returns each script the app sent to the web view meanwhile.
     */
    public List<String> run(long millis) throws InterruptedException {
        List<String> sent = new ArrayList<>();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        do {
            mainLooper.idleFor(Duration.ofMillis(5));
            answerPermissionRequest();
            for (String script = webView.scripts.poll(); script != null; script = webView.scripts.poll()) {
                sent.add(script);
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return sent;
    }

    /** Posts a call and runs the app until its answer comes back; returns the answer. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = post(pluginId, methodName, options);
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && crash == null) {
            for (String script : run(10)) {
                JSONObject answer = answerOf(script);
                if (answer != null && callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
        }
        throw new IllegalStateException("No answer to " + pluginId + "." + methodName, crash);
    }

    /** The answer to a plugin call that a script sent to the web view carries, or null. */
    public static JSONObject answerOf(String script) throws JSONException {
        if (script == null || !script.startsWith(ANSWER_PREFIX)) {
            return null;
        }
        return new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
    }

    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastPermissionRequest) {
            return;
        }
        lastPermissionRequest = request;
        if (allowPermissions) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
