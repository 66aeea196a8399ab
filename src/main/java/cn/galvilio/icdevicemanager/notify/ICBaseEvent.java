package cn.galvilio.icdevicemanager.notify;

/**
 * Base of every event that goes through {@link ICNotificationCenter}.
 */
public class ICBaseEvent {
}
