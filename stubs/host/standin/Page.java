/*
 * Stand-in for the web page, which is not part of this project. It starts MainActivity under
 * Robolectric the way Android would, with what a phone has (the Bluetooth adapter on, a WebView
 * package installed, the app's permissions granted), posts plugin calls the way the page does (JSON
 * with callbackId, pluginId, methodName and options, through the bridge's "androidBridge" message
 * handler), and collects what the bridge sends back to the page: each reply and event arrives as one
 * window.Capacitor.fromNative(...) script.
 *
 * The README's start command runs it with -Dcalls=FILE (and -Ddevice=FILE for the scale stand-in).
 * The calls file holds one line each:
 *   Plugin.method {options}    post a call; the options object may be left out
 *   wait MS                    let MS milliseconds of app time pass
 * A call of addListener subscribes to the event named by its eventName option.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.common.ICCacheManager;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;

import com.ellator.rd545.MainActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Page {
    /** Where the page prints what it sends and receives; null keeps it quiet. */
    public PrintStream out = System.out;
    public MainActivity activity;
    public Scale scale;
    /** Every message the page received, in order: the fromNative payloads. */
    public final List<JSONObject> received = new ArrayList<>();

    private WebView webView;
    private MessageHandler handler;
    private String lastScript;
    private int nextId = 1;
    private final Map<String, String> listeners = new HashMap<>();
    private final Map<String, String> calls = new HashMap<>();

    /** Starts the app, with the scale of deviceFile (or none) within range. */
    public static Page open(String deviceFile) throws Exception {
        Page page = new Page();
        page.start(deviceFile);
        return page;
    }

    private void start(String deviceFile) throws Exception {
        newProcess();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // A phone reports whichever WebView it has installed; here the package is fixed, so every
        // run sees the same one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        if (deviceFile != null) scale = new Scale(adapter, deviceFile, this);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump(100);
    }

    /**
     * A start is a new app process, as on a phone; Robolectric keeps static fields from one test to
     * the next, so the SDK's process-wide singletons of an earlier start are torn down first.
     */
    private static void newProcess() throws Exception {
        Field ble = field(ICBleHandler.class, "___gBleHandler");
        if (ble.get(null) != null) {
            // its receiver went with the earlier app
            field(ICBleHandler.class, "_bleStateReceiver").set(ble.get(null), null);
            try {
                ((ICBleHandler) ble.get(null)).deInit();
            } catch (RuntimeException e) {
                // a handler whose start was cut short has less to tear down
            }
            ble.set(null, null);
        }
        field(ICDeviceManager.class, "instance").set(null, null);
        field(ICCacheManager.class, "instance").set(null, null);
        ((Map<?, ?>) field(ICNotificationCenter.class, "subscribers").get(null)).clear();
        ICConfigManager.deInit();
        ICThreadManager.shared().deInit();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Posts a call as the page does and returns its callbackId. */
    public String call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject msg = new JSONObject();
        msg.put("callbackId", id);
        msg.put("pluginId", plugin);
        msg.put("methodName", method);
        msg.put("options", new JSONObject(options == null || options.isEmpty() ? "{}" : options));
        if (method.equals("addListener")) listeners.put(id, msg.getJSONObject("options").optString("eventName"));
        calls.put(id, plugin + "." + method);
        print("page -> " + plugin + "." + method + " " + msg.getJSONObject("options"));
        // On a phone, a page's message reaches the JavaScript interface on a WebView background
        // thread; here postMessage runs on the test's own thread.
        handler.postMessage(msg.toString());
        return id;
    }

    /** Runs the app for ms of its time, collecting what reaches the page. */
    public void pump(long ms) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        long realStart = System.nanoTime();
        long appStart = SystemClock.uptimeMillis();
        while (true) {
            // The SDK's timers and threads run in real time: the app's clock keeps pace with it.
            // Then the main looper's due tasks run one at a time, since the web view keeps only the
            // last script it ran.
            long ahead = SystemClock.uptimeMillis() - appStart - (System.nanoTime() - realStart) / 1_000_000;
            Thread.sleep(Math.max(1, ahead));
            while (!main.isIdle()) {
                main.runOneTask();
                collect();
            }
            if (scale != null) scale.tick();
            if (SystemClock.uptimeMillis() >= end) break;
            // App time moves in fixed 10 ms steps, so a main-looper task due between steps runs up
            // to 10 ms late, whereas a phone's clock runs continuously.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** The reply to the call with this callbackId, or null while none came. */
    public JSONObject reply(String callbackId) {
        for (JSONObject m : received) {
            if (callbackId.equals(m.optString("callbackId")) && !listeners.containsKey(callbackId)) return m;
        }
        return null;
    }

    /** The data of each event of this name received so far. */
    public List<JSONObject> events(String name) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : received) {
            if (name.equals(listeners.get(m.optString("callbackId")))) list.add(m.optJSONObject("data"));
        }
        return list;
    }

    public void print(String line) {
        if (out != null) out.println(line);
    }

    private void collect() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each script the bridge runs is a new string, so a repeated message is still seen.
        if (script == null || script == lastScript) return;
        lastScript = script;
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        JSONObject msg = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        received.add(msg);
        String id = msg.optString("callbackId");
        if (listeners.containsKey(id)) {
            print("page <- event " + listeners.get(id) + " " + msg.opt("data"));
        } else if (msg.optBoolean("success")) {
            print("page <- resolve " + calls.get(id) + " " + msg.opt("data"));
        } else {
            print("page <- reject " + calls.get(id) + " " + msg.opt("error"));
        }
    }

    /** Posts the calls of callsFile in order, each followed by 200 ms, as the start command does. */
    public void runCalls(String callsFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("wait ")) {
                pump(Long.parseLong(line.substring(5).trim()));
                continue;
            }
            int space = line.indexOf(' ');
            String target = space < 0 ? line : line.substring(0, space);
            int dot = target.indexOf('.');
            call(target.substring(0, dot), target.substring(dot + 1), space < 0 ? null : line.substring(space + 1));
            pump(200);
        }
    }

    /** The start command: runs the calls file named by -Dcalls. */
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String callsFile = System.getProperty("calls");
        if (callsFile == null) throw new IllegalArgumentException("name the calls file: -Dcalls=FILE");
        Page page = Page.open(System.getProperty("device"));
        page.runCalls(callsFile);
        page.pump(500);
    }
}
