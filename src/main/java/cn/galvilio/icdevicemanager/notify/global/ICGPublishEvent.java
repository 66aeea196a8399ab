/*
 * Holds one SDK-wide notice, built through create, which stores both fields as given.
 */
package cn.galvilio.icdevicemanager.notify.global;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * An SDK-wide notice to the BLE handler and every worker.
 */
public class ICGPublishEvent extends ICBaseEvent {

    public enum ICGPublishEventType {
        ICGPublishEventTypeMemoryWaring,
        /** model: the new ICUserInfo. */
        ICGPublishEventTypeUpdateUserInfo,
        /** model: the new List of ICUserInfo. */
        ICGPublishEventTypeUpdateUserInfoList,
        ICGPublishEventTypeSDKModeChanged,
        /** model: null for all devices not in use, or a HashMap with "identifier". */
        ICGPublishEventTypeClearCache,
        /** model: an android ScanResult obtained outside the SDK. */
        ICGPublishEventTypeScanResult,
    }

    public ICGPublishEventType type;
    /**
     * Untyped: the enum notes say what each type carries, and a reader must cast by type. Types
     * without a note state no payload.
     */
    public Object model;

    /**
     * No checks: a null type, or a model that does not match it, is stored as is.
     */
    public static ICGPublishEvent create(ICGPublishEventType type, Object model) {
        ICGPublishEvent event = new ICGPublishEvent();
        event.type = type;
        event.model = model;
        return event;
    }
}
