/*
 * Hosts the app's web layer through Capacitor's bridge activity, registering the four native
 * plugins before the bridge starts, and locks phone-sized screens to portrait. It also empties the
 * saved-state bundle, so any saved state is discarded.
 */
package com.dalvedex.portraits;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.dalvedex.portraits.dlc.DownloadableContentPlugin;
import com.dalvedex.portraits.export.ImageExporterPlugin;
import com.dalvedex.portraits.iap.InAppPurchasePlugin;
import com.dalvedex.portraits.plugin.PortraitWorkshopPlugin;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lock small and normal sized screens to portrait orientation
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			// Only the size bits of screenLayout are compared. Large and xlarge screens fall
			// through the switch and keep their default orientation.
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}

		// The plugins are registered before super.onCreate, which is where Capacitor's bridge is
		// built.
		registerPlugin(ImageExporterPlugin.class);
		registerPlugin(PortraitWorkshopPlugin.class);
		registerPlugin(InAppPurchasePlugin.class);
		registerPlugin(DownloadableContentPlugin.class);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle store){
		// Make sure we don't save any states
		super.onSaveInstanceState(store);
		// The bundle is cleared after super has written into it, so nothing it stored is handed
		// back on re-creation.
		store.clear();
	}
}
