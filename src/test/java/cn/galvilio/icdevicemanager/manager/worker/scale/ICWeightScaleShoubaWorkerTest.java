/*
 * Runs the worker through a measurement and checks that live weights are followed by a final
 * stabilized reading with impedance and body fat. It also checks that nothing is written to the
 * scale.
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
public class ICWeightScaleShoubaWorkerTest {
    @Test
    public void reportsLiveWeightsThenTheFinalReadingWithBodyComposition() throws Exception {
        Page page = Page.open("examples/shouba.txt");
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> readings = page.events("weightData");
        assertEquals(8, readings.size());
        // Index 5 is still unstable; only index 7, the last of eight, is stabilized.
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
