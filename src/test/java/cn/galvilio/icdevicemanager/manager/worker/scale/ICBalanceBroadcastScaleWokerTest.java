/*
 * Drives the balance broadcast worker with a recorded advertisement script and checks both of its
 * outputs. Weights arrive as "weightData" page events, while coordinates reach only the delegate
 * recorder. The recorder must be installed before runCalls, or it misses the callbacks.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICBalanceBroadcastScaleWokerTest {
    @Test
    public void readsWeightAndCoordinatesFromAdvertisements() throws Exception {
        Page page = Page.open("examples/balance-broadcast.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        List<JSONObject> weights = page.events("weightData");
        assertEquals(6, weights.size());
        // Index 5 is the last of the six readings, so the final reading must be the stabilized
        // one.
        assertTrue(weights.get(5).getBoolean("stabilized"));
        assertEquals(61.4, weights.get(5).getDouble("weightKg"), 1e-9);
        // Coordinates are not page events: the recorder keeps them as ICCoordData objects in
        // arrival order.
        List<ICCoordData> coords = delegate.get("onReceiveCoordData");
        assertEquals(2, coords.size());
        assertEquals(-8, coords.get(0).x);
        assertEquals(20, coords.get(0).y);
    }
}
