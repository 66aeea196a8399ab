package cn.galvilio.icdevicemanager.notify.worker.model.publish;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/// 上传处理者需要用户管理的设备
public class ICWPManagerDevicesModel extends ICWPBaseModel {
    /// 需要管理的设备
    public List<ICDevice> devices;
    
    /// 需要管理的设备添加回调
    public ICConstant.ICAddDeviceCallBack addCallback;
    
    /// 需要管理的设备移除回调
    public ICConstant.ICRemoveDeviceCallBack removeCallback;

    /// OTA升级模式
    public ICConstant.ICOTAMode mode;

    /// OTA升级文件路径
    public String filepath;
}
