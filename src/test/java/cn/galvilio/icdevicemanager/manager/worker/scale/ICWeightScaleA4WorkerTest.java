/*
 * Runs the worker through the step script and checks that every write is a user info command and
 * that the last one carries the expected profile. It also checks the centre data steps and the
 * final reading's weight, heart rate and body fat.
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
public class ICWeightScaleA4WorkerTest {
    @Test
    public void sendsUserInfoThenReadsWeightBalanceImpedanceAndHeartRate() throws Exception {
        Page page = Page.open("examples/a4.txt");
        page.runCalls("examples/calls-steps.txt");

        List<String> writes = page.scale.writes;
        assertFalse(writes.isEmpty());
        // The first argument prints the failing write in the assertion message.
        for (String w : writes) assertTrue(w, w.contains(" AC26010F"));
        // unit kg, user 1, 175 cm, 60.0 kg, male, 30 years
        assertTrue(writes.get(writes.size() - 1).contains("0001AF0258011E"));
        // Counts the centre data steps; the script must yield exactly three.
        int centre = 0;
        for (JSONObject step : page.events("measureStep")) {
            if (step.getString("step").equals("ICMeasureStepMeasureCenterData")) centre++;
        }
        assertEquals(3, centre);
        List<JSONObject> weights = page.events("weightData");
        assertEquals(5, weights.size());
        // Reading 2 of 5 is still unstable; only the last is stabilized.
        assertFalse(weights.get(2).getBoolean("stabilized"));
        JSONObject last = weights.get(4);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.5, last.getDouble("weightKg"), 1e-9);
        assertEquals(72, last.getInt("heartRate"));
        assertTrue(last.getDouble("bodyFatPercent") > 0);
    }
}
