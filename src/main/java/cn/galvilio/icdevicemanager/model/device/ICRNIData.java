/*
 * Holds one nutrient-intake entry as public floats with getters; progress is stored as given, not
 * derived here from current and max.
 */
package cn.galvilio.icdevicemanager.model.device;

/**
 * One recommended nutrient intake entry: its type, the current and maximum intake and the
 * progress between them.
 */
public class ICRNIData {
    public int type;
    public float current;
    public float max;
    public float progress;

    public int getType() {
        return type;
    }

    public float getCurrent() {
        return current;
    }

    public float getMax() {
        return max;
    }

    public float getProgress() {
        return progress;
    }
}
