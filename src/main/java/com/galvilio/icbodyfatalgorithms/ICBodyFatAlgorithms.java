/*
 * Turns one weighing into a BodyFatResult and keeps no state between calls. calculate reduces the
 * impedances to one hand-to-foot value, forms the index height²/Z, predicts fat-free mass and from
 * it body-fat %, then hands everything to fill. calculateWithBodyFat skips the impedance step by
 * solving the index back from a given body-fat %. fill derives every other field, stops after the
 * BMI and weight fields when body fat is not positive, and adds girth and per-segment values only
 * when girth is asked for or five segment impedances exist.
 */
package com.galvilio.icbodyfatalgorithms;

import bodyfat.BodyFatResult;
import bodyfat.PacketEncoder;

/**
 * Body composition from weight, height, age, sex and bioimpedance, with one formula set for every
 * algorithm type. Sex is 1 male, 2 female; people type 2 is a sportsman; standard 1 takes China's BMI cut-offs, any other WHO's.
 */
public class ICBodyFatAlgorithms {
    /** Brozek et al., Ann NY Acad Sci 1963;110:113 reference body: water 62.4, protein 16.4, osseous mineral 4.8 of 84.7 % fat-free. */
    private static final double WATER = 62.4 / 84.7, PROTEIN = 16.4 / 84.7, BONE = 4.8 / 84.7;
    /** Winter, Biomechanics and Motor Control of Human Movement (Dempster): segment length / height and mass / body mass; trunk, right arm, left arm, right leg, left leg. */
    private static final double[] LEN = {0.288, 0.44, 0.44, 0.53, 0.53}, MASS = {0.497, 0.05, 0.05, 0.161, 0.161};

    public static BodyFatResult calculate(PacketEncoder e) {
        // Segment mode needs all five impedances to be positive. A single zero falls back to imp
        // alone; the segment fields then stay unset and the balances stay at -1.
        boolean seg = e.imp > 0 && e.imp2 > 0 && e.imp3 > 0 && e.imp4 > 0 && e.imp5 > 0;
        // 8 electrodes: trunk, arm and leg in series give the hand-to-foot impedance.
        double z = seg ? e.imp + (e.imp2 + e.imp3) / 2 + (e.imp4 + e.imp5) / 2 : e.imp;
        // With z of 500 Ω and height 170 cm, idx = 28900 / 500 = 57.8. A z of 0 or less gives idx
        // 0, which forces bf to 0 below.
        double idx = z > 0 ? e.height * e.height / z : 0;
        // People type 2 (sportsman) takes an athletes' equation: Oppliger et al., Med Sci Sports
        // Exerc 1991;23:247: FFM = 0.186 H²/Z + 0.701 W + 1.949.
        double ffm = e.peopleType == 2 ? 0.186 * idx + 0.701 * e.weight + 1.949 : ffm(e.weight, e.height, e.sex, e.age, idx);
        // For a man of 70 kg, 170 cm and 30 years with idx 57.8, ffm ≈ 53.15 kg, so bf ≈ 100 × (1
        // − 53.15 / 70) ≈ 24.1 %. An idx of 0 gives bf 0 even on the sportsman branch, so fill
        // stops after the BMI fields.
        double bf = idx > 0 ? 100 * (1 - ffm / e.weight) : 0;
        return fill(e.weight, e.height, e.sex, e.age, e.standard, e.enableGirth, bf, idx,
                seg ? new double[]{e.imp, e.imp2, e.imp3, e.imp4, e.imp5} : null);
    }

    /** Same results from a known body-fat %, the impedance index being solved back from its fat-free mass. */
    public static BodyFatResult calculateWithBodyFat(double weight, int height, int sex, int age, int standard, double bodyFat, boolean enableGirth) {
        // Inverts ffm: the target fat-free mass, less the impedance-free part of ffm, divided by
        // its 0.340 coefficient. For the man above with bodyFat 24.07, 70 × 0.7593 ≈ 53.15 and
        // ffm(…, 0) ≈ 33.50, so idx ≈ 57.8, the value calculate would have used.
        double idx = (weight * (1 - bodyFat / 100) - ffm(weight, height, sex, age, 0)) / 0.340;
        return fill(weight, height, sex, age, standard, enableGirth, bodyFat, idx, null);
    }

    /** Fat-free mass, Deurenberg et al., Int J Obes 1991;15:17: 0.340 H²/Z + 0.1534 H + 0.273 W - 0.127 age + 4.56 male - 12.44. */
    private static double ffm(double w, int h, int sex, int age, double idx) {
        return 0.340 * idx + 0.1534 * h + 0.273 * w - 0.127 * age + (sex == 1 ? 4.56 : 0) - 12.44;
    }

    /** Skeletal muscle, Janssen et al., J Appl Physiol 2000;89:465: 0.401 H²/R + 3.825 male - 0.071 age + 5.102. */
    private static double smm(int sex, int age, double idx) {
        return 0.401 * idx + (sex == 1 ? 3.825 : 0) - 0.071 * age + 5.102;
    }

    /** %fat predicted from BMI, Gallagher et al., Am J Clin Nutr 2000;72:694. */
    private static double gallagher(double bmi, int age, int m) {
        return 64.5 - 848 / bmi + 0.079 * age - 16.4 * m + 0.05 * m * age + 39.0 * m / bmi;
    }

    private static BodyFatResult fill(double w, int height, int sex, int age, int std, boolean girth, double bf, double idx, double[] seg) {
        BodyFatResult r = new BodyFatResult();
        int m = sex == 1 ? 1 : 0;
        // height stays in centimetres for ffm, metabolic age and waist; h is in metres, for BMI,
        // the weight bands and hip.
        double h = height / 100.0, h2 = h * h, bmi = w / h2;
        // Normal BMI from 18.5; overweight / obese at 24 / 28 in China (Zhou, Biomed Environ Sci
        // 2002;15:83), 25 / 30 for WHO (TRS 894, 2000).
        double over = std == 1 ? 24 : 25, obese = std == 1 ? 28 : 30;
        r.bmi = r1(bmi);
        r.bmiMin = 18.5;
        r.bmiMax = over;
        // Gives 1 below 18.5, 2 normal, 3 overweight and 4 obese. Under the WHO cut-offs BMI 31 is
        // level 3 plus 1 and BMI 29 stays at 3, while under China's (std 1) BMI 29 reaches 4.
        r.bmiStandard = level(bmi, 18.5, over) + (bmi >= obese ? 1 : 0);
        // The weight band is the BMI band scaled by h²: at 1.70 m it runs from 18.5 × 2.89 ≈ 53.5
        // kg to 25 × 2.89 ≈ 72.25 kg under WHO.
        r.weightMin = r1(18.5 * h2);
        r.weightMax = r1(over * h2);
        r.weightStandard = level(w, 18.5 * h2, over * h2);
        // Standard weight at BMI 22 (Tokunaga et al., Int J Obes 1991;15:1); obesity degree as JASSO.
        double ws = 22 * h2;
        r.targetWeight = r1(ws);
        // Negative when above the standard weight: 70 kg at 1.70 m gives ws ≈ 63.6, weightControl
        // ≈ −6.4 and obesityDegree ≈ 10.1 %.
        r.weightControl = r1(ws - w);
        r.obesityDegree = r1(100 * (w - ws) / ws);
        // −1 marks balance as not measured; only the segment block overwrites it, so every early
        // return keeps −1.
        r.armBalance = r.legBalance = r.armAndLegBalance = -1;
        // With no usable body fat (no impedance, or a given value of 0 or less), only the BMI,
        // weight and standard-weight fields are filled.
        if (bf <= 0) {
            return r;
        }
        // muscle is all fat-free mass except bone; sm is the separate skeletal-muscle prediction
        // from the impedance index.
        double bfm = w * bf / 100, ffm = w - bfm, muscle = ffm * (1 - BONE), sm = smm(sex, age, idx);
        double bmr = 370 + 21.6 * ffm; // Katch-McArdle
        // Visceral fat is 10-20 % of all fat in men, 5-8 % in women (Wajchenberg, Endocr Rev
        // 2000;21:697; midpoints taken); the rest counts as subcutaneous.
        double vat = bfm * (m == 1 ? 0.15 : 0.065);
        r.bodyFatPercent = r1(bf);
        r.visceralFat = r1(vat);
        r.subcutaneousFatPercent = r1(100 * (bfm - vat) / w);
        r.musclePercent = r1(100 * muscle / w);
        r.boneMass = r1(BONE * ffm);
        r.moisturePercent = r1(100 * WATER * ffm / w);
        r.proteinPercent = r1(100 * PROTEIN * ffm / w);
        r.smPercent = r1(100 * sm / w);
        r.smi = r1(sm / h2); // Janssen et al., Am J Epidemiol 2004;159:413
        // Rounded half up to whole kcal; ffm 53.15 kg gives 370 + 21.6 × 53.15 ≈ 1518.
        r.bmr = (int) Math.round(bmr);
        // Metabolic age: the age at which Mifflin-St Jeor (Am J Clin Nutr 1990;51:241) gives this
        // BMR, held within 10 years of the calendar age.
        double metAge = (10 * w + 6.25 * height + (m == 1 ? 5 : -161) - bmr) / 5;
        // Mifflin solved for age: for the man above, (700 + 1062.5 + 5 − 1518) / 5 ≈ 49.9, which
        // is clamped to 40 for a 30-year-old.
        r.physicalAge = r1(Math.max(age - 10, Math.min(age + 10, metAge)));
        // Healthy %fat: Gallagher's %fat at BMI 18.5 and 25; healthy masses: the standard weight
        // with that %fat.
        double fMin = gallagher(18.5, age, m), fMax = gallagher(25, age, m), fMid = (fMin + fMax) / 2;
        // lo pairs with the higher %fat and hi with the lower, since lean mass falls as fat rises.
        // For a man of 30 at 1.70 m, fMin ≈ 8.2 and fMax ≈ 19.6, so lo ≈ 51.1 kg and hi ≈ 58.3 kg.
        double lo = ws * (1 - fMax / 100), hi = ws * (1 - fMin / 100);
        r.bfpMin = r1(fMin);
        r.bfpMax = r1(fMax);
        r.bfpStandard = level(bf, fMin, fMax);
        r.bfmMin = r1(ws * fMin / 100);
        r.bfmMax = r1(ws * fMax / 100);
        r.bfmStandard = level(bfm, ws * fMin / 100, ws * fMax / 100);
        r.ffmStandard = level(ffm, lo, hi);
        // Each bound solves ffm at the standard weight back to an impedance index, as
        // calculateWithBodyFat does, and feeds that index to smm.
        double smLo = smm(sex, age, (lo - ffm(ws, height, sex, age, 0)) / 0.340);
        double smHi = smm(sex, age, (hi - ffm(ws, height, sex, age, 0)) / 0.340);
        r.smmMin = r1(smLo);
        r.smmMax = r1(smHi);
        r.smmStandard = level(sm, smLo, smHi);
        r.muscleMassMin = r1(lo * (1 - BONE));
        r.muscleMassMax = r1(hi * (1 - BONE));
        r.waterMassMin = r1(lo * WATER);
        r.waterMassMax = r1(hi * WATER);
        r.proteinMassMin = r1(lo * PROTEIN);
        r.proteinMassMax = r1(hi * PROTEIN);
        r.boneMin = r1(lo * BONE);
        r.boneMax = r1(hi * BONE);
        r.bmrMin = (int) Math.round(370 + 21.6 * lo);
        r.bmrMax = (int) Math.round(370 + 21.6 * hi);
        r.bmrStandard = level(bmr, 370 + 21.6 * lo, 370 + 21.6 * hi);
        // Combines the two 1–3 levels into 1..9 with the fat level as the row: bfpStandard 3 with
        // smmStandard 2 gives 3 × 2 + 2 = 8.
        r.bodyType = 3 * (r.bfpStandard - 1) + r.smmStandard;
        double fatGoal = ws * fMid / 100;
        // Targets the standard weight split at the middle healthy %fat. fMid ≈ 13.9 gives fatGoal
        // ≈ 8.85 kg, so 16.85 kg of fat yields bfmControl ≈ −8.0 and ffmControl ≈ 63.58 − 8.85 −
        // 53.15 ≈ 1.6.
        r.bfmControl = r1(fatGoal - bfm);
        r.ffmControl = r1(ws - fatGoal - ffm);
        // Score (this library's own): 100 less the distances from mid healthy %fat and BMI 22.
        r.bodyScore = r1(Math.max(0, 100 - Math.abs(bf - fMid) - 2 * Math.abs(bmi - 22)));
        if (girth) {
            // Waist from relative fat mass, Woolcott & Bergman, Sci Rep 2018;8:10980; hip from body
            // adiposity index, Bergman et al., Obesity 2011;19:1083. No such formula for the rest.
            double waist = 20 * height / (64 + 12 * (1 - m) - bf), hip = (bf + 18) * Math.pow(h, 1.5);
            r.waist = r1(waist);
            r.hip = r1(hip);
            // Two decimals, taken from the unrounded waist and hip: 85.15 / 93.25 ≈ 0.913, which
            // becomes 0.91.
            r.whr = Math.round(100 * waist / hip) / 100.0;
        }
        if (seg != null) {
            // A segment's conductor volume is L²/Z (Hoffer et al., J Appl Physiol 1969;27:531):
            // muscle is shared out by it, fat by segment mass.
            double[] fat = new double[5], lean = new double[5];
            double sumL = 0, sumM = 0;
            for (int i = 0; i < 5; i++) {
                // Height is left out because segment lengths are fractions of it, so height²
                // cancels in the shares. seg[i] lines up with LEN[i] and MASS[i].
                sumL += LEN[i] * LEN[i] / seg[i];
                sumM += MASS[i];
            }
            for (int i = 0; i < 5; i++) {
                lean[i] = muscle * LEN[i] * LEN[i] / seg[i] / sumL;
                // MASS sums to 0.919, so the trunk always gets 0.497 / 0.919 ≈ 54 % of the fat
                // mass, whatever the impedances.
                fat[i] = bfm * MASS[i] / sumM;
            }
            r.allBodyKg = r1(fat[0]);
            r.rightArmKg = r1(fat[1]);
            r.leftArmKg = r1(fat[2]);
            r.rightLegKg = r1(fat[3]);
            r.leftLegKg = r1(fat[4]);
            r.allBodyMuscleKg = r1(lean[0]);
            r.rightArmMuscleKg = r1(lean[1]);
            r.leftArmMuscleKg = r1(lean[2]);
            r.rightLegMuscleKg = r1(lean[3]);
            r.leftLegMuscleKg = r1(lean[4]);
            // Segment %fat is taken over fat plus segment muscle, not over segment mass; each
            // muscle % is 100 less the rounded fat %.
            r.allBody = r1(100 * fat[0] / (fat[0] + lean[0]));
            r.rightArm = r1(100 * fat[1] / (fat[1] + lean[1]));
            r.leftArm = r1(100 * fat[2] / (fat[2] + lean[2]));
            r.rightLeg = r1(100 * fat[3] / (fat[3] + lean[3]));
            r.leftLeg = r1(100 * fat[4] / (fat[4] + lean[4]));
            r.allBodyMuscle = r1(100 - r.allBody);
            r.rightArmMuscle = r1(100 - r.rightArm);
            r.leftArmMuscle = r1(100 - r.leftArm);
            r.rightLegMuscle = r1(100 - r.rightLeg);
            r.leftLegMuscle = r1(100 - r.leftLeg);
            // Left side first, right second; the order does not change the result, since balance
            // divides the smaller by the larger.
            r.armBalance = balance(lean[2], lean[1]);
            r.legBalance = balance(lean[4], lean[3]);
            r.armAndLegBalance = balance(lean[2] + lean[4], lean[1] + lean[3]);
        }
        return r;
    }

    /** 1 below, 2 within, 3 above [min, max). */
    private static int level(double v, double min, double max) {
        // The lower bound is inclusive and the upper exclusive: level(25, 18.5, 25) is 3.
        return v < min ? 1 : v < max ? 2 : 3;
    }

    /** Limb symmetry index (smaller / larger): at least 90 % balanced, 80 % slightly, else extremely unbalanced. */
    private static int balance(double a, double b) {
        double lsi = Math.min(a, b) / Math.max(a, b);
        // Arms of 2.5 kg and 2.8 kg give 0.893, so 1. Two zeros give NaN, which fails both tests
        // and yields 2.
        return lsi >= 0.9 ? 0 : lsi >= 0.8 ? 1 : 2;
    }

    private static double r1(double v) {
        // Math.round rounds halves up, so 72.25 becomes 72.3 and −0.25 becomes −0.2.
        return Math.round(v * 10) / 10.0;
    }
}
