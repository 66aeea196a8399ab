/*
 * Plain holder; property is a boxed Integer, so it reads null until set.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * A characteristic UUID with its ICBleCharacteristicProperty bits.
 */
public class ICBleCharacteristicModel {
    public String characteristic;
    public Integer property;
}
