/*
 * Plain holder of a scale's voice settings: language, volume, two on/off switches and the list of
 * supported language codes, stored by reference.
 */
package cn.galvilio.icdevicemanager.model.data;

import java.util.List;

/**
 * Voice settings of a scale.
 */
public class ICScaleSoundSettingData {
    public int soundLanguageCode;
    public int soundVolume;
    public boolean soundBroadcastOn;
    public boolean soundEffectsOn;
    public List<Integer> listSoundSupportLanguage;
}
