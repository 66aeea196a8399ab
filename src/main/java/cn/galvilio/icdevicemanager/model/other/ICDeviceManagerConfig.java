package cn.galvilio.icdevicemanager.model.other;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理初始化时的配置信息
 */
public class ICDeviceManagerConfig {
    /**
     * Stored exactly as given. There is no range check, so zero or negative values pass through.
     */
    public int rssiRefreshSpeed = 5000;
    public Context context;
    /**
     * Defaults to ICSDKModeDefault, so the competitive mode is off until set.
     */
    public ICConstant.ICSDKMode sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
    public boolean is_fill_adc = false;

    /**
     * Keyed by productId, so there is at most one entry per product id.
     */
    private Map<Integer, ICDeviceMangerMIDeviceMap> _miiotDeviceMaps;

    /**
     * Every new config is seeded with one entry for product id 14623. getMIDevices() is therefore
     * never empty unless that entry is replaced by another map with the same id.
     */
    public ICDeviceManagerConfig() {
        _miiotDeviceMaps = new HashMap<Integer, ICDeviceMangerMIDeviceMap>();
        ICDeviceMangerMIDeviceMap f03Map = new ICDeviceMangerMIDeviceMap();
        f03Map.setType(ICConstant.ICDeviceType.ICDeviceTypeFatScale);
        f03Map.setCommunicationType(ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect);
        // This plain int matches the position marked //9 in ICConstant.ICDeviceSubType. It goes
        // stale if that enum is reordered.
        f03Map.setSubType(9);
        f03Map.setOtherFlag(0);
        f03Map.setProductId(14623);
        addMIDevice(f03Map);
    }

    public boolean isIs_fill_adc() {
        return is_fill_adc;
    }

    public void setIs_fill_adc(boolean is_fill_adc) {
        this.is_fill_adc = is_fill_adc;
    }

    /**
     * 是否开启竞赛模式，默认不开启
     */
    public ICConstant.ICSDKMode getSdkMode() {
        return sdkMode;
    }

    /**
     * 设置是否开启竞赛模式，默认不开启
     */
    public void setSdkMode(ICConstant.ICSDKMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    /**
     * 获取设备rssi刷新速度
     */
    public int getRssiRefreshSpeed() {
        return rssiRefreshSpeed;
    }

    /**
     * 设置设备rssi刷新速度
     */
    public void setRssiRefreshSpeed(int rssiRefreshSpeed) {
        this.rssiRefreshSpeed = rssiRefreshSpeed;
    }

    /**
     * 获取上下文
     */
    public Context getContext() {
        return context;
    }

    /**
     * 设置上下文参数，请在创建该对象的时候添加或者之后添加，确保创建SDK时能够正确拿出该参数
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * An entry with the same productId replaces the earlier one, including the default added in
     * the constructor. The key is read once, at insert time. A null map throws
     * NullPointerException.
     */
    public void addMIDevice(ICDeviceMangerMIDeviceMap map) {
        _miiotDeviceMaps.put(map.productId, map);
    }

    /**
     * Returns null when no entry exists for productId.
     */
    public ICDeviceMangerMIDeviceMap getMIDeviceByProductId(int productId) {
        if (!_miiotDeviceMaps.containsKey(productId)) {
            return null;
        } else {
            return _miiotDeviceMaps.get(productId);
        }
    }

    /**
     * Returns a fresh copy on each call, so editing the list does not change the registered
     * entries. The order follows HashMap iteration, which is unspecified.
     */
    public List<ICDeviceMangerMIDeviceMap> getMIDevices() {
        return new ArrayList<ICDeviceMangerMIDeviceMap>(_miiotDeviceMaps.values());
    }
}
