/*
 * Holder for one device found by a scan: the advertisement fields as received, plus the type,
 * protocol and function values assigned to it.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * One classified advertisement.
 */
public class ICBleUScanDeviceModel extends ICBleUBaseModel {
    public String identifier;
    public String broadcastName;
    public String macAddr;
    /**
     * Boxed, so null can mark a missing reading, unlike the int fields, which default to 0.
     */
    public Integer rssi;
    public List<String> services;
    public byte[] manfactureData;
    public ICConstant.ICDeviceType type;
    public ICConstant.ICDeviceCommunicationType communication_type;
    public int subType;
    public int deviceSubType;
    public int deviceFlag;
    public int protocol_ver;
    public int nodeId;
    public int st_no;
    public int otaType;
    public int bindStatus;
    public int pole;
    public int freqCount;
    public List<ICConstant.ICDeviceFunction> deviceFuns;
}
