/*
 * Reply holder filled field by field; code gives the outcome and device the device concerned.
 */
package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * A worker's answer to the setting event with the same event id.
 */
public class ICSettingFeedbackEvent extends ICBaseEvent {
    /**
     * Boxed Integer; compare it with equals, not ==.
     */
    public Integer feedbackEventId;
    public ICConstant.ICSettingCallBackCode code;
    public ICDevice device;
}
