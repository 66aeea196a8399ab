/*
 * Search request holding one address; nothing checks its format.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

/**
 * The MAC address to search for.
 */
public class ICBlePSearchModel extends ICBlePBaseModel {
    public String macAddr;
}
