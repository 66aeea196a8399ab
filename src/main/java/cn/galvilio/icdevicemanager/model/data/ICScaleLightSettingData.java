/*
 * Plain holder of one light's settings; r, g and b are separate ints, and nothing here limits
 * their range.
 */
package cn.galvilio.icdevicemanager.model.data;

/**
 * Light settings of a scale: which light, on or off, brightness and colour.
 */
public class ICScaleLightSettingData {
    public int operateType;
    public int lightNum;
    public int lightOn;
    public int brightness;
    public int r;
    public int g;
    public int b;
}
