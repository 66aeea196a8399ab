/*
 * Mutable record of one body-scale measurement. It covers time and stability, the weight in
 * several units with display precision, and the impedance inputs and electrode count. It then
 * holds the body composition results, the standard values with their max/min ranges, the limb
 * balance ratings and optional segmental results in extData. Nothing here checks or links the
 * fields: bmi, for example, is stored, never derived from weight_kg. clone lets a reading be
 * handed on while the original keeps changing, as long as the shared impedance list is not
 * mutated.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * One body-scale reading: weight in every unit, impedances and the body composition computed
 * from them. All fields are public and unchecked.
 */
public class ICWeightData implements Cloneable {
    public long userId;
    public boolean isStabilized;
    /** Seconds since the epoch. */
    public long time;
    /** Measure step ordinal the reading belongs to. */
    public int state;
    public ICConstant.ICScaleMeasureMode measureMode;

    public int weight_g;
    public double weight_kg;
    public double weight_lb;
    /**
     * weight_st and weight_st_lb are stored side by side; this class neither derives nor checks
     * one against the other.
     */
    public int weight_st;
    public double weight_st_lb;
    public int precision_kg;
    public int precision_lb;
    public int precision_st_lb;
    public int kg_scale_division;
    public int lb_scale_division;
    public double temperature;

    public boolean isSupportHR;
    public int hr;
    /** 4 or 8 electrodes. */
    public int electrode;
    /**
     * Five single impedance fields plus the impendences list; this class does not keep them in
     * step with each other or with electrode.
     */
    public double imp;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    public List<Double> impendences;
    public int impendenceType;
    public int impendenceProperty;
    public int data_calc_type;
    public ICConstant.ICBFAType bfa_type;

    public double bmi;
    public double bodyFatPercent;
    public double subcutaneousFatPercent;
    public double visceralFat;
    public double musclePercent;
    public int bmr;
    public double boneMass;
    public double moisturePercent;
    public double physicalAge;
    public double proteinPercent;
    public double smPercent;
    public double bodyScore;
    public int bodyType;
    public double targetWeight;
    public double bfmControl;
    public double ffmControl;
    public double weightControl;
    public double whr;
    public double waist;
    public double hip;
    public double chest;
    public double arm;
    public double thigh;
    public double neck;
    public double smi;
    public double obesityDegree;

    /**
     * Reference values and allowed ranges for the results above; each Min/Max pair is stored as
     * given, with no check that the minimum stays below the maximum.
     */
    public double bfmStandard;
    public double bmiStandard;
    public double weightStandard;
    public double ffmStandard;
    public double smmStandard;
    public double bmrStandard;
    public double bfpStandard;
    public double bmiMax;
    public double bmiMin;
    public double bfmMax;
    public double bfmMin;
    public double bfpMax;
    public double bfpMin;
    public double weightMax;
    public double weightMin;
    public double smmMax;
    public double smmMin;
    public double boneMax;
    public double boneMin;
    public double bmrMax;
    public double bmrMin;
    public double waterMassMax;
    public double waterMassMin;
    public double proteinMassMax;
    public double proteinMassMin;
    public double muscleMassMax;
    public double muscleMassMin;

    /**
     * Three separate balance ratings, for arms, legs and arms against legs; each may be null until
     * set.
     */
    public ICConstant.ICBodyBalanceEvaluation armBalance;
    public ICConstant.ICBodyBalanceEvaluation legBalance;
    public ICConstant.ICBodyBalanceEvaluation armAndLegBalance;
    /** Segmental results, null until computed. */
    public ICWeightExtData extData;

    public ICConstant.ICScaleMeasureMode getMeasureMode() {
        return measureMode;
    }

    /**
     * Field copy; extData is copied too, the impedance list is shared.
     */
    @Override
    public ICWeightData clone() {
        try {
            // super.clone copies every field by value, so primitives and enum references are
            // independent of the original; only extData needs a deeper copy.
            ICWeightData data = (ICWeightData) super.clone();
            // A null extData stays null in the copy, matching the original.
            if (extData != null) {
                data.extData = extData.clone();
            }
            return data;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
