/*
 * Holds the inputs of one body-fat calculation as mutable public fields with no behaviour. A
 * caller fills them before the calculation reads them; numbers left unset stay 0 and the
 * impedances list stays null.
 */
package bodyfat;

import java.util.List;

/**
 * Input of ICBodyFatAlgorithms.calculate: one weighing and the user's profile. sex is 1 male,
 * 2 female; height in cm; weight in kg; imp..imp5 in ohm. A 4-electrode reading has only imp
 * (whole body); an 8-electrode one has imp for the trunk and imp2..imp5 for right arm, left arm,
 * right leg and left leg.
 */
public class PacketEncoder {
    public int sex;
    public int standard;
    public boolean enableGirth;
    public int peopleType;
    public double weight;
    public int height;
    public int age;
    public double imp;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    public List<Double> impedances;
    public int bfaType;
}
