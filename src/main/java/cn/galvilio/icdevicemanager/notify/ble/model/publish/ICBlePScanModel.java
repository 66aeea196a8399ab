/*
 * Builds the service filter for a scan as a map from service to characteristic list, which can be
 * read back either as a key list or as the map itself.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Services to scan for, or the service (with its characteristics) to discover. Each service maps
 * to its characteristic list, null when none was given.
 */
public class ICBlePScanModel extends ICBlePBaseModel {

    public enum ICBlePScanType {
        ICBlePScanTypeScanDevice,
    }

    public ICBlePScanType type;

    private final HashMap<String, List<String>> _services = new HashMap<>();

    /**
     * Puts null for each service, replacing any list set earlier for it; repeated names collapse
     * to one key.
     */
    public void addServices(List<String> services) {
        for (String service : services) {
            _services.put(service, null);
        }
    }

    public void setService(String service, List<String> characteristics) {
        _services.put(service, characteristics);
    }

    /**
     * A fresh list on each call, in HashMap order rather than insertion order.
     */
    public List<String> services() {
        return new ArrayList<>(_services.keySet());
    }

    /**
     * Returns the live map, so any change the caller makes alters this model.
     */
    public Map<String, List<String>> characteristics() {
        return _services;
    }
}
