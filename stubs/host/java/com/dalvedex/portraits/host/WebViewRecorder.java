/*
 * Part of the start-up host (stubs/, not the app): Robolectric's WebView shadow, keeping every
 * script the app sends to the web view, in order, for AppHost to hand on as the web layer's
 * answers. Registered in robolectric.properties.
 */
package com.dalvedex.portraits.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {
    final Queue<String> scripts = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
