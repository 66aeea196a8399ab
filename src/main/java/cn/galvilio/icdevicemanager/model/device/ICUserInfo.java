/*
 * Holds one user's profile for a smart body-fat scale and related devices. It covers body data
 * such as height, weight and age, start and target weights, school fields, display and unit
 * choices, and flags that switch measurement features on or off. The constructor fills in a
 * complete default profile, and the public fields and matching getters and setters read and change
 * it with no checks. equals decides whether two profiles match field by field. clone makes a
 * shallow copy, so a copy and its source share the same rniList object.
 */
package cn.galvilio.icdevicemanager.model.device;

import android.text.TextUtils;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能体脂秤  用户信息
 */
public class ICUserInfo implements Cloneable {
    /**
     * 用户序号
     */
    public int userIndex;


    /**
     * 用户id
     */
    public long userId;
    /**
     * 昵称
     */
    public String nickName;

    /**
     * 昵称字符
     */
    public int nickNameCS;
    /**
     * 语言
     */
    public int lang;

    /**
     * 头像序号
     */
    public int headTypeSequence;

    /**
     * 头像类型
     */
    public int headType;

    /**
     * 标号 用于班级设备
     */
    public int nodeId;


    /**
     * 班级
     */
    public int sclass;


    /**
     * 学生年级
     */
    public int grade;

    /**
     * 学号
     */
    public int studentNo;

    /**
     * 身高 单位cm
     */
    public int height;

    /**
     * 体重 单位kg
     */
    public double weight;

    /**
     * 减重 目标体重 kg
     */
    public double targetWeight;

    /**
     * 减重 开始体重 kg
     */
    public double startWeight;


    /**
     * 年龄
     */
    public int age;

    /**
     * 用于判断减增重减脂减肌方向
     */
    public int weightDirection;

    /**
     * 体重算法标准
     */
    public ICConstant.ICBFAType bfaType;

    /**
     * 锁定算法类型
     */
    public ICConstant.ICBFAType lockBfaType;

    /**
     * 定制类型
     */
    public ICConstant.ICPeopleType peopleType;


    /**
     * 性别
     */
    public ICConstant.ICSexType sex;

    /**
     * 阻抗值
     */
    public double lastImpedance;

    /**
     * 目标
     */
    public int targetType;
    /**
     * 体重单位  默认kg
     */
    public ICConstant.ICWeightUnit weightUnit;


    /**
     * 围度单位 默认cm
     */
    public ICConstant.ICRulerUnit rulerUnit;


    /**
     * 围度测量模式
     */
    public ICConstant.ICRulerMeasureMode rulerMode;


    /**
     * kitchen 单位
     */
    public ICConstant.ICKitchenScaleUnit kitchenUnit;
    /**
     * 人体成分标准
     */
    public ICConstant.ICBMIStandard stanard;

    /**
     * RNI数据数组
     */
    public List<ICRNIData> rniList;
    /**
     * 是否测量阻抗
     */
    public boolean enableMeasureImpendence;
    /**
     * 是否测量心率
     */
    public boolean enableMeasureHr;
    /**
     * 是否净重量
     */
    public boolean enableMeasureBalance;
    /**
     * 是否开启 kitchen测量重心
     */
    public boolean enableMeasureGravity;
    /**
     * 是否开启 kitchen 小物件称量
     */
    public boolean enableSmallThing;

    /**
     * 是否开启 babymode
     */
    public boolean enableBabyMode;

    /**
     * 是否开启围度
     */
    public boolean enableGirth;

    /**
     * Builds a default profile: a male of 172 cm, 60 kg and age 24, using kg, cm and gram units,
     * normal people type and length ruler mode, with every enable flag on except baby mode. Fields
     * not set here keep Java defaults: lang, nodeId, sclass, grade and studentNo are 0, and
     * enableGirth is false. Start and target weight are both 50, so a fresh profile has no gap
     * between them.
     */
    public ICUserInfo() {
        userIndex = 1;
        height = 172;
        weight = 60;
        age = 24;
        // rniList starts with exactly one default ICRNIData entry rather than empty, so code that
        // reads the first element of a new profile finds one.
        ICRNIData rniData = new ICRNIData();
        rniList = new ArrayList<>();
        rniList.add(rniData);
        sex = ICConstant.ICSexType.ICSexTypeMale;
        weightUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
        rulerUnit = ICConstant.ICRulerUnit.ICRulerUnitCM;
        kitchenUnit = ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitG;
        peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;
        // The default algorithm type comes from ICCommon when the object is constructed, so each
        // new profile takes whatever that call returns at that moment.
        bfaType = ICCommon.getDefaultBFAType();
        rulerMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
        enableMeasureBalance = true;
        enableMeasureGravity = true;
        enableMeasureHr = true;
        enableMeasureImpendence = true;
        enableSmallThing = true;
        enableBabyMode = false;
        targetWeight = 50;
        startWeight = 50;
        headType = 0;
        headTypeSequence = 0;
        weightDirection = 0;
        nickName = "galvilio";
        userId = 0;
        nickNameCS = 0;
        stanard = ICConstant.ICBMIStandard.ICBMIStandard1;
        // lockBfaType starts as unknown and is kept apart from bfaType, which already got its own
        // default above.
        lockBfaType = ICConstant.ICBFAType.ICBFATypeUnknown;
        lastImpedance = 0;
        targetType = 1;

    }


    /**
     * Compares the profiles field by field and returns false at the first difference. The argument
     * is cast directly, so callers must pass a non-null ICUserInfo. userId, lang, weightDirection,
     * lockBfaType, stanard and lastImpedance take no part, so two profiles that differ only in
     * those fields count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        ICUserInfo userInfo = (ICUserInfo) obj;
        if (userInfo.height != height) {
            return false;
        }
        // Doubles match within a tolerance of 0.001 rather than exactly. For example, 60.0 against
        // 60.0005 differs by 0.0005 and passes, while 60.0 against 60.002 differs by 0.002 and
        // fails. The same rule applies to startWeight and targetWeight below.
        if (userInfo.weight - weight > 0.001 || userInfo.weight - weight < -0.001) {
            return false;
        }
        if (userInfo.startWeight - startWeight > 0.001 || userInfo.startWeight - startWeight < -0.001) {
            return false;
        }
        if (userInfo.targetWeight - targetWeight > 0.001 || userInfo.targetWeight - targetWeight < -0.001) {
            return false;
        }
        if (userInfo.age != age) {
            return false;
        }
        // Enum fields are compared by reference with !=, which is exact for enum constants and
        // also treats two nulls as equal.
        if (userInfo.sex != sex) {
            return false;
        }
        if (userInfo.weightUnit != weightUnit) {
            return false;
        }
        if (userInfo.rulerUnit != rulerUnit) {
            return false;
        }
        if (userInfo.kitchenUnit != kitchenUnit) {
            return false;
        }
        if (userInfo.peopleType != peopleType) {
            return false;
        }
        if (userInfo.bfaType != bfaType) {
            return false;
        }
        if (userInfo.userIndex != userIndex) {
            return false;
        }
        if (userInfo.rulerMode != rulerMode) {
            return false;
        }
        if (userInfo.enableMeasureHr != enableMeasureHr) {
            return false;
        }
        if (userInfo.enableMeasureBalance != enableMeasureBalance) {
            return false;
        }
        if (userInfo.enableMeasureGravity != enableMeasureGravity) {
            return false;
        }
        if (userInfo.enableMeasureImpendence != enableMeasureImpendence) {
            return false;
        }
        if (userInfo.enableSmallThing != enableSmallThing) {
            return false;
        }
        if (userInfo.enableBabyMode != enableBabyMode) {
            return false;
        }
        if(userInfo.enableGirth != enableGirth) {
            return  false;
        }
        // The school fields sclass, grade, studentNo and nodeId also count, so two profiles match
        // only while these are all left at 0 or set alike.
        if (userInfo.sclass != sclass) {
            return false;
        }
        if (userInfo.grade != grade) {
            return false;
        }
        if (userInfo.studentNo != studentNo) {
            return false;
        }
        if (userInfo.nodeId != nodeId) {
            return false;
        }
        if (userInfo.headType != headType) {
            return false;
        }
        if (userInfo.nickNameCS != nickNameCS) {
            return false;
        }
        if (userInfo.headTypeSequence != headTypeSequence) {
            return false;
        }
        if(userInfo.targetType != targetType) {
            return false;
        }

        // The nickname is checked only when the argument's nickName is non-empty, and
        // TextUtils.isEmpty treats null and zero length alike. The outcome therefore depends on
        // which side is the argument. If this has the name "A" and the argument has null, the
        // names are skipped and the check passes. With the two sides swapped, "A" is compared
        // against null and the method returns false.
        if (!TextUtils.isEmpty(userInfo.nickName) && !userInfo.nickName.equals(nickName)) {
            return false;
        }
        // Two null lists match. Otherwise List.equals compares size and then each element in
        // order, so the result rests on ICRNIData's own equals. A non-null argument list against a
        // null local list gives false.
        if (userInfo.rniList == null ? rniList != null : !userInfo.rniList.equals(rniList)) {
            return false;
        }
        return true;
    }


    /**
     * Each getter returns its field as it is; getRniList hands out the live list, so changes made
     * through it change this profile.
     */
    public int getAge() {
        return age;
    }

    public ICConstant.ICBFAType getBfaType() {
        return bfaType;
    }

    public int getGrade() {
        return grade;
    }

    public int getHeadType() {
        return headType;
    }

    public int getHeadTypeSequence() {
        return headTypeSequence;
    }

    public int getHeight() {
        return height;
    }

    public ICConstant.ICKitchenScaleUnit getKitchenUnit() {
        return kitchenUnit;
    }

    public int getLang() {
        return lang;
    }

    public double getLastImpedance() {
        return lastImpedance;
    }

    public ICConstant.ICBFAType getLockBfaType() {
        return lockBfaType;
    }

    public String getNickName() {
        return nickName;
    }

    public int getNickNameCS() {
        return nickNameCS;
    }

    public int getNodeId() {
        return nodeId;
    }

    public ICConstant.ICPeopleType getPeopleType() {
        return peopleType;
    }

    public List<ICRNIData> getRniList() {
        return rniList;
    }

    public ICConstant.ICRulerMeasureMode getRulerMode() {
        return rulerMode;
    }

    public ICConstant.ICRulerUnit getRulerUnit() {
        return rulerUnit;
    }

    public int getSclass() {
        return sclass;
    }

    public ICConstant.ICSexType getSex() {
        return sex;
    }

    public ICConstant.ICBMIStandard getStanard() {
        return stanard;
    }

    public double getStartWeight() {
        return startWeight;
    }

    public int getStudentNo() {
        return studentNo;
    }

    public int getTargetType() {
        return targetType;
    }

    public double getTargetWeight() {
        return targetWeight;
    }

    public long getUserId() {
        return userId;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public double getWeight() {
        return weight;
    }

    public int getWeightDirection() {
        return weightDirection;
    }

    public ICConstant.ICWeightUnit getWeightUnit() {
        return weightUnit;
    }

    public boolean isEnableBabyMode() {
        return enableBabyMode;
    }

    public boolean isEnableGirth() {
        return enableGirth;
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

    /**
     * Setters assign the value with no range or null check, so invalid heights, ages or weights
     * are stored unchanged.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public void setBfaType(ICConstant.ICBFAType bfaType) {
        this.bfaType = bfaType;
    }

    public void setEnableBabyMode(boolean enableBabyMode) {
        this.enableBabyMode = enableBabyMode;
    }

    public void setEnableGirth(boolean enableGirth) {
        this.enableGirth = enableGirth;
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

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
    }

    public void setHeadTypeSequence(int headTypeSequence) {
        this.headTypeSequence = headTypeSequence;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setKitchenUnit(ICConstant.ICKitchenScaleUnit kitchenUnit) {
        this.kitchenUnit = kitchenUnit;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setLastImpedance(double lastImpedance) {
        this.lastImpedance = lastImpedance;
    }

    public void setLockBfaType(ICConstant.ICBFAType lockBfaType) {
        this.lockBfaType = lockBfaType;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNickNameCS(int nickNameCS) {
        this.nickNameCS = nickNameCS;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public void setPeopleType(ICConstant.ICPeopleType peopleType) {
        this.peopleType = peopleType;
    }

    /**
     * Stores the caller's reference, not a copy, so later changes to that list show up here. null
     * is accepted and matches only another null list in equals.
     */
    public void setRniList(List<ICRNIData> rniList) {
        this.rniList = rniList;
    }

    public void setRulerMode(ICConstant.ICRulerMeasureMode rulerMode) {
        this.rulerMode = rulerMode;
    }

    public void setRulerUnit(ICConstant.ICRulerUnit rulerUnit) {
        this.rulerUnit = rulerUnit;
    }

    public void setSclass(int sclass) {
        this.sclass = sclass;
    }

    public void setSex(ICConstant.ICSexType sex) {
        this.sex = sex;
    }

    public void setStanard(ICConstant.ICBMIStandard stanard) {
        this.stanard = stanard;
    }

    public void setStartWeight(double startWeight) {
        this.startWeight = startWeight;
    }

    public void setStudentNo(int studentNo) {
        this.studentNo = studentNo;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTargetWeight(double targetWeight) {
        this.targetWeight = targetWeight;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setWeightDirection(int weightDirection) {
        this.weightDirection = weightDirection;
    }

    public void setWeightUnit(ICConstant.ICWeightUnit weightUnit) {
        this.weightUnit = weightUnit;
    }

    @Override
    public String toString() {
        // Prints every field, including userId, lang and the other fields that equals ignores.
        // rniList is printed through the list's toString, which calls each ICRNIData's toString.
        return "ICUserInfo{" +
                "userIndex=" + userIndex +
                ", userId=" + userId +
                ", nickName='" + nickName + '\'' +
                ", nickNameCS=" + nickNameCS +
                ", lang=" + lang +
                ", headTypeSequence=" + headTypeSequence +
                ", headType=" + headType +
                ", nodeId=" + nodeId +
                ", sclass=" + sclass +
                ", grade=" + grade +
                ", studentNo=" + studentNo +
                ", height=" + height +
                ", weight=" + weight +
                ", targetWeight=" + targetWeight +
                ", startWeight=" + startWeight +
                ", age=" + age +
                ", weightDirection=" + weightDirection +
                ", bfaType=" + bfaType +
                ", lockBfaType=" + lockBfaType +
                ", peopleType=" + peopleType +
                ", sex=" + sex +
                ", lastImpedance=" + lastImpedance +
                ", targetType=" + targetType +
                ", weightUnit=" + weightUnit +
                ", rulerUnit=" + rulerUnit +
                ", rulerMode=" + rulerMode +
                ", kitchenUnit=" + kitchenUnit +
                ", stanard=" + stanard +
                ", enableMeasureImpendence=" + enableMeasureImpendence +
                ", enableMeasureHr=" + enableMeasureHr +
                ", enableMeasureBalance=" + enableMeasureBalance +
                ", enableMeasureGravity=" + enableMeasureGravity +
                ", enableSmallThing=" + enableSmallThing +
                ", enableBabyMode=" + enableBabyMode +
                ", enableGirth=" + enableGirth +
                ", rniList=" + rniList +
                '}';
    }

    /**
     * Makes a shallow copy through Object.clone. Primitives and enum references are copied, but
     * nickName and rniList point at the same objects as the source, so adding to the clone's
     * rniList also changes the original's. Give the copy its own list after cloning if it must be
     * independent.
     */
    @Override
    public ICUserInfo clone() {
        // The class implements Cloneable and extends Object directly, so super.clone does not
        // throw here. The catch exists only to satisfy the checked exception, and its null return
        // is not reached.
        try {
            ICUserInfo userInfo = (ICUserInfo) super.clone();
            return userInfo;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
