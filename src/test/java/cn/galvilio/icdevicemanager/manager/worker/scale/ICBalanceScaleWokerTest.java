/*
 * Connects the balance worker through a script and checks the commands it writes before measuring,
 * then the weight and coordinate results. Each write is a characteristic UUID, a space and hex
 * bytes, so contains and endsWith pick out the part being checked. The recorder is installed
 * before runCalls so that it catches the coordinate callbacks.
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
public class ICBalanceScaleWokerTest {
    @Test
    public void sendsProfileTimeUnitThenReadsWeightAndCoordinates() throws Exception {
        Page page = Page.open("examples/balance.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        // user info, time and unit at connection, then the new profile
        assertEquals(4, page.scale.writes.size());
        assertTrue(page.scale.writes.get(0).contains(" 0302"));
        assertTrue(page.scale.writes.get(1).contains(" 0202"));
        // endsWith pins the whole payload of the last two writes, whereas the first two only need
        // a hex fragment after the space.
        assertTrue(page.scale.writes.get(2).endsWith(" 0402000000000006"));
        assertTrue(page.scale.writes.get(3).endsWith(" 030200011EAF00D3"));
        List<JSONObject> weights = page.events("weightData");
        assertEquals(6, weights.size());
        assertTrue(weights.get(5).getBoolean("stabilized"));
        assertEquals(62.1, weights.get(5).getDouble("weightKg"), 1e-9);
        List<ICCoordData> coords = delegate.get("onReceiveCoordData");
        assertEquals(2, coords.size());
        assertEquals(12, coords.get(0).x);
        assertEquals(-35, coords.get(0).y);
    }
}
