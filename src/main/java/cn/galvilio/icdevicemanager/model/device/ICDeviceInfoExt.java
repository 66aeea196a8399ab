package cn.galvilio.icdevicemanager.model.device;

/**
 * Extra device information attached to ICDeviceInfo.
 */
public class ICDeviceInfoExt {
}
