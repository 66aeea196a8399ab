/*
 * Runs the worker through the step script and checks the user info write and the answers it sends
 * to three incoming packages. It also checks the reported steps and a final eight-electrode
 * reading with segment data.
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
public class ICWeightScaleV3WorkerTest {
    @Test
    public void sendsUserInfoAnswersFramesAndReadsEightElectrodeResult() throws Exception {
        Page page = Page.open("examples/v3.txt");
        page.runCalls("examples/calls-steps.txt");

        List<String> writes = page.scale.writes;
        assertTrue(writes.get(0).startsWith("0000ffb5-0000-1000-8000-00805f9b34fb ACBA00001D"));
        // answers to the device info (package 0), the result (5) and the stored result (6)
        for (String pkg : new String[]{"00", "05", "06"}) {
            // matches() needs the whole string to fit, so each answer must be a write on the
            // 0000ffb1 characteristic. Only the two-digit fields may vary.
            assertTrue(pkg, writes.stream().anyMatch(w -> w.matches("0000ffb1-.* ACB0[0-9A-F]{2}0002" + pkg + "00[0-9A-F]{2}")));
        }
        List<JSONObject> steps = page.events("measureStep");
        // AdcStart must be the fourth step reported.
        assertEquals("ICMeasureStepAdcStart", steps.get(3).getString("step"));
        List<JSONObject> weights = page.events("weightData");
        assertEquals(4, weights.size());
        // Reading 2 is still unstable; the fourth and last is stabilized.
        assertFalse(weights.get(2).getBoolean("stabilized"));
        JSONObject last = weights.get(3);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(72.0, last.getDouble("weightKg"), 1e-9);
        assertEquals(8, last.getInt("electrode"));
        assertTrue(last.getJSONObject("segments").getDouble("leftArmMuscleKg") > 0);
    }
}
