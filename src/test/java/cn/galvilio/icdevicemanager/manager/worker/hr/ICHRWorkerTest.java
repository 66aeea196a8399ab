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
        page.call("PrecisionFit", "init", "{}");
        page.pump(300);
        DelegateRecorder delegate = DelegateRecorder.install(page);
        page.call("PrecisionFit", "connect", "{\"mac\":\"C0:10:00:00:00:03\"}");
        page.pump(4000);

        assertEquals(Arrays.asList(72, 75, 80), delegate.get("onReceiveHR"));
    }
}
