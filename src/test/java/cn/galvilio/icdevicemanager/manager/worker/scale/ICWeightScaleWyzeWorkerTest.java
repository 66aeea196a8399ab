/*
 * Runs the worker through the step script and checks the reported steps and four readings ending
 * in a stabilized one with body fat. It also checks five writes, in order, starting with the key
 * exchange.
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
public class ICWeightScaleWyzeWorkerTest {
    @Test
    public void exchangesTheKeyThenReportsStepsEndingWithBodyComposition() throws Exception {
        Page page = Page.open("examples/wyze.txt");
        page.runCalls("examples/calls-steps.txt");

        List<String> steps = new ArrayList<>();
        for (JSONObject e : page.events("measureStep")) steps.add(e.getString("step"));
        assertTrue(steps.contains("ICMeasureStepAdcStart"));
        // MeasureOver must be the very last step reported.
        assertEquals("ICMeasureStepMeasureOver", steps.get(steps.size() - 1));
        List<JSONObject> readings = page.events("weightData");
        assertEquals(4, readings.size());
        assertFalse(readings.get(2).getBoolean("stabilized"));
        JSONObject last = readings.get(3);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.5, last.getDouble("weightKg"), 0.01);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
        // key exchange, time (XORed with the key), small thing on, acknowledgements of the
        // measurement and of the stored record
        List<String> w = page.scale.writes;
        String ch = "00000001-0000-1000-8000-00805f9b34fb ";
        assertEquals(ch + "A50000F0000095", w.get(0));
        // Only the prefix is pinned, because the rest of this write carries the time.
        assertTrue(w.get(1).startsWith(ch + "A501A8010005"));
        // Writes 2 to 4 are pinned in full, so an extra or reordered write shifts these indexes
        // and fails here.
        assertEquals(ch + "A502F82200017638", w.get(2));
        assertEquals(ch + "A503A808000177D0", w.get(3));
        assertEquals(ch + "A504A809000177D2", w.get(4));
    }
}
