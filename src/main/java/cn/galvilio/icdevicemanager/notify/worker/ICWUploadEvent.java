/*
 * Carries one upload-worker notification as a single object: an enum kind, the device, an
 * identifier string, an untyped payload and an optional exception, all in public mutable fields.
 * The static factory sets every field in one call. The no-argument constructor leaves them all
 * null.
 */
package cn.galvilio.icdevicemanager.notify.worker;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

public class ICWUploadEvent extends ICBaseEvent {
    public static enum ICWUploadEventType {
        /// 连接成功
        ICWUploadEventTypeConnected,
        /// 断开连接
        ICWUploadEventTypeDisConnected,
        /// 重新连接中
        ICWUploadEventTypeReConnect,
        /// 任务完成
        ICWUploadEventTypeWorkerOver,
        /// 上传数据
        ICWUploadEventTypeUploadData,
        /// 上传设备操作
        ICWUploadEventTypeDeviceOperate,
        ICWUploadEventTypeUploadDataEx,
        ICWUploadEventTypeUploadHistoryData,
        ICWUploadEventTypeUploadDeviceInfo,
        ICWUploadEventTypeUploadRSSI,
    }
    public ICWUploadEventType type;
    public ICDevice device;
    public String identifier;
    /**
     * Untyped payload, so a reader has to pick the cast from type before using it.
     */
    public Object model;
    public Exception error;

    public ICWUploadEvent() {

    }

    public static ICWUploadEvent create(ICWUploadEventType type, ICDevice device, String identifier, Object model, Exception error) {
        ICWUploadEvent event = new ICWUploadEvent();
        event.type = type;
        event.device = device;
        event.identifier = identifier;
        event.model = model;
        event.error = error;
        return event;
    }
}
