package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICSkipSoundSettingData {

    /**
     * 是否自动关机
     */
    public boolean isAutoStop = false;
    /**
     * 助手是否打开
     */
    public boolean assistantOn = false;
    /**
     * bpm是否打开
     */
    public boolean bpmOn = false;
    /**
     * 震动是否打开
     */
    public boolean vibrationOn = false;
    /**
     * 心率广播是否打开
     */
    public boolean hrMonitorOn = false;

    /**
     * 声音是否打开
     */
    public boolean soundOn = true;
    /**
     * 声音类型
     */
    public ICConstant.ICSkipSoundType soundType = ICConstant.ICSkipSoundType.ICSkipSoundTypeFemale;
    /**
     * 声音大小
     */
    public int soundVolume = 20;
    /**
     * 满率音是否打开
     */
    public boolean fullScoreOn = true;
    /**
     * 满率音的bpm值
     */
    public int fullScoreBPM = 120;
    /**
     * 模式
     */
    public ICConstant.ICSkipSoundMode soundMode = ICConstant.ICSkipSoundMode.ICSkipSoundModeTime;
    /**
     * 模式的设置值
     */
    public int modeParam = 60;

    public ICSkipSoundSettingData() {
        isAutoStop = false;
        assistantOn = true;
        bpmOn = true;
        vibrationOn = true;
        hrMonitorOn = true;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public ICConstant.ICSkipSoundType getSoundType() {
        return soundType;
    }

    public void setSoundType(ICConstant.ICSkipSoundType soundType) {
        this.soundType = soundType;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(int soundVolume) {
        this.soundVolume = soundVolume;
    }

    public boolean isFullScoreOn() {
        return fullScoreOn;
    }

    public void setFullScoreOn(boolean fullScoreOn) {
        this.fullScoreOn = fullScoreOn;
    }

    public int getFullScoreBPM() {
        return fullScoreBPM;
    }

    public void setFullScoreBPM(int fullScoreBPM) {
        this.fullScoreBPM = fullScoreBPM;
    }

    public ICConstant.ICSkipSoundMode getSoundMode() {
        return soundMode;
    }

    public void setSoundMode(ICConstant.ICSkipSoundMode soundMode) {
        this.soundMode = soundMode;
    }

    public int getModeParam() {
        return modeParam;
    }

    public void setModeParam(int modeParam) {
        this.modeParam = modeParam;
    }

    public boolean isAutoStop() {
        return isAutoStop;
    }

    public void setAutoStop(boolean autoStop) {
        isAutoStop = autoStop;
    }

    @Override
    public String toString() {
        return "ICSkipSoundSettingData{" +
                "soundOn=" + soundOn +
                ", soundType=" + soundType +
                ", soundVolume=" + soundVolume +
                ", fullScoreOn=" + fullScoreOn +
                ", fullScoreBPM=" + fullScoreBPM +
                ", soundMode=" + soundMode +
                ", modeParam=" + modeParam +
                ", isAutoStop=" + isAutoStop +
                '}';
    }
}
