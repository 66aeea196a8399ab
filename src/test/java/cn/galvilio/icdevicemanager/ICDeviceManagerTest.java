/*
 * Checks the result codes that ICDeviceManager hands to the callbacks of addDevice, removeDevice
 * and the setting manager's setUserInfo, first before the plugin's init and then after it. Every
 * callback appends its code to one shared list. The assertions read that list by index, so they
 * depend on the callbacks arriving in the same order as the calls. Pumping the page between the
 * calls and the assertions lets the answers be delivered.
 */
package cn.galvilio.icdevicemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import standin.Page;

/** The answers of addDevice, removeDevice and the setting manager, in the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class ICDeviceManagerTest {
    /**
     * Filled by every callback in both phases and cleared after init, so an index always matches
     * the position of a call within its phase.
     */
    private final List<Object> codes = new ArrayList<>();

    private static ICDevice device(String mac) {
        ICDevice device = new ICDevice();
        device.setMacAddr(mac);
        return device;
    }

    @Test
    public void addRemoveAndSettingCodes() throws Exception {
        // The plugin's init has not been called yet, so the manager is expected to answer both
        // calls below with the not-initialised codes.
        Page page = Page.open(null);
        ICDeviceManager manager = ICDeviceManager.shared();
        ICDevice scale = device("C0:10:00:00:00:09");
        manager.addDevice(scale, (d, code) -> codes.add(code));
        manager.removeDevice(scale, (d, code) -> codes.add(code));
        page.pump(50);
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit, codes.get(0));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit, codes.get(1));

        // Inits the SDK through the page's plugin. The longer pump gives init time to finish
        // before the second round of calls.
        page.call("PrecisionFit", "init", "{}");
        page.pump(300);
        codes.clear();
        // An empty MAC is rejected as a parameter error and is never added.
        manager.addDevice(device(""), (d, code) -> codes.add(code));
        manager.addDevice(scale, (d, code) -> codes.add(code));
        manager.addDevice(device("c0:10:00:00:00:09"), (d, code) -> codes.add(code));
        // This MAC was never added, so the setting call reports the device as not found and the
        // remove below reports it as not existing.
        manager.getSettingManager().setUserInfo(device("C0:10:00:00:00:08"), new ICUserInfo(), code -> codes.add(code));
        manager.removeDevice(device("C0:10:00:00:00:08"), (d, code) -> codes.add(code));
        manager.removeDevice(scale, (d, code) -> codes.add(code));
        // A null device gives a parameter error rather than an exception.
        manager.removeDevice(null, (d, code) -> codes.add(code));
        page.pump(50);
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError, codes.get(0));
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess, codes.get(1));
        // MACs are matched whatever their case.
        assertEquals(ICConstant.ICAddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist, codes.get(2));
        assertEquals(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound, codes.get(3));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist, codes.get(4));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess, codes.get(5));
        assertEquals(ICConstant.ICRemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError, codes.get(6));
    }
}
