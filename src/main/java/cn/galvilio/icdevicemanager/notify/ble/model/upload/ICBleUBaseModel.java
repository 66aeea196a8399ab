/*
 * Common parent of the upload result models; it adds no fields and only hosts the property-bit
 * enum.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

/**
 * Base of the result models carried by ICBleUploadEvent.
 */
public class ICBleUBaseModel {

    /**
     * Characteristic property bits; a characteristic's property is the OR of their values.
     */
    public enum ICBleCharacteristicProperty {
        /**
         * Zero sets no bit, so a mask test such as (property & value) != 0 never matches it;
         * compare property with 0 instead. Read plus notify is 1 | 8 = 9.
         */
        ICBleCharacteristicPropertyUnSupport(0),
        ICBleCharacteristicPropertyRead(1),
        ICBleCharacteristicPropertyWrite(2),
        ICBleCharacteristicPropertyWriteWithoutResponse(4),
        ICBleCharacteristicPropertyNotify(8);

        private final int value;

        ICBleCharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
