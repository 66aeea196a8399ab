/*
 * Unit tests run ICBodyFatAlgorithms.calculate and calculateWithBodyFat on fixed people and
 * compare the BodyFatResult fields with figures worked by hand in each test's comments. The enc
 * helper builds the PacketEncoder input for each test. A single impedance is one hand-to-foot
 * reading, and five are read as a trunk value plus four limb values. Double fields are checked
 * within D and integer fields exactly. They are packed into arrays so that one assertion covers
 * many fields, in the order of the expected list.
 */
package com.galvilio.icbodyfatalgorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import bodyfat.BodyFatResult;
import bodyfat.PacketEncoder;
import org.junit.Test;
import standard.BodyStandard;

/** Checks results against hand calculations from the formulas (results are rounded to 0.1). */
public class ICBodyFatAlgorithmsTest {
    /**
     * A figure rounded to 0.1 differs from its two-decimal hand value by at most 0.05 (22.86 comes
     * back as 22.9). A tolerance of 0.06 therefore passes rounding but fails a wrong tenth.
     */
    private static final double D = 0.06;

    /**
     * In these tests sex 1 is the man and 2 the woman, and standard 2 is WHO and 1 is China.
     * enableGirth is always set, so waist and hip are expected to be filled. An empty imps array
     * throws here.
     */
    private static PacketEncoder enc(int sex, int height, double weight, int age, int standard, double... imps) {
        PacketEncoder e = new PacketEncoder();
        e.sex = sex;
        e.height = height;
        e.weight = weight;
        e.age = age;
        e.standard = standard;
        e.enableGirth = true;
        e.imp = imps[0];
        // Only a length of exactly five fills the limb fields; with any other length, values after
        // imps[0] are dropped. With five values, imp is the trunk and imp2..imp5 are the limbs:
        // femaleSegmental's Z = 25 + 330 + 235 adds the trunk to the mean of each pair.
        if (imps.length == 5) {
            e.imp2 = imps[1];
            e.imp3 = imps[2];
            e.imp4 = imps[3];
            e.imp5 = imps[4];
        }
        return e;
    }

    /** Man, 175 cm, 70 kg, 30 y, 500 ohm hand-to-foot, WHO standard. */
    @Test
    public void maleComposition() {
        BodyFatResult r = ICBodyFatAlgorithms.calculate(enc(1, 175, 70, 30, 2, 500));
        // BMI 70 / 1.75² = 22.86. H²/Z = 30625 / 500 = 61.25.
        // FFM = 0.340*61.25 + 0.1534*175 + 0.273*70 - 0.127*30 + 4.56 - 12.44 = 55.09 -> fat 14.91 kg = 21.3 %
        // muscle 55.09*(1 - 4.8/84.7) = 51.97 = 74.24 %; bone 55.09*4.8/84.7 = 3.12 kg
        // water 55.09*62.4/84.7 / 70 = 57.98 %; protein 55.09*16.4/84.7 / 70 = 15.24 %
        // SM = 0.401*61.25 + 3.825 - 0.071*30 + 5.102 = 31.36 = 44.80 %; SMI 31.36 / 3.0625 = 10.24
        // BMR 370 + 21.6*55.09 = 1559.9; VAT 0.15*14.91 = 2.24; subcutaneous 0.85*14.91 / 70 = 18.10 %
        // metabolic age (700 + 1093.75 + 5 - 1559.94) / 5 = 47.76 -> capped at 30 + 10
        double[] exp = {22.86, 21.3, 74.24, 3.12, 57.98, 15.24, 44.80, 10.24, 2.24, 18.10, 40};
        // got must list its fields in the same order as exp, or the wrong hand figure is paired
        // with each field.
        double[] got = {r.bmi, r.bodyFatPercent, r.musclePercent, r.boneMass, r.moisturePercent, r.proteinPercent,
                r.smPercent, r.smi, r.visceralFat, r.subcutaneousFatPercent, r.physicalAge};
        assertArrayEquals(exp, got, D);
        // bmr is an int, so 1559.9 is rounded to 1560 and compared exactly.
        assertEquals(1560, r.bmr);
        // One impedance gives no segments, so armBalance is -1 and the limb masses stay 0.
        assertEquals(-1, r.armBalance);
        assertEquals(0, r.leftArmMuscleKg, 0);
    }

    /** Ranges, standards, controls, score and girth of the same man. */
    @Test
    public void maleRangesAndGirth() {
        BodyFatResult r = ICBodyFatAlgorithms.calculate(enc(1, 175, 70, 30, 2, 500));
        // Gallagher %fat: BMI 18.5 -> 64.5 - 45.84 + 2.37 - 16.4 + 1.5 + 2.11 = 8.24; BMI 25 -> 19.61
        // standard weight 22*3.0625 = 67.375; fat 67.375*[8.24, 19.61] % = [5.55, 13.21] kg
        // FFM range 67.375*(1 - [19.61, 8.24] %) = [54.16, 61.82]; BMR 370 + 21.6*FFM = [1540, 1705]
        // SM range: H²/Z = (FFM - (26.845 + 0.273*67.375 - 3.81 + 4.56 - 12.44)) / 0.34 = [60.63, 83.16] -> [31.11, 40.14]
        // water [39.90, 45.55], protein [10.49, 11.97], bone [3.07, 3.50], muscle [51.09, 58.32]
        // weight [18.5, 25)*3.0625 = [56.66, 76.56]; obesity degree (70 - 67.375) / 67.375 = 3.90 %
        // fat goal 67.375*13.925 % = 9.38: bfmControl 9.38 - 14.91 = -5.53, ffmControl 67.375 - 9.38 - 55.09 = 2.90
        // score 100 - |21.3 - 13.925| - 2*|22.857 - 22| = 90.91
        // waist 20*175 / (64 - 21.3) = 81.97; hip (21.3 + 18)*1.75^1.5 = 90.98; whr 0.90
        double[] exp = {8.24, 19.61, 5.55, 13.21, 31.11, 40.14, 39.90, 45.55, 10.49, 11.97, 3.07, 3.50, 51.09, 58.32,
                56.66, 76.56, 67.38, -2.63, 3.90, -5.53, 2.90, 90.91, 81.97, 90.98, 0.90};
        double[] got = {r.bfpMin, r.bfpMax, r.bfmMin, r.bfmMax, r.smmMin, r.smmMax, r.waterMassMin, r.waterMassMax,
                r.proteinMassMin, r.proteinMassMax, r.boneMin, r.boneMax, r.muscleMassMin, r.muscleMassMax,
                r.weightMin, r.weightMax, r.targetWeight, r.weightControl, r.obesityDegree, r.bfmControl,
                r.ffmControl, r.bodyScore, r.waist, r.hip, r.whr};
        assertArrayEquals(exp, got, D);
        // 370 + 21.6*54.16 = 1539.9 and 370 + 21.6*61.82 = 1705.3, so the FFM range ends round to
        // 1540 and 1705.
        assertEquals(1540, r.bmrMin);
        assertEquals(1705, r.bmrMax);
        // BMI, weight, FFM, SM, BMR within (2); %fat and fat mass above (3); body type 3*(3-1) + 2 = 8
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 3, 3, 8}, new int[]{r.bmiStandard, r.weightStandard,
                r.ffmStandard, r.smmStandard, r.bmrStandard, r.bfpStandard, r.bfmStandard, r.bodyType});
    }

    /** Woman, 165 cm, 60 kg, 40 y, 8 electrodes: trunk 25, arms 300 / 360, legs 230 / 240 ohm, China standard. */
    @Test
    public void femaleSegmental() {
        // imp2 (300) gives the right arm 3.52 kg and imp3 (360) the left arm 2.93 kg, by the
        // asserted masses; imp4 and imp5 are the right and left legs.
        BodyFatResult r = ICBodyFatAlgorithms.calculate(enc(2, 165, 60, 40, 1, 25, 300, 360, 230, 240));
        // Z = 25 + 330 + 235 = 590; H²/Z = 27225 / 590 = 46.144
        // FFM = 15.689 + 25.311 + 16.38 - 5.08 - 12.44 = 39.86 -> fat 20.14 kg = 33.57 %; BMI 60 / 2.7225 = 22.04
        // BMR 370 + 21.6*39.86 = 1231.0; metabolic age (600 + 1031.25 - 161 - 1230.98) / 5 = 47.85
        // %fat range at age 40: 64.5 - 45.84 + 3.16 = 21.82 .. 64.5 - 33.92 + 3.16 = 33.74 -> within
        // muscle 39.86*(1 - 4.8/84.7) = 37.60, shared by L²/Z: trunk .082944/25 = .0033178,
        //   arms .1936/300 = .0006453, .1936/360 = .0005378, legs .2809/230 = .0012213, .2809/240 = .0011704
        //   (sum .0068926) -> trunk 18.10, RA 3.52, LA 2.93, RL 6.66, LL 6.38 kg
        // fat 20.14 by mass share / .919: trunk *.497 = 10.89, arm *.05 = 1.10, leg *.161 = 3.53 kg
        // fat %: trunk 10.89/28.99 = 37.57, RA 23.74, LA 27.19, RL 34.62, LL 35.59
        double[] exp = {22.04, 33.57, 47.85, 24, 33.74, 1.31,
                18.10, 3.52, 2.93, 6.66, 6.38, 10.89, 1.10, 1.10, 3.53, 3.53,
                37.57, 23.74, 27.19, 34.62, 35.59, 62.43, 76.26, 72.81, 65.38, 64.41};
        // bmiMax 24 is the China upper normal BMI, the same bound noImpedanceAndStandards uses for
        // weightMax.
        double[] got = {r.bmi, r.bodyFatPercent, r.physicalAge, r.bmiMax, r.bfpMax, r.visceralFat,
                r.allBodyMuscleKg, r.rightArmMuscleKg, r.leftArmMuscleKg, r.rightLegMuscleKg, r.leftLegMuscleKg,
                r.allBodyKg, r.rightArmKg, r.leftArmKg, r.rightLegKg, r.leftLegKg,
                r.allBody, r.rightArm, r.leftArm, r.rightLeg, r.leftLeg,
                r.allBodyMuscle, r.rightArmMuscle, r.leftArmMuscle, r.rightLegMuscle, r.leftLegMuscle};
        assertArrayEquals(exp, got, D);
        assertEquals(1231, r.bmr);
        // Standard codes in these tests are 2 for within range, 3 for above, and 0 when nothing
        // was measured.
        assertEquals(2, r.bfpStandard);
        // symmetry: arms 2.93/3.52 = 0.83 -> slightly (1); legs 6.38/6.66 = 0.96 and sides 9.32/10.18 = 0.92 -> balanced (0)
        assertArrayEquals(new int[]{1, 0, 0}, new int[]{r.armBalance, r.legBalance, r.armAndLegBalance});
    }

    /** A known 21.3 % gives FFM 70*0.787 = 55.09 and H²/Z (55.09 - 34.265) / 0.34 = 61.25: the man above again. */
    @Test
    public void withBodyFatMatchesImpedance() {
        // The same man passed as weight 70, height 175, sex 1, age 30, standard 2 and 21.3 % fat,
        // so every figure derived from FFM should match maleComposition and maleRangesAndGirth.
        BodyFatResult r = ICBodyFatAlgorithms.calculateWithBodyFat(70, 175, 1, 30, 2, 21.3, true);
        assertArrayEquals(new double[]{21.3, 44.80, 31.11, 90.91, 81.97},
                new double[]{r.bodyFatPercent, r.smPercent, r.smmMin, r.bodyScore, r.waist}, D);
        // The bmr and body type come out as for the impedance path, and armBalance is -1 because
        // no segment readings exist.
        assertArrayEquals(new int[]{1560, 8, -1}, new int[]{r.bmr, r.bodyType, r.armBalance});
    }

    /** Without impedance only the weight figures are filled; the standard table is 1..n. */
    @Test
    public void noImpedanceAndStandards() {
        // A zero impedance means no measurement: fat, muscle, bmr and bfpStandard stay 0. BMI and
        // the weight range still come from height and weight alone.
        BodyFatResult r = ICBodyFatAlgorithms.calculate(enc(1, 175, 70, 30, 1, 0));
        // China: normal BMI 18.5..24 -> weight [56.66, 73.5]
        assertArrayEquals(new double[]{22.86, 0, 0, 73.5, 67.38}, new double[]{r.bmi, r.bodyFatPercent,
                r.musclePercent, r.weightMax, r.targetWeight}, D);
        // bmiStandard is still computed from BMI, while legBalance is -1 because there are no
        // segments.
        assertArrayEquals(new int[]{0, 0, 2, -1}, new int[]{r.bmr, r.bfpStandard, r.bmiStandard, r.legBalance});
        // getStandards(n) gives the codes 1 through n.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, BodyStandard.getStandards(5));
    }
}
