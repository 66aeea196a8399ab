/*
 * Feeds advertisement packets through the worker and checks eight weight readings. The first must
 * be unstabilized and the last stabilized, with impedance and a body fat above 5 %.
 */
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
public class ICWeightScaleBroadcastBM15WokerTest {
    @Test
    public void readsWeightAndBodyFatFromAdvertisements() throws Exception {
        Page page = Page.open("examples/bm15.txt");
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> weights = page.events("weightData");
        assertEquals(8, weights.size());
        assertFalse(weights.get(0).getBoolean("stabilized"));
        // Index 7 is the last of the eight readings.
        JSONObject last = weights.get(7);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(68.2, last.getDouble("weightKg"), 1e-9);
        assertEquals(480, last.getDouble("impedance"), 1e-9);
        // Only a lower bound is checked, so the exact body fat value may change without failing.
        assertTrue(last.getDouble("bodyFatPercent") > 5);
    }
}
