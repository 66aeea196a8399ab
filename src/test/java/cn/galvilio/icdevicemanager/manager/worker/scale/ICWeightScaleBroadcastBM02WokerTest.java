/*
 * Feeds advertisement packets through the worker, with no writes involved. It checks the weight
 * readings and the left and right balance, which is reported as "weightCenter" events.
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
public class ICWeightScaleBroadcastBM02WokerTest {
    @Test
    public void readsWeightBodyFatAndBalanceFromAdvertisements() throws Exception {
        Page page = Page.open("examples/bm02.txt");
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> weights = page.events("weightData");
        assertEquals(8, weights.size());
        assertFalse(weights.get(0).getBoolean("stabilized"));
        // Index 7 is the last of the eight readings.
        JSONObject last = weights.get(7);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(72.4, last.getDouble("weightKg"), 1e-9);
        assertEquals(520, last.getDouble("impedance"), 1e-9);
        // Only a lower bound is checked, so the body fat calculation can change without failing
        // here.
        assertTrue(last.getDouble("bodyFatPercent") > 5);

        List<JSONObject> centre = page.events("weightCenter");
        assertEquals(2, centre.size());
        assertTrue(centre.get(1).getBoolean("stabilized"));
        // The two sides add up to the weight: 35.9 + 36.5 = 72.4 kg.
        assertEquals(35.9, centre.get(1).getDouble("leftKg"), 1e-9);
        // The looser tolerance allows floating-point rounding in rightKg.
        assertEquals(36.5, centre.get(1).getDouble("rightKg"), 1e-6);
    }
}
