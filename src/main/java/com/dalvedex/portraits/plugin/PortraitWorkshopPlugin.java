/*
 * Capacitor native plugin that starts a local NanoHTTPD server on load, serving app content and
 * portrait images, and hands the web side its address and access token. The token is a random UUID
 * made per plugin instance; pluginInit returns it with the base URL, and the server accepts only
 * requests that carry it. pluginInit also sets the process-wide AWS credentials from a Cognito
 * identity pool ID, and the server is stopped when the plugin is destroyed.
 */
package com.dalvedex.portraits.plugin;

import android.content.res.AssetManager;
import android.util.Log;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.dalvedex.portraits.dlc.ContentDownloadManager;
import com.dalvedex.portraits.dlc.ContentDownloadManagerFactory;
import com.dalvedex.portraits.plugin.fileiotest.FileIOTestPluginHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;

@NativePlugin
public class PortraitWorkshopPlugin extends Plugin {
    private ContentDownloadManager contentDownloadManager;
    private NanoHTTPD server;
    private String authToken = UUID.randomUUID().toString();

    @Override
    public void load() {
        super.load();
        // Built before the server, which receives it through buildPortraitWorkshopServer.
        this.contentDownloadManager = ContentDownloadManagerFactory.build(this);
        startPortraitWorkshopServer();
    }

    private void startPortraitWorkshopServer() {
        Random rng = new Random();
        int retries = 5;

        // Up to five random ports are tried, and the loop stops at the first successful start; for
        // example, nextInt returning 0 gives port 49151 and 16384 gives 65535. If every try fails,
        // server stays null and pluginInit rejects every call.
        while (this.server == null && retries > 0) {
            // Random port in the range 49151..65535
            int port = 49151 + rng.nextInt(16385);

            NanoHTTPD testServer = buildPortraitWorkshopServer(port);

            try {
                testServer.start();

                Log.d(getLogTag(), "Listening at http://localhost:" + port);

                this.server = testServer;
            } catch (IOException e) {
                Log.e(getLogTag(), "Failed to start server on port " + port, e);
            }

            retries -= 1;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The server started in load() goes with the bridge that loaded this plugin.
        if (this.server != null) {
            this.server.stop();
        }
    }

    private NanoHTTPD buildPortraitWorkshopServer(int port) {
        return new PortraitWorkshopServer(port, getLogTag(), this.authToken, getAssetManager(), this.contentDownloadManager);
    }

    @PluginMethod
    public void pluginInit(PluginCall call) {
        // Rejects with code server_down when no port could be bound.
        if (this.server == null) {
            call.reject("PortraitWorkshopServer is not running", "server_down");
            return;
        }

        // Runs before resolving, so AWSConfig.instance() succeeds by the time the web side has its
        // base URL.
        initializeAwsSdk(call);

        JSObject ret = new JSObject();
        ret.put("baseUrl", "http://localhost:" + this.server.getListeningPort());
        ret.put("authToken", this.authToken);
        call.resolve(ret);
    }

    private void initializeAwsSdk(PluginCall call) {
        String cognitoIdentityPoolId = call.getString("cognitoIdentityPoolId");
        // Each pluginInit call replaces any earlier configuration, and the region is fixed to US
        // West 2.
        AWSConfig.initialize(new CognitoCredentialsProvider(cognitoIdentityPoolId, Regions.US_WEST_2));
    }

    private AssetManager getAssetManager() {
        return getContext().getAssets();
    }

    @PluginMethod
    public void fileIOTest(PluginCall call) {
        // A new handler is made for each call, and the plugin keeps no state for it.
        FileIOTestPluginHandler handler = new FileIOTestPluginHandler();
        handler.handle(call);
    }
}
