/*
 * Wraps one result from the BLE handler: type says what happened, identifier names the device,
 * model holds the type-specific result and error any failure. create copies its four arguments
 * into a new event without checking them, so a null model or a model whose class does not suit
 * type passes straight through.
 */
package cn.galvilio.icdevicemanager.notify.ble.model;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;

/**
 * A result or state change reported by the BLE handler. identifier is null for adapter-wide
 * events.
 */
public class ICBleUploadEvent extends ICBaseEvent {

    /**
     * Each value names a kind of result; the enum does not fix which model class goes with it, so
     * the reader has to know that for each type.
     */
    public enum ICBleUploadEventType {
        ICBleUploadEventTypeStateChanged,
        ICBleUploadEventTypeStateTurningOff,
        ICBleUploadEventTypeScanDevice,
        ICBleUploadEventTypeSearch,
        ICBleUploadEventTypeConnectChanged,
        ICBleUploadEventTypeDiscoverService,
        ICBleUploadEventTypeDiscoverCharacteristic,
        ICBleUploadEventTypeSetNotify,
        ICBleUploadEventTypeWriteData,
        ICBleUploadEventTypeReadData,
        ICBleUploadEventTypeReadRSSI,
        ICBleUploadEventTypeMTUChanged,
    }

    public ICBleUploadEventType type;
    public String identifier;
    public ICBleUBaseModel model;
    public Exception error;

    public static ICBleUploadEvent create(ICBleUploadEventType type, String identifier, ICBleUBaseModel model, Exception error) {
        ICBleUploadEvent event = new ICBleUploadEvent();
        event.type = type;
        event.identifier = identifier;
        event.model = model;
        event.error = error;
        return event;
    }
}
