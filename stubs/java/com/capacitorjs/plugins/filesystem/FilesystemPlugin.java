/*
 * Stand-in for the Capacitor Filesystem plugin's class (its library is served under no name this
 * build can use): only the member CallbackDispatcher calls, its file-transfer progress emitter.
 */
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Filesystem")
public class FilesystemPlugin extends Plugin {
    /**
     * Tells the page's "progress" listeners how far the transfer of the call's url has come.
     */
    public static void e(PluginCall call, FilesystemPlugin plugin, Integer bytes, Integer contentLength) {
        JSObject ret = new JSObject();
        ret.put("url", call.getString("url"));
        ret.put("bytes", bytes);
        ret.put("contentLength", contentLength);
        plugin.notifyListeners("progress", ret);
    }
}
