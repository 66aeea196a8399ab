/*
 * Replays a heart-rate device script through the page with the recorder installed, runs the
 * measuring calls, and expects the delegate to receive the rates 72, 75 and 80 in that order.
 */
package cn.galvilio.icdevicemanager.manager.worker.hr;

import static org.junit.Assert.assertEquals;

import cn.galvilio.icdevicemanager.manager.worker.DelegateRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICHRWorkerTest {
    @Test
    public void heartRatesReachTheDelegate() throws Exception {
        Page page = Page.open("examples/hr.txt");
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.runCalls("examples/calls-measure.txt");

        assertEquals(Arrays.asList(72, 75, 80), delegate.get("onReceiveHR"));
    }
}
