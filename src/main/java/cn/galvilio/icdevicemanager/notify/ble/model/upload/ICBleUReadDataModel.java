/*
 * Holds the bytes together with the service and the characteristic, with its property bits, that
 * they came from.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * Bytes read from, or notified by, a characteristic.
 */
public class ICBleUReadDataModel extends ICBleUBaseModel {
    public String service;
    public ICBleCharacteristicModel characteristic;
    public byte[] data;
}
