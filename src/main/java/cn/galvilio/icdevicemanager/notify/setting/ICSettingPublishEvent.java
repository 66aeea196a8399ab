/*
 * Holds one setting request, filled field by field, with no factory or checks. Nothing ties the
 * runtime class of model to type, so a payload of the wrong class surfaces only where it is cast.
 */
package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * A setting command for the worker of one device. The worker answers with an
 * ICSettingFeedbackEvent carrying the same eventId.
 */
public class ICSettingPublishEvent extends ICBaseEvent {

    /**
     * Codes are listed alphabetically. Inserting one shifts the ordinal of every code after it,
     * which matters to anything that stores ordinals or relies on them instead of names.
     */
    public enum ICSettingPublishCode {
        ICSettingPublishCodeCancelSendData,
        ICSettingPublishCodeCancelUpgradeWiFi,
        ICSettingPublishCodeCommand,
        ICSettingPublishCodeReadHistoryData,
        ICSettingPublishCodeSendData,
        ICSettingPublishCodeSendHttpsCertificateData,
        ICSettingPublishCodeSetKitchenScaleCMD,
        ICSettingPublishCodeSetKitchenScaleFactory,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetRulerBodyPartsType,
        ICSettingPublishCodeSetRulerMode,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetScaleConfigWifi,
        ICSettingPublishCodeSetScaleKey,
        ICSettingPublishCodeSetScaleLightSetting,
        ICSettingPublishCodeSetScaleOtherParam,
        ICSettingPublishCodeSetScaleServerUrl,
        ICSettingPublishCodeSetScaleSoundSetting,
        ICSettingPublishCodeSetScaleUIItem,
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetUserInfo,
        ICSettingPublishCodeSetUserList,
        ICSettingPublishCodeUpgradeWiFi,
        ICSettingPublishCodeWyzeBind,
        ICSettingPublishCodeWyzeChangeUser,
        ICSettingPublishCodeWyzeConfigWiFi,
        ICSettingPublishCodeWyzeDelAllUser,
        ICSettingPublishCodeWyzeDeleteUser,
        ICSettingPublishCodeWyzeHello,
        ICSettingPublishCodeWyzePower,
        ICSettingPublishCodeWyzeQueryBind,
        ICSettingPublishCodeWyzeReset,
        ICSettingPublishCodeWyzeScreenTime,
        ICSettingPublishCodeWyzeShowPages,
        ICSettingPublishCodeWyzeStartScanWiFi,
        ICSettingPublishCodeWyzeStartUpgrade,
        ICSettingPublishCodeWyzeStopScanWiFi,
        ICSettingPublishCodeWyzeUpdateUser,
        ICSettingPublishCodeWyzeWakeUp,
    }

    public ICSettingPublishCode type;
    /**
     * Boxed, so it is null until set. Match it against feedbackEventId with equals, since == on
     * two Integer boxes is reliable only within the cached range -128..127.
     */
    public Integer eventId;
    /**
     * Selects which worker the request is for; the class that model must have depends on type.
     */
    public ICDevice device;
    /**
     * Code-specific payload, e.g. the ICUserInfo for SetUserInfo.
     */
    public Object model;
}
