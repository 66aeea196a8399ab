/*
 * Produces the BMI-standard codes as consecutive numbers starting at 1.
 */
package standard;

/**
 * BMI-standard codes as the body-fat library numbers them, indexed by ICBMIStandard ordinal:
 * 1 China's adult cut-offs, 2 WHO adult cut-offs, 3..n further tables (served by the WHO ones).
 */
public class BodyStandard {
    /** Codes 1..count. */
    public static int[] getStandards(int count) {
        // count 3 gives {1, 2, 3}, 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
