/*
 * Request event for the BLE handler. type names the operation, identifier the target peripheral,
 * and either model or obj carries the arguments. Each create factory fills one payload field and
 * leaves the other null.
 */
package cn.galvilio.icdevicemanager.notify.ble;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;

/**
 * A request to the BLE handler for the peripheral with the given identifier.
 */
public class ICBlePublishEvent extends ICBaseEvent {

    public enum ICBlePublishEventType {
        ICBlePublishEventTypeStartScan,
        ICBlePublishEventTypeStopScan,
        ICBlePublishEventTypeSearch,
        ICBlePublishEventTypeStopSearch,
        ICBlePublishEventTypeConnect,
        ICBlePublishEventTypeDisconnect,
        ICBlePublishEventTypeDiscoverService,
        ICBlePublishEventTypeDiscoverCharacteristic,
        ICBlePublishEventTypeReadValue,
        ICBlePublishEventTypeWriteValue,
        ICBlePublishEventTypeSetNotify,
        ICBlePublishEventTypeReadRSSI,
        ICBlePublishEventTypeRequestMTU,
        ICBlePublishEventTypePostAdv,
    }

    public ICBlePublishEventType type;
    public String identifier;
    /**
     * Request model (scan, search, notify, read, write).
     */
    public ICBlePBaseModel model;
    /**
     * Plain payload for requests without a model: the MTU size (Integer) or advertisement bytes.
     */
    public Object obj;

    /**
     * For requests that carry a model; obj stays null. A bare null argument selects this overload,
     * since ICBlePBaseModel is more specific than Object.
     */
    public static ICBlePublishEvent create(ICBlePublishEventType type, String identifier, ICBlePBaseModel model) {
        ICBlePublishEvent event = new ICBlePublishEvent();
        event.type = type;
        event.identifier = identifier;
        event.model = model;
        return event;
    }

    /**
     * For requests with a plain payload, such as an Integer MTU; model stays null.
     */
    public static ICBlePublishEvent create(ICBlePublishEventType type, String identifier, Object obj) {
        ICBlePublishEvent event = new ICBlePublishEvent();
        event.type = type;
        event.identifier = identifier;
        event.obj = obj;
        return event;
    }
}
