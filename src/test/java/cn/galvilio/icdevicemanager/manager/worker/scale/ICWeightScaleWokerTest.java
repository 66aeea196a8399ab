/*
 * Runs the worker through the full call script and checks ten weight readings. The last must be
 * stabilized, with impedance and a body fat between 5 and 40 %. The last balance event is checked
 * as well.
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
public class ICWeightScaleWokerTest {
    @Test
    public void measuresWeightBodyFatAndBalance() throws Exception {
        Page page = Page.open("examples/scale.txt");
        page.runCalls("examples/calls.txt");

        List<JSONObject> weights = page.events("weightData");
        assertEquals(10, weights.size());
        assertFalse(weights.get(0).getBoolean("stabilized"));
        JSONObject last = weights.get(9);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.2, last.getDouble("weightKg"), 1e-9);
        assertEquals(500, last.getDouble("impedance"), 1e-9);
        assertTrue(last.getDouble("bodyFatPercent") > 5 && last.getDouble("bodyFatPercent") < 40);

        List<JSONObject> centre = page.events("weightCenter");
        // Only the last balance event is checked, and its sides add up to the weight: 34.8 + 35.4
        // = 70.2 kg.
        JSONObject balance = centre.get(centre.size() - 1);
        assertTrue(balance.getBoolean("stabilized"));
        assertEquals(34.8, balance.getDouble("leftKg"), 1e-9);
        // The looser tolerance allows floating-point rounding in rightKg.
        assertEquals(35.4, balance.getDouble("rightKg"), 1e-6);
    }
}
