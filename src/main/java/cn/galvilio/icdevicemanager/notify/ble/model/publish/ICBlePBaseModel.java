package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * Base of the request models carried by ICBlePublishEvent.
 */
public class ICBlePBaseModel {
}
