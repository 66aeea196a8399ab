package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

public class ICSkipLightSettingData {

    /**
     * 亮灯的配置表
     * ICSkipLightSettingParams
     */
    public List<ICSkipLightSettingParams> list;
    /**
     * 灯的模式
     * ICSkipLightMode
     */
    public ICConstant.ICSkipLightMode mode;

    public ICSkipLightSettingData() {
    }

    public List<ICSkipLightSettingParams> getList() {
        return list;
    }

    public ICConstant.ICSkipLightMode getMode() {
        return mode;
    }

    public void setList(List<ICSkipLightSettingParams> list) {
        this.list = list;
    }

    public void setMode(ICConstant.ICSkipLightMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ICSkipLightSettingData{" +
                "list=" + list +
                ", mode=" + mode +
                '}';
    }

    public ICSkipLightSettingData(List<ICSkipLightSettingParams> list, ICConstant.ICSkipLightMode mode) {
        this.list = list;
        this.mode = mode;
    }
}
