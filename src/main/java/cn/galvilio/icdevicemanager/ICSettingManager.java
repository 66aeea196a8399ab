/*
 * Turns app setting requests into commands for the device manager; each public method picks the
 * publish code for one command and prepares its payload. The callback is handed through unchanged
 * with the command. Only code in this package can create instances.
 */
package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;

/**
 * Setting commands for one added device; ICDeviceManager.getSettingManager hands it out. Each
 * command goes to the device's worker as an ICSettingPublishEvent, and the callback gets the code
 * of the worker's ICSettingFeedbackEvent, on the main thread.
 */
public class ICSettingManager {
    public interface ICSettingCallBack {
        void onCallBack(ICConstant.ICSettingCallBackCode code);
    }

    private final ICDeviceManager manager;

    /**
     * Package-private, so only code in this package, such as ICDeviceManager, can create one bound
     * to its manager.
     */
    ICSettingManager(ICDeviceManager manager) {
        this.manager = manager;
    }

    /**
     * Sends the user's profile to the device.
     */
    public void setUserInfo(ICDevice device, ICUserInfo userInfo, ICSettingCallBack callBack) {
        // The profile is cloned before it is handed on, so later edits to the caller's object
        // cannot change the queued command; a null profile is passed on as null rather than
        // failing here.
        manager.postSetting(device, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo,
                userInfo == null ? null : userInfo.clone(), callBack);
    }
}
