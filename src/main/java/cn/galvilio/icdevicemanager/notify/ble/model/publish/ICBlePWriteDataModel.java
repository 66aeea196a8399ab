/*
 * Write request: the bytes for one characteristic, a response mode and a delay.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.publish;

public class ICBlePWriteDataModel extends ICBlePBaseModel {

    public enum ICBlePWriteDataType {
        ICBlePWriteDataTypeWriteWithResponse,
        ICBlePWriteDataTypeWriteWithoutResponse,
    }

    public String service;
    public String characteristic;
    /**
     * The array is held by reference, so later changes to it reach the write.
     */
    public byte[] data;
    public ICBlePWriteDataType type;
    /**
     * Milliseconds the handler waits before writing.
     */
    public int time;
}
