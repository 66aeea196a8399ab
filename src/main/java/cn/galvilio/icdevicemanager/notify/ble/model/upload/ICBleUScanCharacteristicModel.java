/*
 * Holds one service's characteristic list; mtuSize is a primitive int, so it reads 0 when unset.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import java.util.List;

/**
 * Characteristics of one service; MTU change events carry the usable payload size in mtuSize.
 */
public class ICBleUScanCharacteristicModel extends ICBleUBaseModel {
    public String service;
    public List<ICBleCharacteristicModel> characteristics;
    public int mtuSize;
}
