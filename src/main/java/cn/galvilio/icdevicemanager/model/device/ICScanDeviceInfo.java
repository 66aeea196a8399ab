package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * 扫描到的设备信息
 */
public class ICScanDeviceInfo {
    /**
     * 名称
     */
    public String name;

    /**
     * 大类型
     * {@link ICConstant.ICDeviceType}
     */
    public ICConstant.ICDeviceType type;

    /**
     * 设备子类型
     * {@link ICConstant.ICDeviceSubType}
     */
    public ICConstant.ICDeviceSubType subType;

    /**
     * 设备连接类型
     * {@link ICConstant.ICDeviceCommunicationType}
     */
    public ICConstant.ICDeviceCommunicationType communicationType;

    /**
     * 蓝牙mac地址
     */
    public String macAddr;

    /**
     * 蓝牙服务信息
     */
    public List<String> services;

    /**
     * 广播信号强度
     */
    public Integer rssi;

    /**
     * 厂商特征信息
     */
    public byte[] manfactureData;

    /**
     * 广播版本号
     */
    public int st_no;

    /**
     * 设备节点标识
     */
    public int nodeId;

    /**
     * 设备标识
     */
    public Integer deviceFlag;

    /**
     * 设备支持的功能
     */
    public List<ICConstant.ICDeviceFunction> deviceFunctions;

    /**
     * 绑定状态
     */
    public Integer bindStatus;

    public Integer getBindStatus() {
        return bindStatus;
    }

    public ICConstant.ICDeviceCommunicationType getCommunicationType() {
        return communicationType;
    }

    public Integer getDeviceFlag() {
        return deviceFlag;
    }

    /**
     * Null until set.
     */
    public List<ICConstant.ICDeviceFunction> getDeviceFunctions() {
        return deviceFunctions;
    }

    public String getMacAddr() {
        return macAddr;
    }

    /**
     * Returns the array itself; writes to it change this object.
     */
    public byte[] getManfactureData() {
        return manfactureData;
    }

    public String getName() {
        return name;
    }

    /**
     * nodeId and st_no are primitive and read 0 until set, so 0 cannot be told apart from unset.
     */
    public int getNodeId() {
        return nodeId;
    }

    /**
     * rssi, deviceFlag and bindStatus are boxed and null until set; unboxing any of them to int
     * throws NullPointerException.
     */
    public Integer getRssi() {
        return rssi;
    }

    public List<String> getServices() {
        return services;
    }

    public int getSt_no() {
        return st_no;
    }

    public ICConstant.ICDeviceSubType getSubType() {
        return subType;
    }

    public ICConstant.ICDeviceType getType() {
        return type;
    }

    public void setBindStatus(Integer bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setCommunicationType(ICConstant.ICDeviceCommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public void setDeviceFlag(Integer deviceFlag) {
        this.deviceFlag = deviceFlag;
    }

    public void setDeviceFunctions(List<ICConstant.ICDeviceFunction> deviceFunctions) {
        this.deviceFunctions = deviceFunctions;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    /**
     * Stores the caller's array without copying it.
     */
    public void setManfactureData(byte[] manfactureData) {
        this.manfactureData = manfactureData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public void setSt_no(int st_no) {
        this.st_no = st_no;
    }

    public void setSubType(ICConstant.ICDeviceSubType subType) {
        this.subType = subType;
    }

    public void setType(ICConstant.ICDeviceType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // manfactureData is left out of this string.
        return "ICScanDeviceInfo{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", subType=" + subType +
                ", communicationType=" + communicationType +
                ", macAddr='" + macAddr + '\'' +
                ", services=" + services +
                ", rssi=" + rssi +
                ", st_no=" + st_no +
                ", nodeId=" + nodeId +
                ", deviceFlag=" + deviceFlag +
                ", deviceFunctions=" + deviceFunctions +
                ", bindStatus=" + bindStatus +
                '}';
    }
}
