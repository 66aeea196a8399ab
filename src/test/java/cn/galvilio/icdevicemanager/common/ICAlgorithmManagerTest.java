/*
 * Checks ICAlgorithmManager.calc. It tests which body-fat algorithm type the result carries and
 * which equation the user's sex and people type select. The measure helper fixes height, age,
 * weight and impedance, so only the user field under test changes between cases. Each fat
 * percentage follows from fat = (weight - FFM) / weight.
 */
package cn.galvilio.icdevicemanager.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

public class ICAlgorithmManagerTest {
    /** 175 cm, 30 years, 70 kg at 500 ohm: H²/Z = 61.25. */
    private static ICWeightData measure(ICUserInfo user) {
        user.height = 175;
        user.age = 30;
        ICWeightData data = new ICWeightData();
        data.weight_kg = 70;
        data.imp = 500;
        // Returns the computed data, whose bfa_type and bodyFatPercent are asserted.
        return ICAlgorithmManager.calc(user, data);
    }

    @Test
    public void algorithmTypeLockedOrTakenFromTheUser() {
        ICUserInfo user = new ICUserInfo();
        user.bfaType = ICConstant.ICBFAType.ICBFATypeWLA02;
        // A lock set on the user overrides both the user's own type and the type already set on
        // the data.
        user.lockBfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
        ICWeightData locked = new ICWeightData();
        locked.weight_kg = 70;
        locked.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA03;
        assertEquals(ICConstant.ICBFAType.ICBFATypeWLA07, ICAlgorithmManager.calc(user, locked).bfa_type);

        // With the lock set back to unknown, data that carries no type takes the user's type,
        // while data with its own type keeps it.
        user.lockBfaType = ICConstant.ICBFAType.ICBFATypeUnknown;
        assertEquals(ICConstant.ICBFAType.ICBFATypeWLA02, measure(user).bfa_type);
        ICWeightData own = new ICWeightData();
        own.weight_kg = 70;
        own.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA03;
        assertEquals(ICConstant.ICBFAType.ICBFATypeWLA03, ICAlgorithmManager.calc(user, own).bfa_type);
    }

    @Test
    public void sexAndPeopleTypeSelectTheEquation() {
        // Deurenberg 1991: FFM = 0.340*61.25 + 0.1534*175 + 0.273*70 - 0.127*30 + 4.56*male - 12.44
        // = 55.09 for a man (fat 21.3 %), 50.53 for a woman (fat 27.8 %).
        ICUserInfo man = new ICUserInfo();
        // A default ICUserInfo gets the male result: (70 - 55.09) / 70 = 21.3 %.
        assertEquals(21.3, measure(man).bodyFatPercent, 0.1);
        ICUserInfo woman = new ICUserInfo();
        // For the woman: (70 - 50.53) / 70 = 27.8 %.
        woman.sex = ICConstant.ICSexType.ICSexTypeFemal;
        assertEquals(27.8, measure(woman).bodyFatPercent, 0.1);
        // Oppliger 1991 for a sportsman: FFM = 0.186*61.25 + 0.701*70 + 1.949 = 62.41, fat 10.8 %.
        ICUserInfo sportsman = new ICUserInfo();
        // Only the people type is set here, and it switches the equation: (70 - 62.41) / 70 = 10.8
        // %.
        sportsman.peopleType = ICConstant.ICPeopleType.ICPeopleTypeSportman;
        assertEquals(10.8, measure(sportsman).bodyFatPercent, 0.1);
    }
}
