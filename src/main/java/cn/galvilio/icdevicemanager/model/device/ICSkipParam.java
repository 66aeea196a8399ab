package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 跳绳发送给设备的参数
 */
public class ICSkipParam implements Cloneable {

    /**
     * 跳绳模式，见{@link ICConstant.ICSkipMode}
     */
    public ICConstant.ICSkipMode mode;
    /**
     * 跳绳运动目标
     */
    public int param;
    /**
     * 休息时间
     */
    public int rest_time;
    /**
     * 群组id
     */
    public int group;
    /**
     * 配对模式
     */
    public int matchMode;
    public int getGroup() {
        return group;
    }

    public int getMatchMode() {
        return matchMode;
    }

    /**
     * Null until set; toString then prints it as "null".
     */
    public ICConstant.ICSkipMode getMode() {
        return mode;
    }

    public int getParam() {
        return param;
    }

    public int getRest_time() {
        return rest_time;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setMatchMode(int matchMode) {
        this.matchMode = matchMode;
    }

    public void setMode(ICConstant.ICSkipMode mode) {
        this.mode = mode;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public void setRest_time(int rest_time) {
        this.rest_time = rest_time;
    }

    @Override
    public String toString() {
        return "ICSkipParam{" +
                "mode=" + mode +
                ", param=" + param +
                ", rest_time=" + rest_time +
                ", group=" + group +
                ", matchMode=" + matchMode +
                '}';
    }

    /**
     * Shallow copy, but every field is a primitive or an enum constant, so the copy is
     * independent. The class implements Cloneable, so the catch does not run and the result is not
     * null.
     */
    @Override
    public ICSkipParam clone() {
        ICSkipParam icSkipParam = null;
        try{
            icSkipParam = (ICSkipParam)super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return icSkipParam;
    }
}
