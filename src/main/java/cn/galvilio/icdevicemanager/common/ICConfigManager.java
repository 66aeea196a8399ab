/*
 * Holds process-wide settings behind shared(), which lazily creates a single instance under a
 * lock; deInit drops that instance so the next shared() starts again with defaults. The instance
 * carries the Android context, the service list, the SDK mode, the ignored devices and a table of
 * device mappings keyed by product id. The tunable fields are public, so they can also be written
 * directly instead of through the setters.
 */
package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICDeviceMangerMIDeviceMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ICConfigManager {

    private Context context;
    private List<String> services;
    public ICConstant.ICSDKMode sdkMode = ICConstant.ICSDKMode.ICSDKModeDefault;
    /**
     * Default until setRssiRefreshSpeed or a direct write changes it.
     */
    public int rssiRefreshSpeed = 5000;
    public Set<ICDevice> ignoreDevices = null;
    public boolean is_fill_adc =false;
    private static ICConfigManager instance = null;
    private static final Integer lock = 1;
    private Map<Integer, ICDeviceMangerMIDeviceMap> _miiotDeviceMaps;

    private ICConfigManager() {
        ignoreDevices = new HashSet<>();
        _miiotDeviceMaps = new HashMap<>();
    }

    public static ICConfigManager shared() {
        synchronized (lock) {
            if (instance == null)
                instance = new ICConfigManager();
        }
        return instance;
    }

    public static void deInit() {
        instance = null;
    }

    public Context getContext() {
        return context;
    }


    public void setContext(Context context) {
        this.context = context;
    }


    public int getRssiRefreshSpeed() {
        return rssiRefreshSpeed;
    }

    public void setRssiRefreshSpeed(int rssiRefreshSpeed) {
        this.rssiRefreshSpeed = rssiRefreshSpeed;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public List<String> getServices() {
        return services;
    }

    /**
     * A later map with the same productId replaces the earlier one.
     */
    public void addMIDevice(ICDeviceMangerMIDeviceMap map) {
        _miiotDeviceMaps.put(map.productId, map);
    }

    /**
     * Returns null for an unknown product id.
     */
    public ICDeviceMangerMIDeviceMap getMIDeviceByProductId(int productId) {
        if (!_miiotDeviceMaps.containsKey(productId))
            return null;

        return _miiotDeviceMaps.get(productId);
    }
}
