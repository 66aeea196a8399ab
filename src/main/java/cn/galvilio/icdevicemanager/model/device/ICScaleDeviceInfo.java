package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * 设备信息,扩展到ICDeviceInfo
 */
public class ICScaleDeviceInfo extends ICDeviceInfo implements Cloneable {

    /**
     * 最大用户数量
     */
    public int maxUserCount;
    /**
     * 用户管理
     */
    public boolean isSupportUserInfo;
    /**
     * 平衡识别
     */
    public boolean isSupportBalance;
    /**
     * 重力识别
     */
    public boolean isSupportGravity;
    /**
     * 离线数据
     */
    public boolean isSupportOffline;
    /**
     * 支持kg单位
     */
    public boolean isSupportUnitKg;
    /**
     * 支持斤单位
     */
    public boolean isSupportUnitJin;
    /**
     * 支持lb单位
     */
    public boolean isSupportUnitLb;
    /**
     * 支持st:lb单位
     */
    public boolean isSupportUnitStLb;
    /**
     * 阻抗算法
     */
    public int impendenceType;
    /**
     * 阻抗数量
     */
    public int impendenceCount;
    /**
     * 支持的功能
     */
    public List<ICConstant.ICDeviceFunction> supportFuns;
    /**
     *  电池类型
     */
    public int batteryType;
    /**
     *  https证书版本号
     */
    public int httpsCertificateVer;
    /**
     * lb精度
     */
    public int lb_scale_division;
    /**
     * kg精度/jin精度
     */
    public int kg_scale_division;
    /**
     * 阻抗精度
     */
    public int impendencePrecision;
    /**
     * 心率
     */
    public boolean isSupportHr;
    /**
     * 五电极
     */
    public boolean isSupportChangePole;
    /**
     * 当前电极
     */
    public int pole;
    /**
     *  体脂算法 {@link ICConstant.ICBFAType}
     */
    public ICConstant.ICBFAType bfaType;
    /**
     *  体脂算法附加算法 {@link ICConstant.ICBFAType}
     */
    public ICConstant.ICBFAType bfaType2;
    /**
     *  阻抗属性
     */
    public int impendenceProperty;
    /**
     *  体脂算法标准
     */
    public int bfDataCalcType;
    /**
     * 多用户更新
     */
    public boolean isSettingUpdateUsers;
    /**
     * 小物件称重
     */
    public boolean enableSmallThing;
    /**
     * 支持列表
     */
    public List<ICConstant.ICScaleUIItem> listSupportUIItem;

    /**
     * 心率测量开关
     */
    public boolean enableMeasureHr;


    /**
     * 阻抗测量开关
     */
    public boolean enableMeasureImpendence;


    /**
     * 重力测量开关
     */
    public boolean enableMeasureGravity;

    /**
     * 平衡测量开关
     */
    public boolean enableMeasureBalance;


    /**
     * 宝宝模式
     */
    public boolean enableBabyMode;


    /**
     * OTA更新
     */
    public boolean isSupportOTA;


    /**
     * 秤声音设置
     */
    public ICScaleSoundSettingData icScaleSoundSettingData;


    public int getBatteryType() {
        return batteryType;
    }

    public int getBfDataCalcType() {
        return bfDataCalcType;
    }

    /**
     * Null until set, and bfaType2 likewise; no default algorithm is filled in.
     */
    public ICConstant.ICBFAType getBfaType() {
        return bfaType;
    }

    public ICConstant.ICBFAType getBfaType2() {
        return bfaType2;
    }

    public int getHttpsCertificateVer() {
        return httpsCertificateVer;
    }


    /**
     * Null until set; a clone shares this same object.
     */
    public ICScaleSoundSettingData getIcScaleSoundSettingData() {
        return icScaleSoundSettingData;
    }

    public int getImpendenceCount() {
        return impendenceCount;
    }

    public int getImpendencePrecision() {
        return impendencePrecision;
    }

    public int getImpendenceProperty() {
        return impendenceProperty;
    }

    public int getImpendenceType() {
        return impendenceType;
    }

    /**
     * 0 until set, like the other division and impedance fields, so 0 cannot be told apart from an
     * unset value.
     */
    public int getKg_scale_division() {
        return kg_scale_division;
    }

    public int getLb_scale_division() {
        return lb_scale_division;
    }

    /**
     * Also null until set; returns the list itself, not a copy.
     */
    public List<ICConstant.ICScaleUIItem> getListSupportUIItem() {
        return listSupportUIItem;
    }

    /**
     * 0 until set; no range is enforced by the setter.
     */
    public int getMaxUserCount() {
        return maxUserCount;
    }

    /**
     * 0 until set. The setter stores any int without checking it against isSupportChangePole.
     */
    public int getPole() {
        return pole;
    }

    /**
     * This field has no initializer, so it is null until set, unlike the empty list in the kitchen
     * device info. Callers that iterate it must check for null first.
     */
    public List<ICConstant.ICDeviceFunction> getSupportFuns() {
        return supportFuns;
    }

    public boolean isEnableBabyMode() {
        return enableBabyMode;
    }

    public boolean isEnableMeasureBalance() {
        return enableMeasureBalance;
    }

    public boolean isEnableMeasureGravity() {
        return enableMeasureGravity;
    }

    public boolean isEnableMeasureHr() {
        return enableMeasureHr;
    }

    public boolean isEnableMeasureImpendence() {
        return enableMeasureImpendence;
    }

    public boolean isEnableSmallThing() {
        return enableSmallThing;
    }

    public boolean isSettingUpdateUsers() {
        return isSettingUpdateUsers;
    }

    public boolean isSupportBalance() {
        return isSupportBalance;
    }

    public boolean isSupportChangePole() {
        return isSupportChangePole;
    }

    public boolean isSupportGravity() {
        return isSupportGravity;
    }

    public boolean isSupportHr() {
        return isSupportHr;
    }

    public boolean isSupportOTA() {
        return isSupportOTA;
    }

    public boolean isSupportOffline() {
        return isSupportOffline;
    }

    public boolean isSupportUnitJin() {
        return isSupportUnitJin;
    }

    public boolean isSupportUnitKg() {
        return isSupportUnitKg;
    }

    public boolean isSupportUnitLb() {
        return isSupportUnitLb;
    }

    public boolean isSupportUnitStLb() {
        return isSupportUnitStLb;
    }

    public boolean isSupportUserInfo() {
        return isSupportUserInfo;
    }

    public void setBatteryType(int batteryType) {
        this.batteryType = batteryType;
    }

    public void setBfDataCalcType(int bfDataCalcType) {
        this.bfDataCalcType = bfDataCalcType;
    }

    public void setBfaType(ICConstant.ICBFAType bfaType) {
        this.bfaType = bfaType;
    }

    public void setBfaType2(ICConstant.ICBFAType bfaType2) {
        this.bfaType2 = bfaType2;
    }

    public void setEnableBabyMode(boolean enableBabyMode) {
        this.enableBabyMode = enableBabyMode;
    }

    public void setEnableMeasureBalance(boolean enableMeasureBalance) {
        this.enableMeasureBalance = enableMeasureBalance;
    }

    public void setEnableMeasureGravity(boolean enableMeasureGravity) {
        this.enableMeasureGravity = enableMeasureGravity;
    }

    public void setEnableMeasureHr(boolean enableMeasureHr) {
        this.enableMeasureHr = enableMeasureHr;
    }

    public void setEnableMeasureImpendence(boolean enableMeasureImpendence) {
        this.enableMeasureImpendence = enableMeasureImpendence;
    }

    public void setEnableSmallThing(boolean enableSmallThing) {
        this.enableSmallThing = enableSmallThing;
    }

    public void setHttpsCertificateVer(int httpsCertificateVer) {
        this.httpsCertificateVer = httpsCertificateVer;
    }

    public void setIcScaleSoundSettingData(ICScaleSoundSettingData icScaleSoundSettingData) {
        this.icScaleSoundSettingData = icScaleSoundSettingData;
    }

    public void setImpendenceCount(int impendenceCount) {
        this.impendenceCount = impendenceCount;
    }

    public void setImpendencePrecision(int impendencePrecision) {
        this.impendencePrecision = impendencePrecision;
    }

    public void setImpendenceProperty(int impendenceProperty) {
        this.impendenceProperty = impendenceProperty;
    }

    public void setImpendenceType(int impendenceType) {
        this.impendenceType = impendenceType;
    }

    public void setKg_scale_division(int kg_scale_division) {
        this.kg_scale_division = kg_scale_division;
    }

    public void setLb_scale_division(int lb_scale_division) {
        this.lb_scale_division = lb_scale_division;
    }

    public void setListSupportUIItem(List<ICConstant.ICScaleUIItem> listSupportUIItem) {
        this.listSupportUIItem = listSupportUIItem;
    }

    public void setMaxUserCount(int maxUserCount) {
        this.maxUserCount = maxUserCount;
    }

    public void setPole(int pole) {
        this.pole = pole;
    }

    /**
     * Setters for the is-prefixed booleans drop the "is" from their names, while the getters keep
     * it.
     */
    public void setSettingUpdateUsers(boolean settingUpdateUsers) {
        isSettingUpdateUsers = settingUpdateUsers;
    }

    public void setSupportBalance(boolean supportBalance) {
        isSupportBalance = supportBalance;
    }

    public void setSupportChangePole(boolean supportChangePole) {
        isSupportChangePole = supportChangePole;
    }

    public void setSupportFuns(List<ICConstant.ICDeviceFunction> supportFuns) {
        this.supportFuns = supportFuns;
    }

    public void setSupportGravity(boolean supportGravity) {
        isSupportGravity = supportGravity;
    }

    public void setSupportHr(boolean supportHr) {
        isSupportHr = supportHr;
    }

    public void setSupportOTA(boolean supportOTA) {
        isSupportOTA = supportOTA;
    }

    public void setSupportOffline(boolean supportOffline) {
        isSupportOffline = supportOffline;
    }

    public void setSupportUnitJin(boolean supportUnitJin) {
        isSupportUnitJin = supportUnitJin;
    }

    public void setSupportUnitKg(boolean supportUnitKg) {
        isSupportUnitKg = supportUnitKg;
    }

    public void setSupportUnitLb(boolean supportUnitLb) {
        isSupportUnitLb = supportUnitLb;
    }

    public void setSupportUnitStLb(boolean supportUnitStLb) {
        isSupportUnitStLb = supportUnitStLb;
    }

    public void setSupportUserInfo(boolean supportUserInfo) {
        isSupportUserInfo = supportUserInfo;
    }

    /**
     * super.clone() copies through Object.clone, so the result keeps the runtime type
     * ICScaleDeviceInfo and the cast holds. No try is needed because the parent's clone declares
     * no checked exception. The copy is shallow: supportFuns, listSupportUIItem,
     * icScaleSoundSettingData and extInfo are shared with the original, so changing a list through
     * one shows in the other.
     */
    @Override
    public ICScaleDeviceInfo clone() {
        return (ICScaleDeviceInfo)super.clone();
    }
}
