package cn.galvilio.icdevicemanager.model.device;

/**
 * 设备基本信息
 */
public class ICDeviceInfo implements Cloneable{

    /**
     * 蓝牙mac地址
     */
    public String mac = "";

    /**
     * 设备型号
     */
    public String model = "";

    /**
     * 设备sn
     */
    public String sn = "";

    /**
     * 固件版本
     */
    public String firmwareVer = "";

    /**
     * 软件版本
     */
    public String softwareVer = "";

    /**
     * 硬件版本
     */
    public String hardwareVer = "";

    /**
     * 厂商名称
     */
    public String manufactureName = "";

    /**
     * 扩展信息
     */
    public ICDeviceInfoExt extInfo = null;

    public ICDeviceInfoExt getExtInfo() {
        return extInfo;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getMac() {
        return mac;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public String getModel() {
        return model;
    }

    public String getSn() {
        return sn;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    /**
     * Stores the reference as given; clones share the same object.
     */
    public void setExtInfo(ICDeviceInfoExt extInfo) {
        this.extInfo = extInfo;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setHardwareVer(String hardwareVer) {
        this.hardwareVer = hardwareVer;
    }

    /**
     * Accepts null; the empty-string default is not restored, which holds for every string setter
     * here.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    @Override
    public String toString() {
        // A field set to null through a setter prints as "null" here, not as the empty default.
        return "ICDeviceInfo{" +
                "mac='" + mac + '\'' +
                ", model='" + model + '\'' +
                ", sn='" + sn + '\'' +
                ", firmwareVer='" + firmwareVer + '\'' +
                ", softwareVer='" + softwareVer + '\'' +
                ", hardwareVer='" + hardwareVer + '\'' +
                ", manufactureName='" + manufactureName + '\'' +
                ", extInfo=" + extInfo +
                '}';
    }

    /**
     * Shallow copy: the string fields are immutable, but extInfo is shared between the copy and
     * the original. The class implements Cloneable, so super.clone() does not throw here and the
     * result is not null. Subclasses get a copy of their own runtime type.
     */
    @Override
    public ICDeviceInfo clone() {
        ICDeviceInfo icDeviceInfo = null;
        try{
            icDeviceInfo = (ICDeviceInfo)super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return icDeviceInfo;
    }

}
