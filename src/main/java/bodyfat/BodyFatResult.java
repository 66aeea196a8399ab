/*
 * Carries the results of one body-composition calculation as plain public fields that the
 * algorithm fills and callers read. It has no behaviour and no checks, so any field a calculation
 * does not set keeps Java's default of 0.
 */
package bodyfat;

/**
 * Output of ICBodyFatAlgorithms. Percentages are of body weight, masses in kg, girths in cm.
 * Standard codes: 0 not computed, 1 below, 2 within, 3 above the range (bmiStandard 4 obese).
 * bodyType is 3 * (bfpStandard - 1) + smmStandard (1..9). Balance codes: -1 none, 0 balanced,
 * 1 slightly, 2 extremely unbalanced. Segment "ratio" fields are % fat / % muscle of the
 * segment's soft tissue; allBody* is the trunk.
 */
public class BodyFatResult {
    public double bmi, bodyFatPercent, subcutaneousFatPercent, visceralFat, musclePercent;
    public int bmr;
    public double boneMass, moisturePercent, physicalAge, proteinPercent, smPercent, bodyScore;
    /**
     * Worked from the class comment's rule: bfpStandard 3 and smmStandard 2 give 3 * (3 - 1) + 2 =
     * 8.
     */
    public int bodyType;
    public double targetWeight, bfmControl, ffmControl, weightControl;
    public double whr, waist, chest, hip, arm, thigh, neck;
    public int bfmStandard, bmiStandard, weightStandard, ffmStandard, smmStandard, bmrStandard, bfpStandard;
    public double bmiMax, bmiMin, bfmMax, bfmMin, bfpMax, bfpMin, weightMax, weightMin, smmMax, smmMin;
    public double boneMax, boneMin;
    public int bmrMax, bmrMin;
    public double waterMassMax, waterMassMin, proteinMassMax, proteinMassMin, muscleMassMax, muscleMassMin;
    public double smi, obesityDegree;
    /**
     * An int field left unset stays 0, which reads as balanced rather than -1 (none).
     */
    public int armBalance, legBalance, armAndLegBalance;
    public double leftArm, rightArm, leftLeg, rightLeg, allBody;
    public double leftArmKg, rightArmKg, leftLegKg, rightLegKg, allBodyKg;
    public double leftArmMuscle, rightArmMuscle, leftLegMuscle, rightLegMuscle, allBodyMuscle;
    public double leftArmMuscleKg, rightArmMuscleKg, leftLegMuscleKg, rightLegMuscleKg, allBodyMuscleKg;
}
