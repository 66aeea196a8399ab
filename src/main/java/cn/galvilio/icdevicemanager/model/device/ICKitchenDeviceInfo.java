package cn.galvilio.icdevicemanager.model.device;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息(扩展到ICDeviceInfo)
 */
public class ICKitchenDeviceInfo extends ICDeviceInfo implements Cloneable {

    /**
     * 设备支持功能
     */
    public List<Integer> supportFuns = new ArrayList<>();

    /**
     * 设备支持数据类型
     */
    public List<Integer> supportDataTypes = new ArrayList<>();

    /**
     * 历史数据数量
     */
    public int historyCount = 0;

    /**
     * 图片字节序
     */
    public int imageEndian = -1;

    /**
     * 图片取模方向
     */
    public int imageDirection = -1;

    /**
     * 图片色深格式
     */
    public int imageColorDepth = -1;

    /**
     * 是否打开声音设置
     */
    public boolean isSoundSwitch = false;

    /**
     * 图片宽度
     */
    public int foodImageWidth = 0;

    /**
     * 图片高度
     */
    public int foodImageHeight = 0;

    /**
     * 食物名称高度
     */
    public int foodNameHeight = 0;

    public int getFoodImageHeight() {
        return foodImageHeight;
    }

    public int getFoodImageWidth() {
        return foodImageWidth;
    }

    public int getFoodNameHeight() {
        return foodNameHeight;
    }

    public int getHistoryCount() {
        return historyCount;
    }

    public int getImageColorDepth() {
        return imageColorDepth;
    }

    public int getImageDirection() {
        return imageDirection;
    }

    /**
     * Stays -1 until set, as do imageDirection and imageColorDepth, while the size fields start at
     * 0.
     */
    public int getImageEndian() {
        return imageEndian;
    }

    public List<Integer> getSupportDataTypes() {
        return supportDataTypes;
    }

    /**
     * Returns the list itself, not a copy. Adding to it changes this object and any clone, since
     * the inherited clone copies only the reference.
     */
    public List<Integer> getSupportFuns() {
        return supportFuns;
    }

    public boolean isSoundSwitch() {
        return isSoundSwitch;
    }

    public void setFoodImageHeight(int foodImageHeight) {
        this.foodImageHeight = foodImageHeight;
    }

    public void setFoodImageWidth(int foodImageWidth) {
        this.foodImageWidth = foodImageWidth;
    }

    public void setFoodNameHeight(int foodNameHeight) {
        this.foodNameHeight = foodNameHeight;
    }

    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }

    public void setImageColorDepth(int imageColorDepth) {
        this.imageColorDepth = imageColorDepth;
    }

    public void setImageDirection(int imageDirection) {
        this.imageDirection = imageDirection;
    }

    public void setImageEndian(int imageEndian) {
        this.imageEndian = imageEndian;
    }

    /**
     * Writes the isSoundSwitch field; the getter keeps the is-prefixed name.
     */
    public void setSoundSwitch(boolean soundSwitch) {
        isSoundSwitch = soundSwitch;
    }

    public void setSupportDataTypes(List<Integer> supportDataTypes) {
        this.supportDataTypes = supportDataTypes;
    }

    /**
     * Stores the caller's list. Passing null replaces the empty default, and getSupportFuns then
     * returns null.
     */
    public void setSupportFuns(List<Integer> supportFuns) {
        this.supportFuns = supportFuns;
    }
}
