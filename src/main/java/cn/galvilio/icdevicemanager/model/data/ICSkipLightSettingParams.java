package cn.galvilio.icdevicemanager.model.data;

public class ICSkipLightSettingParams implements Cloneable, Comparable<ICSkipLightSettingParams>  {

    public int r;
    public int g;
    public int b;
    public int rpm;

    public ICSkipLightSettingParams(int r, int g, int b, int rpm) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.rpm = rpm;
    }

    @Override
    public String toString() {
        return "ICSkipLightSettingData{" +
                "r=" + r +
                ", g=" + g +
                ", b=" + b +
                ", rpm=" + rpm +
                '}';
    }

    @Override
    public ICSkipLightSettingParams clone() {
        ICSkipLightSettingParams o = null;
        try {
            o = (ICSkipLightSettingParams) super.clone();
        } catch (CloneNotSupportedException e) {
            // 异常处理
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public int compareTo(ICSkipLightSettingParams ICSkipLightSettingParams) {
        int result = this.rpm - ICSkipLightSettingParams.rpm;
        return result;
    }
}
