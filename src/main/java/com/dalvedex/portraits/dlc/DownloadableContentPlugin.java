/*
 * Capacitor plugin that exposes the content download manager to the web layer. load builds the
 * manager once. Each method reads dlcId, and filePath where needed, and rejects when either is
 * missing. It then forwards to the manager, turns any exception into a rejection with its message,
 * and resolves with a snapshot of the DLC or with {data}. Download and remove calls resolve with
 * the state at the moment they start, so progress has to be read later through get.
 */
package com.dalvedex.portraits.dlc;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DownloadableContentPlugin")
public class DownloadableContentPlugin extends Plugin {
    /**
     * Key names shared with the JavaScript caller: dlcId and filePath are call options, and the
     * rest are fields of the resolved object.
     */
    public static final String DATA = "data";
    public static final String DLC_ID = "dlcId";
    public static final String DLC_FIELD_ID = "id";
    public static final String DLC_FIELD_STATUS = "status";
    public static final String DLC_FIELD_PROGRESS = "progress";
    public static final String DLC_FIELD_COMPATIBLE_VERSION = "compatibleVersion";
    public static final String DLC_FIELD_ERROR = "error";
    public static final String FILE_PATH = "filePath";

    private ContentDownloadManager contentDownloadManager;


    @Override
    public void load() {
        Log.d(getLogTag(), "DownloadableContentPlugin.load");
        // Every plugin method dereferences this manager, so they all depend on load having run
        // first.
        contentDownloadManager = ContentDownloadManagerFactory.build(this);
    }

    @PluginMethod
    public void initialize(PluginCall call) throws Exception {
        Log.d(getLogTag(), "DownloadableContentPlugin.initialize");
        // No setup is performed; the call resolves at once with no data.
        call.resolve();
    }

    @PluginMethod
    public void get(final PluginCall call) throws Exception {
        Log.d(getLogTag(), "DownloadableContentPlugin.get");

        String dlcId = call.getString(DLC_ID);
        if (dlcId == null) {
            call.reject("dlcId cannot be null");
            return;
        }

        DownloadableContent dlc;
        try {
            // Returns the cached state, or creates a not-downloaded entry, or a downloaded one
            // when the pack is already on disk.
            dlc = contentDownloadManager.get(dlcId);
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
            return;
        }
        JSObject ret = downloadableContentToJSObject(dlc);

        Log.d(getLogTag(), "DownloadableContentPlugin.get: " + ret);
        call.resolve(ret);
    }

    @PluginMethod
    public void startDownload(final PluginCall call) throws Exception {
        Log.d(getLogTag(), "DownloadableContentPlugin.startDownload");

        String dlcId = call.getString(DLC_ID);
        if (dlcId == null) {
            call.reject("dlcId cannot be null");
            return;
        }

        DownloadableContent dlc;
        try {
            // Rejects with the status exception's message unless the DLC is currently
            // not-downloaded; otherwise it resolves with status downloading and progress 0.
            dlc = contentDownloadManager.startDownload(dlcId);
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
            return;
        }
        JSObject ret = downloadableContentToJSObject(dlc);

        Log.d(getLogTag(), "DownloadableContentPlugin.startDownload: " + ret);
        call.resolve(ret);
    }

    @PluginMethod
    public void startRemove(final PluginCall call) throws Exception {
        // The log lines use "remove" while the exposed method name is startRemove.
        Log.d(getLogTag(), "DownloadableContentPlugin.remove");

        String dlcId = call.getString(DLC_ID);
        if (dlcId == null) {
            call.reject("dlcId cannot be null");
            return;
        }

        DownloadableContent dlc;
        try {
            // Requires a downloaded DLC and resolves with the already-updated not-downloaded
            // state.
            dlc = contentDownloadManager.startRemove(dlcId);
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
            return;
        }
        JSObject ret = downloadableContentToJSObject(dlc);

        Log.d(getLogTag(), "DownloadableContentPlugin.remove: " + ret);
        call.resolve(ret);
    }

    @PluginMethod
    public void readFileAsString(final PluginCall call) throws Exception {
        String dlcId = call.getString(DLC_ID);
        if (dlcId == null) {
            call.reject("dlcId cannot be null");
            return;
        }

        String dlcFile = call.getString(FILE_PATH);
        if (dlcFile == null) {
            call.reject("filePath cannot be null");
            return;
        }

        Log.d(getLogTag(), String.format("DownloadableContentPlugin.readFileAsString: dlcId=%s, filePath=%s", dlcId, dlcFile));
        String fileContents;
        try {
            // Reading fails and is rejected when the pack is not on the device or when the path
            // resolves outside its assets folder.
            fileContents = contentDownloadManager.readFileAsString(dlcId, dlcFile);
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage(), e);
            return;
        }

        JSObject ret = new JSObject();
        // The file text is returned under the "data" key.
        ret.put(DATA, fileContents);
        Log.d(getLogTag(), String.format("DownloadableContentPlugin.readFileAsString: result=%s", ret));
        call.resolve(ret);
    }

    /**
     * Builds a fresh object from the DLC's current fields. The error key is added only when an
     * error is set.
     */
    private JSObject downloadableContentToJSObject(DownloadableContent dlc) {
        JSObject ret = new JSObject();
        ret.put(DLC_FIELD_ID, dlc.getId());
        ret.put(DLC_FIELD_STATUS, dlc.getStatus());
        ret.put(DLC_FIELD_PROGRESS, dlc.getProgress());
        ret.put(DLC_FIELD_COMPATIBLE_VERSION, dlc.getCompatibleVersion());
        
        if (dlc.getError() != null) {
            ret.put(DLC_FIELD_ERROR, dlc.getError());
        }

        return ret;
    }

}
