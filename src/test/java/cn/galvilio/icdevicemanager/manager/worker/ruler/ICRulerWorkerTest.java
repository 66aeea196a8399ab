/*
 * Plays a ruler script through the page with DelegateRecorder installed, then runs the measuring
 * calls. It checks the exact sequence of writes sent to FEB1 and the two lengths with their
 * stability, inch value and body part that reach the delegate.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerBodyPartsType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICRulerWorkerTest {
    @Test
    public void lengthsReachTheDelegate() throws Exception {
        Page page = Page.open("examples/ruler.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        String unit = "0000feb1-0000-1000-8000-00805f9b34fb 0301000000000004";
        String shoulder = "0000feb1-0000-1000-8000-00805f9b34fb 0201000000000003";
        // The exact list: the unit write twice, then the shoulder write twice, with nothing else
        // in between.
        assertEquals(Arrays.asList(unit, unit, shoulder, shoulder), page.scale.writes);
        List<ICRulerData> data = delegate.get("onReceiveRulerData");
        assertEquals(2, data.size());
        assertFalse(data.get(0).isStabilized);
        assertEquals(75.3, data.get(0).distance_cm, 1e-9);
        assertTrue(data.get(1).isStabilized);
        assertEquals(78.2, data.get(1).distance_cm, 1e-9);
        // 78.2 cm / 2.54 = 30.79, which rounds to 30.8 in at one decimal.
        assertEquals(30.8, data.get(1).distance_in, 1e-9);
        assertEquals(ICRulerBodyPartsType.ICRulerPartsTypeWaist, data.get(1).partsType);
    }
}
