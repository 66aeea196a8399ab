/*
 * Write helpers for update workers that wrap payload, service, characteristic and write type in an
 * ICBlePWriteDataModel and post it as a write-value BLE event instead of writing directly.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;

public class ICBaseOTAWorker extends ICBaseWorker {
    @Override
    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        // This form always uses a time of 100; the overload below takes it from afterDelayTime.
        model.time = 100;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
    }

    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type, int afterDelayTime) {
        // Only writes with response are logged, as hex under the device MAC address; other write
        // types are posted silently.
        if (type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse) {
            ICLoggerHandler.logInfo(device.getMacAddr(), "write data:%s", ICCommon.byte2hex(data));
        }
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        model.time = afterDelayTime;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);
    }
}
