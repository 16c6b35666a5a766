/*
 * Single-method contract for acting on a Capacitor PluginCall.
 */
package com.dalvedex.portraits.plugin;

import com.getcapacitor.PluginCall;

public interface PluginHandler {
    void handle(PluginCall call);
}
