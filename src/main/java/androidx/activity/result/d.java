package androidx.activity.result;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;

import java.util.HashMap;

/**
 * Small helpers the workers call under this name.
 */
public class d {

    /**
     * Logs the formatted message at info level under tag and returns a new, empty parameter map
     * for the command it announces.
     */
    public static HashMap<String, Object> y(String tag, String format, Object[] args) {
        ICLoggerHandler.logInfo(tag, format, args);
        return new HashMap<>();
    }

    /**
     * Returns a + b.
     */
    public static Integer f(Integer a, int b) {
        return a + b;
    }

    /**
     * Power-law product of two values, each with its own factor and exponent:
     * (ax * x^px) * (ay * y^py). a(70, 10, -0.4, 500, 0.6, 10) gives about 761 (an impedance
     * corrected for body weight).
     */
    public static double a(double x, double ax, double px, double y, double py, double ay) {
        return ax * Math.pow(x, px) * ay * Math.pow(y, py);
    }

    /**
     * Builds a map from alternating keys and values: x("unit", 1, "type", 2).
     */
    public static HashMap<String, Object> x(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
