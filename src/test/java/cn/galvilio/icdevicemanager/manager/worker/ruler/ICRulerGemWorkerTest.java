/*
 * Plays a Gem ruler script through the page with DelegateRecorder installed, then runs the
 * measuring calls. It checks the three lengths and their stability, and a single unit change to
 * inches, that reach the delegate.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICRulerGemWorkerTest {
    @Test
    public void lengthsAndUnitReachTheDelegate() throws Exception {
        Page page = Page.open("examples/ruler-gem.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        List<ICRulerData> data = delegate.get("onReceiveRulerData");
        assertEquals(3, data.size());
        assertEquals(12.5, data.get(0).distance_cm, 1e-9);
        assertTrue(data.get(2).isStabilized);
        assertEquals(35.6, data.get(2).distance_cm, 1e-9);
        // 35.6 cm / 2.54 = 14.016, which rounds to 14.02 in at two decimals.
        assertEquals(14.02, data.get(2).distance_in, 1e-9);
        assertEquals(Arrays.asList(ICRulerUnit.ICRulerUnitInch), delegate.get("onReceiveRulerUnitChanged"));
    }
}
