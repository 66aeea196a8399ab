/*
 * Plays a kitchen-scale script through the page with DelegateRecorder installed, then runs the
 * measuring calls. It checks the single write the app sends to the scale, the three weights with
 * their stability, and the one unit change that reach the delegate.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICKitchenScaleWorkerTest {
    @Test
    public void weightsAndUnitReachTheDelegate() throws Exception {
        Page page = Page.open("examples/kitchen.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        // Compares the whole write log, so any extra or reordered write fails the test.
        assertEquals(Collections.singletonList("0000ffb1-0000-1000-8000-00805f9b34fb 0304000000000007"), page.scale.writes);
        List<ICKitchenScaleData> data = delegate.get("onReceiveKitchenScaleData");
        assertEquals(3, data.size());
        // The first reading is still unsettled; only a later one is stabilised.
        assertFalse(data.get(0).isStabilized);
        assertEquals(125.0, data.get(0).value_g, 1e-9);
        assertTrue(data.get(2).isStabilized);
        assertEquals(250.5, data.get(2).value_g, 1e-9);
        assertEquals(8.8, data.get(2).value_lb_oz, 1e-9);
        // Exactly one unit change is reported.
        assertEquals(Arrays.asList(ICKitchenScaleUnit.ICKitchenScaleUnitOz), delegate.get("onReceiveKitchenScaleUnitChanged"));
    }
}
