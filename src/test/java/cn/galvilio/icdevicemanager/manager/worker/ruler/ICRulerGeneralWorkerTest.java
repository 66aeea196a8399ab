/*
 * Plays a general ruler script through the page with DelegateRecorder installed, then runs the
 * measuring calls. It checks the single settings write, the five lengths with their raw values,
 * modes and conversions, the mode and unit changes in order, and a stored reading with its time.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerMeasureMode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICRulerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICRulerGeneralWorkerTest {
    @Test
    public void lengthsModeUnitAndHistoryReachTheDelegate() throws Exception {
        Page page = Page.open("examples/ruler-general.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        // the settings: unit cm, length mode, then the time
        assertEquals(1, page.scale.writes.size());
        // Only the prefix is compared because the write ends with the time, which changes from run
        // to run.
        assertTrue(page.scale.writes.get(0).startsWith("0000feb1-0000-1000-8000-00805f9b34fb AC00010A0101"));
        List<ICRulerData> data = delegate.get("onReceiveRulerData");
        assertEquals(5, data.size());
        assertEquals(12.3, data.get(0).distance_cm, 1e-9);
        assertTrue(data.get(2).isStabilized);
        assertEquals(4567, data.get(2).distance);
        // The fifth reading arrives after the switch to girth mode and carries it.
        assertEquals(ICRulerMeasureMode.ICRulerMeasureModeGirth, data.get(4).mode);
        assertEquals(32.01, data.get(4).distance_in, 1e-9);
        assertEquals(Arrays.asList(ICRulerMeasureMode.ICRulerMeasureModeGirth), delegate.get("onReceiveRulerMeasureModeChanged"));
        // Both unit changes, in the order the device reported them: to inches and then back to
        // centimetres.
        assertEquals(Arrays.asList(ICRulerUnit.ICRulerUnitInch, ICRulerUnit.ICRulerUnitCM), delegate.get("onReceiveRulerUnitChanged"));
        List<ICRulerData> history = delegate.get("onReceiveRulerHistoryData");
        assertEquals(30.5, history.get(0).distance_cm, 1e-9);
        assertEquals(1700000000, history.get(0).time);
    }
}
