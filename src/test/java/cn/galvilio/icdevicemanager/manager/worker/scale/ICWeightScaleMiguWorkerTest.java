/*
 * Runs the worker through a measurement and checks the readings, which end with a stabilized one
 * carrying body fat. It also checks the exact writes made at connection. Each write is the
 * characteristic UUID, a space and hex bytes.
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
public class ICWeightScaleMiguWorkerTest {
    @Test
    public void sendsProfileAndTimeThenReportsReadingsEndingWithBodyComposition() throws Exception {
        Page page = Page.open("examples/migu.txt");
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> readings = page.events("weightData");
        assertEquals(8, readings.size());
        // Reading 5 is still unstable; the stabilized reading comes only at index 7, the last of
        // eight.
        assertFalse(readings.get(5).getBoolean("stabilized"));
        JSONObject last = readings.get(7);
        assertTrue(last.getBoolean("stabilized"));
        // The weight is compared within 0.01 rather than exactly.
        assertEquals(70.5, last.getDouble("weightKg"), 0.01);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
        // the profile at connection twice (the default user: 172 cm, 24, male, 60.00 kg; this worker
        // sends no later profile), then the time twice
        String ch = "0000fff2-0000-1000-8000-00805f9b34fb ";
        assertEquals(ch + "BD0900AC1800701700000067", page.scale.writes.get(0));
        assertEquals(ch + "BD0900AC1800701700000067", page.scale.writes.get(1));
        // Write 2 is not checked. Only the prefix of write 3 is pinned, so the rest of the time
        // write may vary.
        assertTrue(page.scale.writes.get(3).startsWith(ch + "BD0501"));
    }
}
