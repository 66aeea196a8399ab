/*
 * Plays a general kitchen-scale script through the page with DelegateRecorder installed, then runs
 * the measuring calls. It checks the battery level, the live weights with their stability, units
 * and conversions, one unit change and the stored history that reach the delegate. It also checks
 * that the app wrote its replies back to the scale on FFB1.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICKitchenScaleGeneralWorkerTest {
    @Test
    public void weightsUnitAndHistoryReachTheDelegate() throws Exception {
        Page page = Page.open("examples/kitchen-general.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        assertEquals(Arrays.asList(85), delegate.get("onReceiveBattery"));
        List<ICKitchenScaleData> data = delegate.get("onReceiveKitchenScaleData");
        // Four live readings, in arrival order.
        assertEquals(4, data.size());
        assertEquals(150.0, data.get(0).value_g, 1e-9);
        assertTrue(data.get(2).isStabilized);
        // The same reading in milligrams: 312400 mg is 312.4 g.
        assertEquals(312400, data.get(2).value_mg);
        // The last reading arrives after the switch to ounces and carries the new unit.
        assertEquals(ICKitchenScaleUnit.ICKitchenScaleUnitOz, data.get(3).unit);
        assertEquals(11.02, data.get(3).value_oz, 1e-9);
        assertEquals(Arrays.asList(ICKitchenScaleUnit.ICKitchenScaleUnitOz), delegate.get("onReceiveKitchenScaleUnitChanged"));
        // Each history callback passes a whole list, so the recorder's log is a list of lists.
        List<List<ICKitchenScaleData>> history = delegate.get("onReceiveKitchenScaleHistoryData");
        assertEquals(505.0, history.get(0).get(0).value_g, 1e-9);
        assertEquals(7, history.get(0).get(0).foodId);
        assertEquals(1700000000, history.get(0).get(0).time);
        // the replies to the device info and to the stored weights
        assertTrue(page.scale.writes.contains("0000ffb1-0000-1000-8000-00805f9b34fb AC41D102A00060"));
        assertTrue(page.scale.writes.contains("0000ffb1-0000-1000-8000-00805f9b34fb AC41D102A90069"));
    }
}
