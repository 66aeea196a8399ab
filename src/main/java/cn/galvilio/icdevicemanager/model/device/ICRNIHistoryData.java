package cn.galvilio.icdevicemanager.model.device;

import java.util.ArrayList;
import java.util.List;

/**
 * rni历史数据
 */
public class ICRNIHistoryData {
    public int day;
    public int month;
    /**
     * rni数据
     */
    public List<ICRNIData> rnis;

    /**
     * rnis starts as an empty list, so getRnis returns null only after setRnis is given null.
     */
    public ICRNIHistoryData(){
        rnis = new ArrayList<>();
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public List<ICRNIData> getRnis() {
        return rnis;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setRnis(List<ICRNIData> rnis) {
        this.rnis = rnis;
    }
}
