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
public class ICWeightScaleNewWorkerTest {
    @Test
    public void sendsUnitAndTimeThenReadsWeightImpedanceAndBalance() throws Exception {
        Page page = Page.open("examples/new.txt");
        page.runCalls("examples/calls-measure.txt");

        assertEquals(2, page.scale.writes.size());
        assertTrue(page.scale.writes.get(0).endsWith(" AC20040100D1"));
        assertTrue(page.scale.writes.get(1).contains(" AC200604"));
        List<JSONObject> weights = page.events("weightData");
        assertEquals(10, weights.size());
        assertFalse(weights.get(7).getBoolean("stabilized"));
        JSONObject last = weights.get(9);
        assertTrue(last.getBoolean("stabilized"));
        assertEquals(70.5, last.getDouble("weightKg"), 1e-9);
        assertTrue(last.getDouble("bodyFatPercent") > 0);
        List<JSONObject> centre = page.events("weightCenter");
        assertEquals(3, centre.size());
        assertEquals(35.1, centre.get(2).getDouble("leftKg"), 1e-9);
        assertTrue(centre.get(2).getBoolean("stabilized"));
    }
}
