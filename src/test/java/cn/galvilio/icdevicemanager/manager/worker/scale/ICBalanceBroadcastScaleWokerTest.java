package cn.galvilio.icdevicemanager.manager.worker.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ICBalanceBroadcastScaleWokerTest {
    @Test
    public void readsWeightAndCoordinatesFromAdvertisements() throws Exception {
        Page page = Page.open("examples/balance-broadcast.txt");
        page.call("PrecisionFit", "addListener", "{\"eventName\":\"weightData\"}");
        page.call("PrecisionFit", "init", "{}");
        page.pump(300);
        // The plugin leaves onReceiveCoordData empty: a delegate in front of it records them.
        Object plugin = page.activity.getBridge().getPlugin("PrecisionFit").getInstance();
        List<ICCoordData> coords = new ArrayList<>();
        ICDeviceManager.shared().setDelegate((ICDeviceManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICDeviceManagerDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onReceiveCoordData")) coords.add((ICCoordData) args[1]);
                    return method.invoke(plugin, args);
                }));
        page.call("PrecisionFit", "startScan", "{}");
        page.pump(1000);
        page.call("PrecisionFit", "connect", "{\"mac\":\"C0:10:00:00:00:03\"}");
        page.pump(4000);

        List<JSONObject> weights = page.events("weightData");
        assertEquals(6, weights.size());
        assertTrue(weights.get(5).getBoolean("stabilized"));
        assertEquals(61.4, weights.get(5).getDouble("weightKg"), 1e-9);
        assertEquals(2, coords.size());
        assertEquals(-8, coords.get(0).x);
        assertEquals(20, coords.get(0).y);
    }
}
