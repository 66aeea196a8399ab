package cn.galvilio.icdevicemanager.model.other;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

/**
 * Shared enums and callback types for the device manager. Enums with an int code pair getValue()
 * with a static lookup that turns a code back into a constant. What a lookup returns for an
 * unknown code differs from enum to enum.
 */
public class ICConstant {

    public static enum ICDeviceType {
        ICDeviceTypeUnKnown,
        ICDeviceTypeWeightScale,
        ICDeviceTypeFatScale,
        ICDeviceTypeFatScaleWithTemperature,
        ICDeviceTypeKitchenScale,
        ICDeviceTypeRuler,
        ICDeviceTypeBalance,//体态测试仪
        ICDeviceTypeSkip,//跳绳
        ICDeviceTypeHR;//心率带
    }

    public static enum ICBleState {
        // bluetooth not detected
        ICBleStateUnknown,
        // bluetooth is not supported
        ICBleStateUnsupported,
        // unauthorized
        ICBleStateUnauthorized,
        // bluetooth is turned off
        ICBleStatePoweredOff,
        // bluetooth is turned on
        ICBleStatePoweredOn,
        ICBleStateException;
    }

    /**
     * The trailing numbers are declaration positions (ordinals). ICDeviceSubTypeRopeS2 carries no
     * number but sits at 10. Inserting or reordering an entry shifts every later position,
     * including the //9 that ICDeviceManagerConfig stores as a plain int subType.
     */
    public static enum ICDeviceSubType {
        // default
        ICDeviceSubTypeDefault, //0
        // eight electrode
        ICDeviceSubTypeEightElectrode, //1
        // height
        ICDeviceSubTypeHeight, //2
        // eight electrode
        ICDeviceSubTypeEightElectrode2, //3
        // scale dual
        ICDeviceSubTypeScaleDual, //4
        // light effect
        ICDeviceSubTypeLightEffect, //5
        // color
        ICDeviceSubTypeColor, //6
        // sound
        ICDeviceSubTypeSound, //7
        // lightAndSound
        ICDeviceSubTypeLightAndSound, //8
        // baseSt
        ICDeviceSubTypeBaseSt, //9
        // ICDeviceSubTypeRopeS2
        ICDeviceSubTypeRopeS2,
        // NewScaleProtocol
        ICDeviceSubTypeNewScale,//11
        // w
        ICDeviceSubTypeW;//12
    }

    public static enum ICDeviceCommunicationType {
        // unknown
        ICDeviceCommunicationTypeUnknown,
        // connect type
        ICDeviceCommunicationTypeConnect,
        // broadcast type
        ICDeviceCommunicationTypeBroadcast;
    }

    public static enum ICDeviceConnectState {
        // when the device connection state
        ICDeviceConnectStateConnected,
        // when the device disconnect
        ICDeviceConnectStateDisconnected;
    }

    public static interface ICAddDeviceCallBack {
        public void onCallBack(ICDevice device, ICAddDeviceCallBackCode code);
    }

    public static enum ICAddDeviceCallBackCode {
        ICAddDeviceCallBackCodeSuccess,//成功
        ICAddDeviceCallBackCodeFailedAndSDKNotInit,//失败，SDK未初始化
        ICAddDeviceCallBackCodeFailedAndExist,//失败,设备MAC地址已经存在
        ICAddDeviceCallBackCodeFailedAndDeviceParamError;//失败,设备信息有误
    }

    public static interface ICRemoveDeviceCallBack {
        public void onCallBack(ICDevice device, ICRemoveDeviceCallBackCode code);
    }

    public static enum ICRemoveDeviceCallBackCode {
        ICRemoveDeviceCallBackCodeSuccess,//成功
        ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,//失败，SDK未初始化
        ICRemoveDeviceCallBackCodeFailedAndNotExist,//失败,设备不存在
        ICRemoveDeviceCallBackCodeFailedAndDeviceParamError;//失败,设备信息有误
    }


    /**
     * The codes are explicit, so reordering the constants does not change getValue().
     */
    public enum ICSexType {
        ICSexTypeUnknown(0),
        ICSexTypeMale(1),
        ICSexTypeFemal(2);

        private final int value;

        ICSexType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * This overloads the built-in valueOf(String). It never returns null: any code other than
         * 1 or 2, e.g. 7, falls back to ICSexTypeUnknown.
         */
        public static ICSexType valueOf(int value) {
            switch (value) {
                case 0:
                    return ICSexTypeUnknown;
                case 1:
                    return ICSexTypeMale;
                case 2:
                    return ICSexTypeFemal;
                default:
                    return ICSexTypeUnknown;
            }
        }
    }

    public enum ICScaleMeasureMode {
        ICScaleMeasureModeNormal(0),
        ICScaleMeasureModePregnant(1),
        ICScaleMeasureModeBaby(2);

        private final int value;

        ICScaleMeasureMode(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes fall back to ICScaleMeasureModeNormal, so a bad code such as 9 looks the
         * same as a real 0.
         */
        public static ICScaleMeasureMode valueOf(int value) {
            switch (value) {
                case 0:
                    return ICScaleMeasureModeNormal;
                case 1:
                    return ICScaleMeasureModePregnant;
                case 2:
                    return ICScaleMeasureModeBaby;
                default:
                    return ICScaleMeasureModeNormal;
            }
        }
    }

    public enum ICWeightUnit {
        ICWeightUnitKg(0),
        ICWeightUnitLb(1),
        ICWeightUnitSt(2),
        ICWeightUnitJin(3);

        private final int value;

        ICWeightUnit(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the lookups above, this returns null for anything outside 0..3, so callers must
         * check before using the result.
         */
        public static ICWeightUnit valueOf(int value) {
            switch (value) {
                case 0:
                    return ICWeightUnitKg;
                case 1:
                    return ICWeightUnitLb;
                case 2:
                    return ICWeightUnitSt;
                case 3:
                    return ICWeightUnitJin;
                default:
                    return null;
            }
        }
    }

    /**
     * For every entry shown, the code is the number in the name minus one, e.g. WLA07 is 6 and
     * WLA25 is 24. ICBFATypeUnknown (100) and ICBFATypeRev (101) stand outside that pattern.
     */
    public enum ICBFAType {
        ICBFATypeWLA02(1),
        ICBFATypeWLA03(2),
        ICBFATypeWLA04(3),
        ICBFATypeWLA07(6),
        ICBFATypeWLA25(24),
        ICBFATypeWLA34(33),
        ICBFATypeWLA35(34),
        ICBFATypeWLA36(35),
        ICBFATypeWLA37(36),
        ICBFATypeUnknown(100),
        ICBFATypeRev(101);

        private final int value;

        ICBFAType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Every unmatched code returns ICBFATypeRev, and that includes 100. So
         * valueOf(ICBFATypeUnknown.getValue()) yields ICBFATypeRev, not ICBFATypeUnknown.
         */
        public static ICBFAType valueOf(int value) {
            switch (value) {
                case 1:
                    return ICBFATypeWLA02;
                case 2:
                    return ICBFATypeWLA03;
                case 3:
                    return ICBFATypeWLA04;
                case 6:
                    return ICBFATypeWLA07;
                case 24:
                    return ICBFATypeWLA25;
                case 33:
                    return ICBFATypeWLA34;
                case 34:
                    return ICBFATypeWLA35;
                case 35:
                    return ICBFATypeWLA36;
                case 36:
                    return ICBFATypeWLA37;
                default:
                    return ICBFATypeRev;
            }
        }
    }

    /**
     * Codes 0..19 are contiguous, 20..31 are unused, and ICScaleUIItemRev takes 32.
     */
    public static enum ICScaleUIItem {
        ICScaleUIItemWeight(0),
        ICScaleUIItemBMI(1),
        ICScaleUIItemBodyFatPercent(2),
        ICScaleUIItemMoisturePercent(3),
        ICScaleUIItemMusclePercent(4),
        ICScaleUIItemBoneMass(5),
        ICScaleUIItemHR(6),
        ICScaleUIItemSmPercent(7),
        ICScaleUIItemVisceralFat(8),
        ICScaleUIItemSubcutaneousFatPercent(9),
        ICScaleUIItemProteinPercent(10),
        ICScaleUIItemBodyType(11),
        ICScaleUIItemStageMuscle(12),
        ICScaleUIItemStageFat(13),
        ICScaleUIItemWeightTrends(14),
        ICScaleUIItemBMITrends(15),
        ICScaleUIItemBodyFatTrends(16),
        ICScaleUIItemMuscleTrends(17),
        ICScaleUIItemBaby(18),
        ICScaleUIItemPregnant(19),
        ICScaleUIItemRev(32);

        private final int value;

        ICScaleUIItem(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code outside 0..19, e.g. 25, maps to ICScaleUIItemRev. 32 reaches Rev only through
         * the default branch, which still gives a round trip.
         */
        public static ICScaleUIItem valueOf(int value) {
            switch (value) {
                case 0:
                    return ICScaleUIItemWeight;
                case 1:
                    return ICScaleUIItemBMI;
                case 2:
                    return ICScaleUIItemBodyFatPercent;
                case 3:
                    return ICScaleUIItemMoisturePercent;
                case 4:
                    return ICScaleUIItemMusclePercent;
                case 5:
                    return ICScaleUIItemBoneMass;
                case 6:
                    return ICScaleUIItemHR;
                case 7:
                    return ICScaleUIItemSmPercent;
                case 8:
                    return ICScaleUIItemVisceralFat;
                case 9:
                    return ICScaleUIItemSubcutaneousFatPercent;
                case 10:
                    return ICScaleUIItemProteinPercent;
                case 11:
                    return ICScaleUIItemBodyType;
                case 12:
                    return ICScaleUIItemStageMuscle;
                case 13:
                    return ICScaleUIItemStageFat;
                case 14:
                    return ICScaleUIItemWeightTrends;
                case 15:
                    return ICScaleUIItemBMITrends;
                case 16:
                    return ICScaleUIItemBodyFatTrends;
                case 17:
                    return ICScaleUIItemMuscleTrends;
                case 18:
                    return ICScaleUIItemBaby;
                case 19:
                    return ICScaleUIItemPregnant;
                default:
                    return ICScaleUIItemRev;
            }
        }
    }

    public enum ICPeopleType {
        ICPeopleTypeNormal,
        ICPeopleTypeSportman;
    }

    public enum ICBPMType {
        ICBPMTypeDefault;
    }

    public enum ICConfigWifiMode {
        ICConfigWifiModeDefault,
        ICConfigWifiModeEnter,
        ICConfigWifiModeExit,
        ICConfigWifiModeStartScan,
        ICConfigWifiModeStopScan;
    }

    public enum ICConfigWifiState {
        ICConfigWifiStateSuccess,   //配置成功，WiFi配置成功，且服务器连接成功
        ICConfigWifiStateWifiConnecting,  //wifi连接中
        ICConfigWifiStateServerConnecting,

        ICConfigWifiStateWifiConnectFail,
        ICConfigWifiStateServerConnectFail, //wifi配置成功，服务器连接失败
        ICConfigWifiStatePasswordFail, //wifi密码错误
        ICConfigWifiStateFail; //失败
    }

    public enum ICConfigWifiResultType {
        ICConfigWifiResultTypeState,
        ICConfigWifiResultTypeCurrentWifiInfo,
        ICConfigWifiResultTypeScanWifiInfo;
    }

    public static enum ICUpgradeStatus {
        ICUpgradeStatusSuccess,
        ICUpgradeStatusUpgrading,
        ICUpgradeStatusFail,
        ICUpgradeStatusFailFileInvalid,
        ICUpgradeStatusFailNotSupport,
        ICUpgradeStatusFileDownloading;
    }

    public static enum ICSkipSoundType {
        ICSkipSoundTypeNone,//无声音
        ICSkipSoundTypeFemale,//女声
        ICSkipSoundTypeMale;//男声
    }

    public static enum ICSDKMode {
        // default mode
        ICSDKModeDefault,
        // 竞赛模式
        ICSDKModeCompetitive;
    }

    public static enum ICBMIStandard {
        ICBMIStandard1,//标准1（参照中标协标准）
        ICBMIStandard2,//标准2（非亚洲人专用）
        ICBMIStandard3,//标准3（中学生体重判断）
        ICBMIStandard4,//标准4（年龄判断）
        ICBMIStandard5;//标准5（儿童体重判断）
    }

    public static enum ICBodyBalanceEvaluation {
        ICBodyBalanceEvaluationNotSuppport,
        ICBodyBalanceEvaluationBalanced,//平衡
        ICBodyBalanceEvaluationSlightlyUnbalanced,//轻微不平衡
        ICBodyBalanceEvaluationExtremelyUnbalanced;//极度不平衡
    }

    public static enum ICSkipLightMode {
        ICSkipLightModeNone,
        ICSkipLightModeRPM,
        ICSkipLightModeTimer,
        ICSkipLightModeCount,
        ICSkipLightModePercent,
        ICSkipLightModeTripRope,
        ICSkipLightModeMeasuring;
    }

    public static enum ICSkipSoundMode {
        ICSkipSoundModeNone,//无声音
        ICSkipSoundModeTime,//按时间
        ICSkipSoundModeCount;//按计数
    }

    public static enum ICSkipMode {
        ICSkipModeFreedom,
        ICSkipModeTiming,
        ICSkipModeCount,
        ICSkipModeInterruptTime,
        ICSkipModeInterruptCount;
    }

    public static enum ICOTAMode {
        ICOTAModeAuto,
        ICOTAMode1,
        ICOTAMode2,
        ICOTAMode3,
        ICOTAMode4,
        ICOTAMode5;
    }

    public static enum ICSkipStatus {
        ICSkipStatusJumping,//跳绳
        ICSkipStatusJumpOver,//停止跳绳
        ICSkipStatusRest;//歇息状态
    }

    public static enum ICMeasureStep {
        ICMeasureStepMeasureWeightData,
        ICMeasureStepMeasureCenterData,
        ICMeasureStepAdcStart,
        ICMeasureStepAdcResult,
        ICMeasureStepHrStart,
        ICMeasureStepHrResult,
        ICMeasureStepMeasureOver;
    }

    /**
     * Codes 0..25 are contiguous, 26..31 are unused, ICDeviceFunctionEightElectrode takes 32 and
     * ICDeviceFunctionRev takes 33.
     */
    public static enum ICDeviceFunction {
        ICDeviceFunctionWiFi(0),//wifi
        ICDeviceFunctionVoiceAssistant(1),//语音助手
        ICDeviceFunctionSoundEffect(2),//音效
        ICDeviceFunctionVolume(3),//音量
        ICDeviceFunctionVoiceLanguage(4),//语音播报语言
        ICDeviceFunctionSupportUploadBodyfat(5),//是否支持上传阻抗
        ICDeviceFunctionSupportWeather(6),//是否支持天气
        ICDeviceFunctionSupportRestart(7),//是否支持重启
        ICDeviceFunctionSupportFactory(8),//是否支持恢复出厂设置
        ICDeviceFunctionSupportServerUrl(9),//是否支持设置服务器地址
        ICDeviceFunctionSupportNickName(10),//是否支持设置昵称
        ICDeviceFunctionSupportNickNameImg(11),//是否支持设置头像
        ICDeviceFunctionSupportSetUIItem(12),//是否支持设置UI条目
        ICDeviceFunctionSupportScaleLightSetting(13),
        ICDeviceFunctionSupportBabyMode(14),//是否有婴儿模式
        ICDeviceFunctionSupportHeightUnit(15),//是否有显示身高单位的设置
        ICDeviceFunctionSupportImpedance(16),//是否支持脂肪测量
        ICDeviceFunctionSupportScanWiFi(17),//是否支持扫描WiFi
        ICDeviceFunctionSupportSmartMode(18),//是否支持灯光智能模式
        ICDeviceFunctionSupportBattery(19),//是否能获取电量
        ICDeviceFunctionSupportNewUserManager(20),//是否支持新的用户管理
        ICDeviceFunctionSupportShowUserIndex(21),//是否支持新的规则展示用户序号
        ICDeviceFunctionSupportHttpsCertificate(22),//是否支持加载https证书
        ICDeviceFunctionSupportWakeUp(23),//是否有唤醒模式
        ICDeviceFunctionSupportAvatar(24),//是否支持设置头像样式
        ICDeviceFunctionSupportHeartbeatPacket(25),//是否有心跳包
        ICDeviceFunctionEightElectrode(32),//发送8电极数据
        ICDeviceFunctionRev(33);//保留位

        private final int value;

        ICDeviceFunction(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unmatched codes, e.g. 28, return ICDeviceFunctionRev, and 33 reaches Rev through this
         * default. A new constant must get its own case here, or its code will read back as Rev.
         */
        public static ICDeviceFunction valueOf(int value) {
            switch (value) {
                case 0:
                    return ICDeviceFunctionWiFi;
                case 1:
                    return ICDeviceFunctionVoiceAssistant;
                case 2:
                    return ICDeviceFunctionSoundEffect;
                case 3:
                    return ICDeviceFunctionVolume;
                case 4:
                    return ICDeviceFunctionVoiceLanguage;
                case 5:
                    return ICDeviceFunctionSupportUploadBodyfat;
                case 6:
                    return ICDeviceFunctionSupportWeather;
                case 7:
                    return ICDeviceFunctionSupportRestart;
                case 8:
                    return ICDeviceFunctionSupportFactory;
                case 9:
                    return ICDeviceFunctionSupportServerUrl;
                case 10:
                    return ICDeviceFunctionSupportNickName;
                case 11:
                    return ICDeviceFunctionSupportNickNameImg;
                case 12:
                    return ICDeviceFunctionSupportSetUIItem;
                case 13:
                    return ICDeviceFunctionSupportScaleLightSetting;
                case 14:
                    return ICDeviceFunctionSupportBabyMode;
                case 15:
                    return ICDeviceFunctionSupportHeightUnit;
                case 16:
                    return ICDeviceFunctionSupportImpedance;
                case 17:
                    return ICDeviceFunctionSupportScanWiFi;
                case 18:
                    return ICDeviceFunctionSupportSmartMode;
                case 19:
                    return ICDeviceFunctionSupportBattery;
                case 20:
                    return ICDeviceFunctionSupportNewUserManager;
                case 21:
                    return ICDeviceFunctionSupportShowUserIndex;
                case 22:
                    return ICDeviceFunctionSupportHttpsCertificate;
                case 23:
                    return ICDeviceFunctionSupportWakeUp;
                case 24:
                    return ICDeviceFunctionSupportAvatar;
                case 25:
                    return ICDeviceFunctionSupportHeartbeatPacket;
                case 32:
                    return ICDeviceFunctionEightElectrode;
                default:
                    return ICDeviceFunctionRev;
            }
        }
    }

    /**
     * Codes start at 1, so 0 has no constant.
     */
    public static enum ICRulerUnit {
        ICRulerUnitCM(1),
        ICRulerUnitInch(2),
        ICRulerUnitFtInch(3);

        private final int value;

        ICRulerUnit(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for 0 and for anything above 3.
         */
        public static ICRulerUnit valueOf(int value) {
            switch (value) {
                case 1:
                    return ICRulerUnitCM;
                case 2:
                    return ICRulerUnitInch;
                case 3:
                    return ICRulerUnitFtInch;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes start at 1, so 0 has no constant.
     */
    public static enum ICRulerMeasureMode {
        ICRulerMeasureModeLength(1),
        ICRulerMeasureModeGirth(2);

        private final int value;

        ICRulerMeasureMode(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code other than 1 or 2.
         */
        public static ICRulerMeasureMode valueOf(int value) {
            switch (value) {
                case 1:
                    return ICRulerMeasureModeLength;
                case 2:
                    return ICRulerMeasureModeGirth;
                default:
                    return null;
            }
        }
    }

    /**
     * Codes run from 1 to 7, and 0 has no constant.
     */
    public static enum ICRulerBodyPartsType {
        ICRulerPartsTypeShoulder(1),//肩长
        ICRulerPartsTypeBicep(2),//臂围
        ICRulerPartsTypeChest(3),//胸围
        ICRulerPartsTypeWaist(4),//腰围
        ICRulerPartsTypeHip(5),//臀围
        ICRulerPartsTypeThigh(6),//大腿围
        ICRulerPartsTypeCalf(7);//小腿围

        private final int value;

        ICRulerBodyPartsType(int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null outside 1..7.
         */
        public static ICRulerBodyPartsType valueOf(int value) {
            switch (value) {
                case 1:
                    return ICRulerPartsTypeShoulder;
                case 2:
                    return ICRulerPartsTypeBicep;
                case 3:
                    return ICRulerPartsTypeChest;
                case 4:
                    return ICRulerPartsTypeWaist;
                case 5:
                    return ICRulerPartsTypeHip;
                case 6:
                    return ICRulerPartsTypeThigh;
                case 7:
                    return ICRulerPartsTypeCalf;
                default:
                    return null;
            }
        }
    }

    public static enum ICSendDataType {
        ICSendDataTypeHeadImg,//头像
        ICSendDataTypeNickName,//昵称
        ICSendDataTypePowerOnImg,//开机图标
        ICSendDataTypePowerOffImg,//关机图标
        ICSendDataTypeFoodIcon;//icon
    }

    //营养成分类型
    public static enum ICKitchenScaleNutritionFactType {
        ICKitchenScaleNutritionFactTypeCalorie,//卡路里
        ICKitchenScaleNutritionFactTypeTotalCalorie,//总卡路里
        ICKitchenScaleNutritionFactTypeTotalFat,//总脂肪
        ICKitchenScaleNutritionFactTypeTotalProtein,//总蛋白质
        ICKitchenScaleNutritionFactTypeTotalCarbohydrates,//总碳水化合物
        ICKitchenScaleNutritionFactTypeTotalFiber,//总纤维
        ICKitchenScaleNutritionFactTypeTotalCholesterd,//总胆固醇
        ICKitchenScaleNutritionFactTypeTotalSodium,//总钠
        ICKitchenScaleNutritionFactTypeTotalSugar,//总糖
        ICKitchenScaleNutritionFactTypeFat,//脂肪
        ICKitchenScaleNutritionFactTypeProtein,//蛋白质
        ICKitchenScaleNutritionFactTypeCarbohydrates,//碳水化合物
        ICKitchenScaleNutritionFactTypeFiber,//纤维
        ICKitchenScaleNutritionFactTypeCholesterd,//胆固醇
        ICKitchenScaleNutritionFactTypeSodium,//钠
        ICKitchenScaleNutritionFactTypeSugar//糖
    }

    //厨房秤的单位
    public static enum ICKitchenScaleUnit {

        ICKitchenScaleUnitG(0),
        ICKitchenScaleUnitMl(1),//水 Ml
        ICKitchenScaleUnitLb(2),
        ICKitchenScaleUnitOz(3),
        ICKitchenScaleUnitMg(4),
        ICKitchenScaleUnitMlMilk(5),//牛奶 Ml
        ICKitchenScaleUnitFlOzWater(6),
        ICKitchenScaleUnitFlOzMilk(7);

        private final int value;

        ICKitchenScaleUnit(int value) {
            this.value = value;
        }

        /**
         * This lookup is named value(int) rather than valueOf. It returns null for any code
         * outside 0..7.
         */
        public static ICKitchenScaleUnit value(int value) {
            switch (value) {
                case 0:
                    return ICKitchenScaleUnitG;
                case 1:
                    return ICKitchenScaleUnitMl;
                case 2:
                    return ICKitchenScaleUnitLb;
                case 3:
                    return ICKitchenScaleUnitOz;
                case 4:
                    return ICKitchenScaleUnitMg;
                case 5:
                    return ICKitchenScaleUnitMlMilk;
                case 6:
                    return ICKitchenScaleUnitFlOzWater;
                case 7:
                    return ICKitchenScaleUnitFlOzMilk;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }


    public static enum ICSettingCallBackCode {
        ICSettingCallBackCodeSuccess, //成功
        ICSettingCallBackCodeSDKNotInit, //SDK未初始化
        ICSettingCallBackCodeSDKNotStart, // SDK未启动
        ICSettingCallBackCodeDeviceNotFound, //设备未找到
        ICSettingCallBackCodeFunctionIsNotSupport, //功能不支持
        ICSettingCallBackCodeDeviceDisConnected, //设备未连接
        ICSettingCallBackCodeInvalidParameter, //参数无效
        ICSettingCallBackCodeWaitLastTaskOver, //等待上一步操作完成
        ICSettingCallBackCodeFailed;
    }


}
