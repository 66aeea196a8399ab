/*
 * Callback contract through which the device manager reports to the app: whether init worked, the
 * Bluetooth adapter state, link changes per device and per node, and every reading or setting a
 * device sends back. Each callback is tagged with the ICDevice it came from. The interface has no
 * default methods, so an implementation must provide every callback, including those for device
 * kinds it never uses. Several callbacks take Object or boxed Integer parameters whose content
 * this interface does not fix.
 */
package cn.galvilio.icdevicemanager;

import java.util.List;

import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICFoodInfo;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * What ICDeviceManager reports: its init, the Bluetooth state, and each added device's link state
 * and readings. Called on the main thread.
 */
public interface ICDeviceManagerDelegate {
    void onInitFinish(boolean bSuccess);

    void onBleState(ICConstant.ICBleState state);

    /**
     * Link state of the whole device; onNodeConnectionChanged below reports the same states for a
     * single numbered node of it.
     */
    void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state);

    void onNodeConnectionChanged(ICDevice device, int nodeId, ICConstant.ICDeviceConnectState state);

    void onReceiveWeightData(ICDevice device, ICWeightData data);

    /**
     * data is typed Object because its class varies with step; check it with instanceof before
     * casting.
     */
    void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data);

    void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data);

    void onReceiveWeightHistoryData(ICDevice device, ICWeightHistoryData data);

    void onReceiveWeightUnitChanged(ICDevice device, ICConstant.ICWeightUnit unit);

    void onReceiveCoordData(ICDevice device, ICCoordData data);

    /**
     * battery is a plain int; ext is untyped, and its content is not fixed by this interface.
     */
    void onReceiveBattery(ICDevice device, int battery, Object ext);

    void onReceiveCurrentPage(ICDevice device, Integer page);

    void onReceiveDebugData(ICDevice device, int type, Object data);

    void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo);

    void onReceiveDeviceLightSetting(ICDevice device, Object data);

    void onReceiveHistorySkipData(ICDevice device, ICSkipData data);

    void onReceiveSkipData(ICDevice device, ICSkipData data);

    void onReceiveHR(ICDevice device, int hr);

    void onReceiveRSSI(ICDevice device, int rssi);

    /**
     * The Wi-Fi callbacks take boxed Integer values, unlike the plain int of onReceiveRSSI, so
     * unboxing them needs care.
     */
    void onReceiveScanWifiInfo_W(ICDevice device, String ssid, Integer method, Integer rssi);

    void onReceiveUserInfo(ICDevice device, ICUserInfo userInfo);

    void onReceiveUserInfoList(ICDevice device, List<ICUserInfo> userInfos);

    void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent);

    void onReceiveBindState_W(ICDevice device, Integer status);

    void onReceiveConfigWifiResult(ICDevice device, ICConstant.ICConfigWifiResultType type, Object obj);

    void onReceiveCurrentWifiInfo_W(ICDevice device, Integer status, String ssid, String ip, Integer rssi);

    void onReceiveRulerData(ICDevice device, ICRulerData data);

    void onReceiveRulerUnitChanged(ICDevice device, ICConstant.ICRulerUnit unit);

    void onReceiveRulerMeasureModeChanged(ICDevice device, ICConstant.ICRulerMeasureMode mode);

    void onReceiveRulerHistoryData(ICDevice device, ICRulerData data);

    void onReceiveKitchenScaleData(ICDevice device, ICKitchenScaleData data);

    /**
     * Kitchen-scale history arrives as a whole list in one call, unlike the single-reading history
     * callbacks for weight, ruler and skip data.
     */
    void onReceiveKitchenScaleHistoryData(ICDevice device, List<ICKitchenScaleData> list);

    void onReceiveKitchenScaleCommonFoods(ICDevice device, List<ICFoodInfo> list);

    void onReceiveKitchenScaleUnitChanged(ICDevice device, ICConstant.ICKitchenScaleUnit unit);
}
