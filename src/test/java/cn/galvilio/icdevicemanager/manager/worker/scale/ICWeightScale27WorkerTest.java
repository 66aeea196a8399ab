/*
 * Runs the worker through the step script and checks the writes sent at connection and the measure
 * steps it reports. It also checks five weight readings, ending in a stabilized one with impedance
 * and body fat. Step names come from the "step" field of each "measureStep" event, collected in
 * order.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICWeightScale27WorkerTest {
    @Test
    public void sendsUsersThenReportsWeightBalanceAndImpedanceSteps() throws Exception {
        Page page = Page.open("examples/scale27.txt");
        page.runCalls("examples/calls-steps.txt");

        // user info (two pieces: AC 27 01 15 ..., then its tail) and the empty user list
        assertTrue(page.scale.writes.contains("0000ffb1-0000-1000-8000-00805f9b34fb AC2702020100D8"));
        assertTrue(page.scale.writes.stream().anyMatch(w -> w.contains(" AC270115")));
        List<String> steps = new ArrayList<>();
        for (JSONObject step : page.events("measureStep")) steps.add(step.getString("step"));
        assertTrue(steps.contains("ICMeasureStepMeasureCenterData"));
        // MeasureOver must be the very last step reported, so no step may follow it.
        assertEquals("ICMeasureStepMeasureOver", steps.get(steps.size() - 1));
        List<JSONObject> weights = page.events("weightData");
        assertEquals(5, weights.size());
        // Reading 3 is still unstable; only the fifth and last reading is stabilized.
        assertFalse(weights.get(3).getBoolean("stabilized"));
        JSONObject last = weights.get(4);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.2, last.getDouble("weightKg"), 1e-9);
        assertEquals(500, last.getDouble("impedance"), 1e-9);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
    }
}
