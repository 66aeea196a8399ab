/*
 * Calls each PrecisionFit method through the bridge with the example scale and checks its reply
 * and the events it emits. Every test starts from open(), which registers listeners for four
 * events, and most tests call init and connect before the method under test. Replies are read by
 * id after pumping the page for a set number of milliseconds, so each wait must cover the work the
 * call starts.
 */
package com.ellator.rd545;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;

import standin.Page;

/** Each PrecisionFit method through MainActivity's bridge, with the scale of examples/scale.txt. */
@RunWith(RobolectricTestRunner.class)
public class PrecisionFitPluginTest {
    /**
     * The address the example scale reports in its scan result.
     */
    private static final String MAC = "D0:3E:7D:12:34:56";
    private Page page;

    @Before
    public void open() throws Exception {
        page = Page.open("examples/scale.txt");
        // weightData is not registered here; the test that needs it adds its own listener.
        for (String event : new String[]{"sdkReady", "bleState", "scanResult", "connectionChanged"}) {
            page.call("PrecisionFit", "addListener", "{\"eventName\":\"" + event + "\"}");
        }
    }

    /**
     * Sends the call, pumps for ms milliseconds, then returns the reply matching the call's id.
     */
    private JSONObject call(String method, String options, long ms) throws Exception {
        String id = page.call("PrecisionFit", method, options);
        page.pump(ms);
        return page.reply(id);
    }

    /** The link comes up in real time on the SDK's threads: give it two seconds of app time. */
    private JSONObject connect() throws Exception {
        call("init", "{}", 500);
        return call("connect", "{\"mac\":\"" + MAC + "\"}", 2000);
    }

    @Test
    public void initReportsSdkReadyAndBleStateOnce() throws Exception {
        call("init", "{}", 1000);
        assertTrue(page.events("sdkReady").get(0).getBoolean("success"));
        assertTrue(page.events("bleState").get(0).getBoolean("on"));
        // A second init still replies ready but does not emit sdkReady again.
        assertTrue(call("init", "{}", 300).getJSONObject("data").getBoolean("ready"));
        assertEquals(1, page.events("sdkReady").size());
    }

    @Test
    public void startScanReportsTheScale() throws Exception {
        call("init", "{}", 500);
        assertTrue(call("startScan", "{}", 1000).getBoolean("success"));
        JSONObject found = page.events("scanResult").get(0);
        assertEquals(MAC, found.getString("mac"));
        assertEquals("IC Scale", found.getString("name"));
        assertEquals(-58, found.getInt("rssi"));
    }

    @Test
    public void stopScanEndsScanResults() throws Exception {
        call("init", "{}", 500);
        call("startScan", "{}", 600);
        // After stopScan, another second of pumping must add no scan result.
        assertTrue(call("stopScan", "{}", 100).getBoolean("success"));
        int seen = page.events("scanResult").size();
        page.pump(1000);
        assertEquals(seen, page.events("scanResult").size());
    }

    @Test
    public void connectReportsConnectedAndNeedsMac() throws Exception {
        // A call without a mac is rejected, with the reason in the reply's error message.
        assertEquals("mac required", call("connect", "{}", 100).getJSONObject("error").getString("message"));
        assertTrue(connect().getBoolean("success"));
        JSONObject changed = page.events("connectionChanged").get(0);
        assertEquals(MAC, changed.getString("mac"));
        assertTrue(changed.getBoolean("connected"));
    }

    @Test
    public void disconnectReportsDisconnectedAndResolvesUnknownMac() throws Exception {
        connect();
        assertTrue(call("disconnect", "{\"mac\":\"" + MAC + "\"}", 1000).getBoolean("success"));
        List<JSONObject> changes = page.events("connectionChanged");
        assertFalse(changes.get(changes.size() - 1).getBoolean("connected"));
        // Disconnecting an address that was never connected still replies success.
        assertTrue(call("disconnect", "{\"mac\":\"00:11:22:33:44:55\"}", 100).getBoolean("success"));
    }

    @Test
    public void setUserInfoWritesTheProfileAndNeedsAge() throws Exception {
        connect();
        String profile = "\"mac\":\"" + MAC + "\",\"heightCm\":178,\"male\":true";
        JSONObject rejected = call("setUserInfo", "{" + profile + "}", 100);
        // Without age the call is rejected, with a message that lists the required fields.
        assertEquals("mac, age, heightCm required", rejected.getJSONObject("error").getString("message"));
        JSONObject unknown = call("setUserInfo", "{\"mac\":\"00:11:22:33:44:55\",\"age\":35,\"heightCm\":178}", 100);
        // A complete profile for an address that is not connected is rejected, and the message
        // names that address.
        assertEquals("device not connected: 00:11:22:33:44:55", unknown.getJSONObject("error").getString("message"));
        assertTrue(call("setUserInfo", "{" + profile + ",\"age\":35}", 1000).getBoolean("success"));
        // user info command: user index 0, male, age 35, 178 cm
        assertTrue(page.scale.writes.contains("0000ffb1-0000-1000-8000-00805f9b34fb 0302000123B200DB"));
    }

    @Test
    public void readingWithImpedanceButNoBodyFatIsRecalculated() throws Exception {
        // The listener is registered before connect so that the injected reading's event is
        // captured.
        page.call("PrecisionFit", "addListener", "{\"eventName\":\"weightData\"}");
        connect();
        // The profile is set before the reading arrives, so the recalculation has the age and
        // height to work with.
        call("setUserInfo", "{\"mac\":\"" + MAC + "\",\"age\":30,\"heightCm\":175}", 500);
        ICWeightData reading = new ICWeightData();
        reading.weight_kg = 70;
        reading.imp = 500;
        reading.isStabilized = true;
        ICDevice device = new ICDevice();
        device.setMacAddr(MAC);
        ((PrecisionFitPlugin) page.activity.getBridge().getPlugin("PrecisionFit").getInstance()).onReceiveWeightData(device, reading);
        page.pump(100);
        // Deurenberg 1991 for the man of the profile: fat 21.3 % (the scale's own readings differ)
        JSONObject recalculated = null;
        for (JSONObject w : page.events("weightData")) {
            // The scale's own readings also appear as weightData events. Only the injected 70 kg
            // reading is kept, and if several match, the last one wins.
            if (w.getDouble("weightKg") == 70) recalculated = w;
        }
        assertEquals(21.3, recalculated.getDouble("bodyFatPercent"), 0.1);
    }
}
