package cn.galvilio.icdevicemanager.model.device;

/**
 * 跳绳设备信息
 */
public class ICSkipDeviceInfo extends ICDeviceInfo{
    /**
     * 跳绳最多次数
     */
    public int maxSkipCount = 0;


}
