package com.dalvedex.portraits.dlc;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

public class ContentDownloadManagerFactory {
    /**
     * Builds a new manager, and so registers a new asset pack listener, on each call; the plugin
     * calls it once from load.
     */
    public static ContentDownloadManager build(Plugin plugin){
        // Get Context and Activity from the plugin
        Context context = plugin.getContext();
        AppCompatActivity activity = plugin.getActivity();

        // Get an instance of the AssetPackManager
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(context);

        // Build a new ContentDownloadManager object
        AssetPackContentDownloadManager assetPackContentDownloadManager = new AssetPackContentDownloadManager(assetPackManager, activity);
        // Callers receive the asset pack manager wrapped in
        // HighResolutionAssetsContentDownloadManager.
        return new HighResolutionAssetsContentDownloadManager(assetPackContentDownloadManager);
    }
}
