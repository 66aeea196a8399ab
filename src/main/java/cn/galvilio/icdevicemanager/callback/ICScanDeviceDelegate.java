/*
 * One-method callback; the scan hands each found advertisement to onScanResult as a separate
 * ICScanDeviceInfo.
 */
package cn.galvilio.icdevicemanager.callback;

import cn.galvilio.icdevicemanager.model.device.ICScanDeviceInfo;

/**
 * Receives the devices that ICDeviceManager.scanDevice finds, one call per advertisement, on the
 * main thread.
 */
public interface ICScanDeviceDelegate {
    void onScanResult(ICScanDeviceInfo scanResult);
}
