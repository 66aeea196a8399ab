/*
 * Runs a body-composition calculation for one weighing and writes every result back into the
 * caller's ICWeightData, which is also returned. calc fills a PacketEncoder from the user profile,
 * the weight and the impedance readings, and passes it to ICBodyFatAlgorithms.calculate. calcOther
 * instead starts from a body-fat percent already stored on the record and calls
 * calculateWithBodyFat. Both methods resolve the algorithm type the same way and reset the balance
 * and segment fields before filling them. Segment figures are filled only when the electrode count
 * and the computed body fat pass a gate.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightExtData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import com.galvilio.icbodyfatalgorithms.ICBodyFatAlgorithms;

import bodyfat.BodyFatResult;
import bodyfat.PacketEncoder;

public class ICAlgorithmManager {
    /**
     * Mutates and returns the same weightData object. Both userInfo.sex and userInfo.stanard must
     * be non-null, and so must userInfo.peopleType.
     */
    public static ICWeightData calc(ICUserInfo userInfo, ICWeightData weightData) {
        // A locked type wins over whatever the record already carries, unless that locked type is
        // null or Unknown.
        if (userInfo.lockBfaType != null && userInfo.lockBfaType != ICConstant.ICBFAType.ICBFATypeUnknown) {
            weightData.bfa_type = userInfo.lockBfaType;
        }
        // The profile's type is only a fallback, so a type already set on the record is kept. If
        // both are null, getValue further down throws.
        if (weightData.bfa_type == null) {
            weightData.bfa_type = userInfo.bfaType;
        }
        // The defaults set on the next lines are all replaced by profile values below.
        PacketEncoder encoder = new PacketEncoder();
        // sex
        encoder.sex = 1;
        encoder.standard = 1;
        encoder.enableGirth = false;
        encoder.peopleType = 1;
        encoder.weight = weightData.weight_kg;
        encoder.height = userInfo.height;
        // Only sex ordinal 2 becomes 2. Every other ordinal, such as 0 or 1, becomes 1.
        encoder.sex = userInfo.sex.ordinal() != 2 ? 1 : 2;
        encoder.age = userInfo.age;
        // Picks one entry of the standards table by the profile's stanard ordinal. An ordinal past
        // the end of the returned array throws ArrayIndexOutOfBoundsException.
        encoder.standard = standard.BodyStandard.getStandards(5)[userInfo.stanard.ordinal()];
        encoder.enableGirth = userInfo.enableGirth;
        // Ordinal 0 maps to 1 and ordinal 1 maps to 2. Any other ordinal maps to 0.
        switch (userInfo.peopleType.ordinal()) {
            case 0:
            {
                encoder.peopleType = 1;
                break;
            }
            case 1:
            {
                encoder.peopleType = 2;
                break;
            }
            default:
                encoder.peopleType = 0;
                break;
        }
        encoder.imp = weightData.imp;
        encoder.imp2 = weightData.imp2;
        encoder.imp3 = weightData.imp3;
        encoder.imp4 = weightData.imp4;
        encoder.imp5 = weightData.imp5;
        // The array is handed over as the same reference, so the calculation sees the record's own
        // impedances array.
        encoder.impedances = weightData.impendences;

        // Turns the enum's numeric value into the encoder's compact code. Values 1, 2 and 3 keep
        // their number, and 6 becomes 4. Value 24 becomes 5, 33 through 36 become 6 through 9, and
        // 99 becomes 10. Any other value falls through to 0.
        switch (weightData.bfa_type.getValue()) {
            case 1:
            {
                encoder.bfaType = 1;
                break;
            }
            case 2:
            {
                encoder.bfaType = 2;
                break;
            }
            case 3:
            {
                encoder.bfaType = 3;
                break;
            }
            case 6:
            {
                encoder.bfaType = 4;
                break;
            }
            case 24:
            {
                encoder.bfaType = 5;
                break;
            }
            case 33: {
                encoder.bfaType = 6;
                break;
            }
            case 34:
            {
                encoder.bfaType = 7;
                break;
            }
            case 35: {
                encoder.bfaType = 8;
                break;
            }
            case 36:
            {
                encoder.bfaType = 9;
                break;
            }
            case 99:
            {
                encoder.bfaType = 10;
                break;
            }
            default:
                encoder.bfaType = 0;
                break;
        }
        // Every field copied below comes from this single result. Nothing from an earlier call to
        // calc survives in the overwritten fields.
        BodyFatResult result = ICBodyFatAlgorithms.calculate(encoder);
        weightData.bmi = result.bmi;
        weightData.bodyFatPercent = result.bodyFatPercent;
        weightData.subcutaneousFatPercent = result.subcutaneousFatPercent;
        weightData.visceralFat = result.visceralFat;
        weightData.musclePercent = result.musclePercent;
        weightData.bmr = result.bmr;
        weightData.boneMass = result.boneMass;
        weightData.moisturePercent = result.moisturePercent;
        weightData.physicalAge = result.physicalAge;
        weightData.proteinPercent = result.proteinPercent;
        weightData.smPercent = result.smPercent;
        weightData.bodyScore = result.bodyScore;
        weightData.bodyType = result.bodyType;
        weightData.targetWeight = result.targetWeight;
        weightData.bfmControl = result.bfmControl;
        weightData.ffmControl = result.ffmControl;
        weightData.weightControl = result.weightControl;
        weightData.whr = result.whr;
        weightData.waist = result.waist;
        weightData.chest = result.chest;
        weightData.hip = result.hip;
        weightData.arm = result.arm;
        weightData.thigh = result.thigh;
        weightData.neck = result.neck;
        weightData.bfmStandard = result.bfmStandard;
        weightData.bmiStandard = result.bmiStandard;
        weightData.weightStandard = result.weightStandard;
        weightData.ffmStandard = result.ffmStandard;
        weightData.smmStandard = result.smmStandard;
        weightData.bmrStandard = result.bmrStandard;
        weightData.bfpStandard = result.bfpStandard;
        weightData.bmiMax = result.bmiMax;
        weightData.bmiMin = result.bmiMin;
        weightData.bfmMax = result.bfmMax;
        weightData.bfmMin = result.bfmMin;
        weightData.bfpMax = result.bfpMax;
        weightData.bfpMin = result.bfpMin;
        weightData.weightMax = result.weightMax;
        weightData.weightMin = result.weightMin;
        weightData.smmMax = result.smmMax;
        weightData.smmMin = result.smmMin;
        weightData.boneMax = result.boneMax;
        weightData.boneMin = result.boneMin;
        weightData.bmrMax = result.bmrMax;
        weightData.bmrMin = result.bmrMin;
        weightData.waterMassMax = result.waterMassMax;
        weightData.waterMassMin = result.waterMassMin;
        weightData.proteinMassMax = result.proteinMassMax;
        weightData.proteinMassMin = result.proteinMassMin;
        weightData.muscleMassMax = result.muscleMassMax;
        weightData.muscleMassMin = result.muscleMassMin;
        weightData.smi = result.smi;
        weightData.obesityDegree = result.obesityDegree;
        // The three balance fields and extData are reset on every call. A weighing that fails the
        // gate below therefore carries NotSuppport and an empty ext record rather than values left
        // over from a previous calculation.
        weightData.armBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.legBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.armAndLegBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.extData = new ICWeightExtData();
        // Segment data is used only when the record's electrode field equals 8 and the computed
        // body fat exceeds 0.1. Otherwise the reset values from just above stay in place.
        if (weightData.electrode == 8 && result.bodyFatPercent > 0.1) {
            if (result.armBalance >= 0) {
                // A negative result leaves NotSuppport in place. A result of n selects the
                // constant at ordinal n + 1, so 0 gives the second constant and 2 gives the
                // fourth. A result beyond the enum's size throws.
                weightData.armBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.armBalance + 1];
            }
            if (result.legBalance >= 0) {
                weightData.legBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.legBalance + 1];
            }
            if (result.armAndLegBalance >= 0) {
                weightData.armAndLegBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.armAndLegBalance + 1];
            }
            // Per-limb and whole-body figures are copied both as the result's plain values and as
            // the matching Kg values.
            weightData.extData.left_arm = result.leftArm;
            weightData.extData.right_arm = result.rightArm;
            weightData.extData.left_leg = result.leftLeg;
            weightData.extData.right_leg = result.rightLeg;
            weightData.extData.all_body = result.allBody;
            weightData.extData.left_arm_kg = result.leftArmKg;
            weightData.extData.right_arm_kg = result.rightArmKg;
            weightData.extData.left_leg_kg = result.leftLegKg;
            weightData.extData.right_leg_kg = result.rightLegKg;
            weightData.extData.all_body_kg = result.allBodyKg;

            // The muscle figures follow the same pattern, plain values first and Kg values after.
            weightData.extData.left_arm_muscle = result.leftArmMuscle;
            weightData.extData.right_arm_muscle = result.rightArmMuscle;
            weightData.extData.left_leg_muscle = result.leftLegMuscle;
            weightData.extData.right_leg_muscle = result.rightLegMuscle;
            weightData.extData.all_body_muscle = result.allBodyMuscle;
            weightData.extData.left_arm_muscle_kg = result.leftArmMuscleKg;
            weightData.extData.right_arm_muscle_kg = result.rightArmMuscleKg;
            weightData.extData.left_leg_muscle_kg = result.leftLegMuscleKg;
            weightData.extData.right_leg_muscle_kg = result.rightLegMuscleKg;
            weightData.extData.all_body_muscle_kg = result.allBodyMuscleKg;
        }
        return weightData;
    }

    /**
     * Height is squared as an int and divided by 10000.0, which turns centimetres into square
     * metres. For example, 70 and 175 give 175 * 175 = 30625, then 3.0625, then 70 / 3.0625 ≈
     * 22.857, which is then passed to ICCommon.ceil. A height of 0 divides by zero and gives
     * Infinity or NaN, and a height above 46340 overflows the int square.
     */
    public static float getBMI(float weight, int height) {
        return (float) ICCommon.ceil(weight / ((height * height) / 10000.0));
    }

    /**
     * Uses the record's existing bodyFatPercent instead of impedances. Because of that, bmi,
     * bodyFatPercent, visceralFat, bmr and the other primary fields are left as the caller
     * supplied them, and only the derived scores, standards, ranges and segment data are replaced.
     */
    public static ICWeightData calcOther(ICUserInfo userInfo, ICWeightData weightData) {
        // The type is resolved exactly as in calc and stored on the returned record. The call
        // below does not take it as an argument.
        if (userInfo.lockBfaType != null && userInfo.lockBfaType != ICConstant.ICBFAType.ICBFATypeUnknown) {
            weightData.bfa_type = userInfo.lockBfaType;
        }
        if (weightData.bfa_type == null) {
            weightData.bfa_type = userInfo.bfaType;
        }
        // Uses the same sex mapping as calc: ordinal 2 becomes 2 and anything else becomes 1.
        int sex = userInfo.sex.ordinal() != 2 ? 1 : 2;

        // Peoplegroup type and impedances are not passed here. The standard is looked up from the
        // same table by the same ordinal as in calc.
        BodyFatResult result = ICBodyFatAlgorithms.calculateWithBodyFat(weightData.weight_kg, userInfo.height, sex, userInfo.age, standard.BodyStandard.getStandards(5)[userInfo.stanard.ordinal()], weightData.bodyFatPercent, userInfo.enableGirth);
        weightData.bodyScore = result.bodyScore;
        weightData.bodyType = result.bodyType;
        weightData.targetWeight = result.targetWeight;
        weightData.bfmControl = result.bfmControl;
        weightData.ffmControl = result.ffmControl;
        weightData.weightControl = result.weightControl;
        weightData.whr = result.whr;
        weightData.waist = result.waist;
        weightData.chest = result.chest;
        weightData.hip = result.hip;
        weightData.arm = result.arm;
        weightData.thigh = result.thigh;
        weightData.neck = result.neck;
        weightData.bfmStandard = result.bfmStandard;
        weightData.bmiStandard = result.bmiStandard;
        weightData.weightStandard = result.weightStandard;
        weightData.ffmStandard = result.ffmStandard;
        weightData.smmStandard = result.smmStandard;
        weightData.bmrStandard = result.bmrStandard;
        weightData.bfpStandard = result.bfpStandard;
        weightData.bmiMax = result.bmiMax;
        weightData.bmiMin = result.bmiMin;
        weightData.bfmMax = result.bfmMax;
        weightData.bfmMin = result.bfmMin;
        weightData.bfpMax = result.bfpMax;
        weightData.bfpMin = result.bfpMin;
        weightData.weightMax = result.weightMax;
        weightData.weightMin = result.weightMin;
        weightData.smmMax = result.smmMax;
        weightData.smmMin = result.smmMin;
        weightData.boneMax = result.boneMax;
        weightData.boneMin = result.boneMin;
        weightData.bmrMax = result.bmrMax;
        weightData.bmrMin = result.bmrMin;
        weightData.waterMassMax = result.waterMassMax;
        weightData.waterMassMin = result.waterMassMin;
        weightData.proteinMassMax = result.proteinMassMax;
        weightData.proteinMassMin = result.proteinMassMin;
        weightData.muscleMassMax = result.muscleMassMax;
        weightData.muscleMassMin = result.muscleMassMin;
        weightData.smi = result.smi;
        weightData.obesityDegree = result.obesityDegree;
        weightData.armBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.legBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.armAndLegBalance = ICConstant.ICBodyBalanceEvaluation.ICBodyBalanceEvaluationNotSuppport;
        weightData.extData = new ICWeightExtData();
        // The gate reads bodyFatPercent from this result, not the value that was passed in from
        // the record.
        if (weightData.electrode == 8 && result.bodyFatPercent > 0.1) {
            weightData.extData = new ICWeightExtData();
            if (result.armBalance >= 0) {
                weightData.armBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.armBalance + 1];
            }
            if (result.legBalance >= 0) {
                weightData.legBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.legBalance + 1];
            }
            if (result.armAndLegBalance >= 0) {
                weightData.armAndLegBalance = ICConstant.ICBodyBalanceEvaluation.values()[result.armAndLegBalance + 1];
            }
            weightData.extData.left_arm = result.leftArm;
            weightData.extData.right_arm = result.rightArm;
            weightData.extData.left_leg = result.leftLeg;
            weightData.extData.right_leg = result.rightLeg;
            weightData.extData.all_body = result.allBody;
            weightData.extData.left_arm_kg = result.leftArmKg;
            weightData.extData.right_arm_kg = result.rightArmKg;
            weightData.extData.left_leg_kg = result.leftLegKg;
            weightData.extData.right_leg_kg = result.rightLegKg;
            weightData.extData.all_body_kg = result.allBodyKg;

            weightData.extData.left_arm_muscle = result.leftArmMuscle;
            weightData.extData.right_arm_muscle = result.rightArmMuscle;
            weightData.extData.left_leg_muscle = result.leftLegMuscle;
            weightData.extData.right_leg_muscle = result.rightLegMuscle;
            weightData.extData.all_body_muscle = result.allBodyMuscle;

            weightData.extData.left_arm_muscle_kg = result.leftArmMuscleKg;
            weightData.extData.right_arm_muscle_kg = result.rightArmMuscleKg;
            weightData.extData.left_leg_muscle_kg = result.leftLegMuscleKg;
            weightData.extData.right_leg_muscle_kg = result.rightLegMuscleKg;
            weightData.extData.all_body_muscle_kg = result.allBodyMuscleKg;
        }
        return weightData;
    }
}
