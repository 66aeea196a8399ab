/*
 * Mutable record of one ruler reading. It holds stability, time and the length as a raw integer
 * and in centimetres, inches and feet. It also holds the unit and mode in use and the body part
 * measured. clone copies every field, and the copy shares nothing mutable.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One ruler reading.
 */
public class ICRulerData implements Cloneable {
    public boolean isStabilized;
    /** Seconds since the epoch. */
    public long time;
    /** Length in 0.01 cm. */
    public int distance;
    public double distance_cm;
    public double distance_in;
    /**
     * distance_ft and distance_ft_in are separate stored fields; this class does not compute one
     * from the other.
     */
    public int distance_ft;
    public double distance_ft_in;
    public int precision_cm;
    public int precision_in;
    public ICConstant.ICRulerUnit unit;
    public ICConstant.ICRulerMeasureMode mode;
    public ICConstant.ICRulerBodyPartsType partsType;

    public boolean isStabilized() {
        return isStabilized;
    }

    public void setStabilized(boolean stabilized) {
        isStabilized = stabilized;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public ICConstant.ICRulerBodyPartsType getPartsType() {
        return partsType;
    }

    public void setPartsType(ICConstant.ICRulerBodyPartsType partsType) {
        this.partsType = partsType;
    }

    @Override
    public ICRulerData clone() {
        try {
            return (ICRulerData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
