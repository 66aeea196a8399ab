package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICWeightScaleShoubaWorkerTest {
    @Test
    public void reportsLiveWeightsThenTheFinalReadingWithBodyComposition() throws Exception {
        Page page = Page.open("examples/shouba.txt");
        page.call("PrecisionFit", "addListener", "{\"eventName\":\"connectionChanged\"}");
        page.call("PrecisionFit", "addListener", "{\"eventName\":\"weightData\"}");
        page.call("PrecisionFit", "init", "{}");
        page.pump(300);
        page.call("PrecisionFit", "startScan", "{}");
        page.pump(500);
        page.call("PrecisionFit", "connect", "{\"mac\":\"C0:10:00:00:00:03\"}");
        page.call("PrecisionFit", "setUserInfo", "{\"mac\":\"C0:10:00:00:00:03\",\"age\":30,\"heightCm\":175}");
        page.pump(5000);

        assertTrue(page.events("connectionChanged").get(0).getBoolean("connected"));
        List<JSONObject> readings = page.events("weightData");
        assertEquals(8, readings.size());
        assertFalse(readings.get(5).getBoolean("stabilized"));
        JSONObject last = readings.get(7);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.5, last.getDouble("weightKg"), 0.01);
        assertEquals(500.0, last.getDouble("impedance"), 0.01);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
        // the unit stays kg, so the worker writes nothing
        assertTrue(page.scale.writes.isEmpty());
    }
}
